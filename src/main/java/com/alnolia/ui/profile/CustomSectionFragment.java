/*
 * Edits the settings of one custom profile section: its name, a plural name and date format when
 * the schema row type is not ONE, and a hide flag. onCreate loads the entity named by the
 * "profile_entity_client_key" argument, or creates a new one placed at the end of its siblings.
 * onCreateView builds the field views and fills them from the entity's DataItem through resetUI.
 * prepareDataToSave copies view values back into that item. save checks the mandatory name fields
 * before calling the profile service. Editing mode starts as soon as the view is built, and each
 * change into or out of editing mode asks the callbacks to reload the editing options.
 */
package com.alnolia.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.Account;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.services.Response;
import com.alnolia.services.ResponseListItems;
import com.alnolia.ui.profile.list.ProfileListItemBoolView;
import com.alnolia.ui.profile.list.ProfileListItemSelectionView;
import com.alnolia.ui.profile.list.ProfileListItemStringView;
import com.alnolia.ui.profile.list.ProfileListItemView;

public class CustomSectionFragment extends ProfileDetailsFragment 
{

	//Views 
	private ProfileListItemStringView viewNameSingle;
	/**
	 * Created only for base sections, as is viewSelectDateFormat; every access to them is guarded
	 * by isBase().
	 */
	private ProfileListItemStringView viewNamePlural;
	ProfileListItemSelectionView viewSelectDateFormat;
	ProfileListItemBoolView viewHide;
	

	private Entity entityCustomSection;
	private DataItem item;
	

	public CustomSectionFragment(boolean twoPane) 
	{
		super(twoPane);
	}
	
	
	/**
	 * True when the schema row type is ONE; every other type is treated as a base section by
	 * isBase.
	 */
	private boolean isOne()
	{
		return SchemaRow.Type.ONE.is(schemaRow.type);
	}
	
	
	private boolean isBase()
	{
		return !isOne();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Key of an existing entity, if one is being edited
		String entityClientKey = getArguments().getString("profile_entity_client_key");
		Account account = settings.getAccount();
		if (entityClientKey == null)
		{
			//Figuring out the default order
			String type = schemaSection.id;
			// Sibling entities of the same section type under the parent are counted to pick the
			// new entity's order and default name.
			Entity[] siblingEntities = cacheDB.getEntities(settings.getAccount(), type, entityParent.clientKey, true, false);
			
			//Creating a custom section
			DataItem value = new DataItem();
			
			//Default values for relationship and schema
			value.setLong(DataItem.Key.entityVersion.name(), -1L);
			value.setBoolean(DataItem.Key.hide.name(), false);
			value.setString(DataItem.Key.type.name(), schemaRow.id);
			//A default name in case it's a custom base
			if(isBase())
			{
				// The default name is the section id plus the sibling count, so a section "custom"
				// with three existing siblings gets "custom_3".
				value.setString(DataItem.Key.name.name(), schemaSection.id+"_"+siblingEntities.length);
			}
			//We always add to the end of the list
			value.setOrder(siblingEntities.length);
			
			//And creating an entity
			entityCustomSection = cacheDB.createCompleteProfileEntity(settings.getAccount(), value, entityParent, type);
		}
		else
		{
			entityCustomSection = cacheDB.getEntity(account, null, entityClientKey, false, false);
		}
		// From here on, every view reads from and writes to this DataItem, which belongs to the
		// cached entity.
		item = (DataItem)entityCustomSection.value;
		
		//We set the latest parent entity version in case it's different from the one stored.
		item.setParentEntityVersion(entityParent.value.getEntityVersion());
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View viewRoot = super.onCreateView(inflater, container, savedInstanceState);

		//Let's hide the QRCode layout.
		viewRoot.findViewById(R.id.layout_qrcode).setVisibility(View.GONE);
		layoutContainerFields = (LinearLayout)viewRoot.findViewById(R.id.layout_container_attrs);

		// Insertion starts at index 1, so child 0 of the container from the inherited layout stays
		// first. Each addView and divider then increments the position to keep the fields in the
		// order they are built.
		int position = 1;
		
		//Text fields
		viewNameSingle = (ProfileListItemStringView)inflater.inflate(R.layout.profile_list_item_string, null);
		// For a base section this field is the singular name; for a ONE section it is the only
		// name field.
		viewNameSingle.setup(getFragmentManager(), getString(isBase() ? R.string.section_cvCustom_name_singular : R.string.section_cvCustom_name));
		viewNameSingle.setMandatory(true);
		viewNameSingle.setOnValueChangedListener(new ProfileListItemView.OnValueChanged<String>(){
			@Override
			public void onValueChanged(String changedValue) 
			{
				CustomSectionFragment.this.onValueChanged();
			}

			@Override
			public void showError(String error) 
			{
				mCallbacks.showDialogError(error);
			}});
		layoutContainerFields.addView(viewNameSingle, position++);
		// The name fields are registered in the inherited fields list; the date format and hide
		// views are not added to it.
		fields.add(viewNameSingle.getField());
		addViewDivider(inflater, layoutContainerFields, false, position++);
		
		if(isBase())
		{
			viewNamePlural = (ProfileListItemStringView)inflater.inflate(R.layout.profile_list_item_string, null);
			viewNamePlural.setup(getFragmentManager(), getString(R.string.section_cvCustom_name_plural));
			viewNamePlural.setMandatory(true);
			viewNamePlural.setOnValueChangedListener(new ProfileListItemView.OnValueChanged<String>(){
				@Override
				public void onValueChanged(String changedValue) 
				{
					CustomSectionFragment.this.onValueChanged();
				}
	
				@Override
				public void showError(String error) 
				{
					mCallbacks.showDialogError(error);
				}});
			layoutContainerFields.addView(viewNamePlural, position++);
			fields.add(viewNamePlural.getField());
			addViewDivider(inflater, layoutContainerFields, false, position++);
			
			viewSelectDateFormat = (ProfileListItemSelectionView)inflater.inflate(R.layout.profile_list_item_selection, null);
			viewSelectDateFormat.setup(getFragmentManager(),getString(R.string.section_settings_settings_profileDateFormats_rowHeader));
			viewSelectDateFormat.setMandatory(false);
			viewSelectDateFormat.setEnabled(true);
			viewSelectDateFormat.setUseValueDescriptionInButton(true);
			String[] dateFormats = settings.getDateFormats().fmts;
			// The same date format strings serve as both the stored values and the labels shown to
			// the user.
			viewSelectDateFormat.setItems(dateFormats, dateFormats);
			viewSelectDateFormat.setOnValueChangedListener(new ProfileListItemView.OnValueChanged<String>(){
				@Override
				public void onValueChanged(String changedValue) 
				{
					CustomSectionFragment.this.onValueChanged();
				}
	
				@Override
				public void showError(String error) 
				{
					mCallbacks.showDialogError(error);
				}});
			layoutContainerFields.addView(viewSelectDateFormat, position++);
			addViewDivider(inflater, layoutContainerFields, false, position++);
		}
		
		viewHide = (ProfileListItemBoolView)inflater.inflate(R.layout.profile_list_item_bool, null);
		viewHide.setup(getFragmentManager(), getString(R.string.attribute_hide));
		viewHide.setMandatory(false);
		viewHide.setOnValueChangedListener(new ProfileListItemView.OnValueChanged<Boolean>(){
			@Override
			public void onValueChanged(Boolean changedValue) 
			{
				CustomSectionFragment.this.onValueChanged();
			}

			@Override
			public void showError(String error) 
			{
				mCallbacks.showDialogError(error);
			}});
		layoutContainerFields.addView(viewHide, position++);
		
		layoutContainerFields.setVisibility(View.VISIBLE);
		
		//Filling default values
		resetUI();

		//Editing
		startEditing();
		
		//Returning created view
		return viewRoot;
	}
	
	
	/**
	 * Inserts a divider at the given index with the dimension-defined height. The left margin is
	 * indented except for the last divider, which spans the full width.
	 */
	private View addViewDivider(LayoutInflater inflater, LinearLayout layoutContainerFields, boolean isLast, int position)
	{
		View viewDivider = inflater.inflate(R.layout.divider_2, null);
		layoutContainerFields.addView(viewDivider, position);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(R.dimen.divider_height);
		//The last divider gets no left margin
		if(!isLast)
		{
			params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.divider_margin_left);
		}
		return viewDivider;
	}
	
	
	/**
	 * Loads every view from the item. A base section keeps its singular name under labelSingle and
	 * its plural under label, while a ONE section keeps its only name under label;
	 * prepareDataToSave uses the same mapping in reverse.
	 */
	private void resetUI()
	{		
		String key;
		
		//Label
		key = isBase() ? DataItem.Key.labelSingle.name() : DataItem.Key.label.name();
		viewNameSingle.initialize(key, item.getString(key));
		if(isBase())
		{
			key = DataItem.Key.label.name();
			viewNamePlural.initialize(key, item.getString(key));
			key = DataItem.Key.fmt.name();
			viewSelectDateFormat.initialize(key, item.getString(key));
		}
		//Hide
		key = DataItem.Key.hide.name();
		viewHide.initialize(key, item.getBoolean(key));	
	}
	
	
	//The value is changed - let's save it for global save later
	public void onValueChanged()
	{
		//Saves that edition has started and we are ready to save it
		startEditing();
	}
	

	/**
	 * Mirrors resetUI key for key, so values written here are exactly the ones resetUI reads back.
	 */
	protected void prepareDataToSave() 
	{
		String key;
		String value;
		
		//Label
		key = isBase() ? DataItem.Key.labelSingle.name() : DataItem.Key.label.name();
		value = viewNameSingle.getValue();
		item.setString(key, value);
		if(isBase())
		{
			key = DataItem.Key.label.name();
			value = viewNamePlural.getValue();
			item.setString(key, value);
			key = DataItem.Key.fmt.name();
			value = viewSelectDateFormat.getValue();
			item.setString(key, value);
		}
		//Hide
		key = DataItem.Key.hide.name();
		boolean valueHide = viewHide.getValue();
		item.setBoolean(key, valueHide);
	}

	//Tries to check whether or not we really need to save. And if we do, shows cancel and save buttons.
	@Override
	public boolean needToBeSaved() 
	{		
		//If we didn't changed anything in a view - let's just go back
		if(!isCreatingNew() &&
		   !viewNameSingle.needToBeSaved() && 
		   !(isBase() && (viewNamePlural.needToBeSaved() || viewSelectDateFormat.needToBeSaved())) && 
			!viewHide.needToBeSaved())
		{
	    	mCallbacks.onItemSaved(null);
	    	return false;
		}
	    
	    return true;
	}
	
	@Override
	protected boolean needToShowDelete()
	{
		return false;
	}
	
	@Override
	protected boolean needToShowHelp()
	{
		return false;
	}
	
	@Override
	protected void delete() 
	{

	}

	@Override
	protected void save()
	{
		super.save();
		
		saveData();
	}
	
	/**
	 * A true result from checkForMandatory blocks saving. Both name checks always run, so each
	 * mandatory view gets to do its own check; the date format is optional and is not checked.
	 */
	protected boolean checkMandatoryViews()
	{
		boolean canSave = true;
		//Let's check all views for mandatory fields
    	if(viewNameSingle.checkForMandatory())
    	{
    		canSave = false;
    	}
    	if(isBase())
    	{
	    	if(viewNamePlural.checkForMandatory())
	    	{
	    		canSave = false;
	    	}
    	}
    	return canSave;
	}
	

	protected void saveData() 
	{
		if(checkMandatoryViews())
		{
			// Values are copied into the item before the service call so the service saves the
			// edited data; resetUI then reloads the views from the saved item.
			prepareDataToSave();
			//Saving through the profile service
			serviceProfile.saveCustomSection(entityProfile, schemaSection, entityCustomSection);
			resetUI();
			stopEditing();
	    	mCallbacks.onItemSaved(null);
		}
		else
		{
			mCallbacks.showDialogError(getString(R.string.message_error_data));
		}
	}

	@Override
	protected void cancelChanges() 
	{
		// Restores the views from the item, which still holds the last saved values, before the
		// base class handles the cancel.
		resetUI();
		super.cancelChanges();
		//Notifies the callbacks as a final step
		mCallbacks.onItemSaved(null);
	}

	@Override
	public void onResponseReceived(Response response) 
	{
		// A ResponseListItems response ends the edit: the callbacks get onItemDeleted if the
		// entity was marked deleted, otherwise onItemSaved with the entity. The base class still
		// handles every response afterwards.
		if(response instanceof ResponseListItems)
		{
			if(entityCustomSection.isDeleted)
			{
				mCallbacks.onItemDeleted();
			}
			else
			{
			//If got saved - then just call active section view has saved
				mCallbacks.onItemSaved(entityCustomSection);
			}
		}
		
		super.onResponseReceived(response);
	}
	
	
	@Override
	protected void startEditing()
	{
		// The editing state is read before super.startEditing changes it, so the options reload
		// only when the fragment actually moves from not editing to editing.
		boolean reload = false; 
		if(!isEditing)
		{
			reload = true;
		}
		super.startEditing();
		if(reload)
		{
			mCallbacks.reloadEditingOptions(true);
		}
	}
	
	
	@Override
	protected void stopEditing()
	{
		// Same pattern as startEditing: the reload fires only when editing actually ends, not on
		// repeated stop calls.
		boolean reload = false; 
		if(isEditing)
		{
			reload = true;
		}
		super.stopEditing();
		if(reload)
		{
			mCallbacks.reloadEditingOptions(true);
		}
	}
}
