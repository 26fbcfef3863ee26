/*
 * Base fragment that shows and edits one profile detail row described by a schema row, for an
 * activity that implements ProfileFragmentCallbacks. setup must supply Settings and CacheDB before
 * onCreate, which reads the fragment arguments, loads the profile and parent entities from the
 * cache and picks the attributes to show. A ProfileService is bound through the host's operations
 * dispatcher, either at once or, if the dispatcher is not ready, when its broadcast arrives.
 * Touching a field starts editing; the isEditing flag then drives options-menu visibility, the
 * delete button and whether relation rows are enabled. Many protected methods return fixed
 * defaults, such as no save, no edit and no item, which subclasses can override.
 */
package com.alnolia.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.alnolia.R;
import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRelation;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.ui.dialogs.ProfileDetailsHelpDialogFragment;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVEditText;
import com.alnolia.ui.views.ICVSectionRowView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;

import java.util.LinkedList;
import java.util.List;

public class ProfileDetailsFragment extends Fragment implements ICVServiceTask.ServiceListener {

	/**
	 * Implemented by the hosting activity: onAttach casts the activity to this type, so a host
	 * that does not implement it fails with a ClassCastException.
	 */
	public interface ProfileFragmentCallbacks {
		void onRelationSelected(SchemaSection schemaSection, SchemaRow parentSchemaRow, SchemaRow schemaRowRelation,
								Entity entityParent);

		void hideKeyboard();

		void onSettingsSubsectionSelected(SchemaSection section, SchemaRow settingsParentRow, SchemaRow settingsRow,
										  Entity entity);

		void onSettingsSubsectionSelected(Fragment fragment, int iconResId, String title, boolean master);

		void showDialogError(String errorMessage);

		void restorePurchases();

		void onItemDeleted();

		void showLoader(boolean show);

		void onItemSaved(Entity entityItem);

		void onResponseError(Response response);

		void popDetail();

		boolean checkIsOnline();

		void showLoader(boolean show, int title, int message);

		void hideLoaderWithSuccess();

		void reloadEditingOptions(boolean save);

		OperationsDispatcherService getServiceOperationDispatcher();

		boolean checkIsPremium();

		boolean isEditingDetails();

		void checkProductsAvailability();

		void back();

	}

	public CacheDB cacheDB;
	public Entity entityProfile;
	protected Entity entityParent;
	protected Profile profile;
	protected ProfileService serviceProfile;
	public Settings settings;
	protected SchemaRow schemaRow;
	protected SchemaAttribute[] schemaAttrs;
	protected SchemaRow schemaRowParent;
	protected SchemaSection schemaSection;
	/**
	 * Read from the "profile_custom_section_item" argument in onCreate.
	 */
	boolean isFromCustomSection;
	private LinearLayout layoutRelations;
	/**
	 * Set in onAttach and cleared to null in onDetach.
	 */
	protected ProfileFragmentCallbacks mCallbacks;
	/**
	 * Assigned from the profile entity's value in onCreate, not from entityParent.
	 */
	protected Entity.ServerEntity parentItem;
	/**
	 * Changed only by startEditing and stopEditing, which also keep the static
	 * OperationsDispatcherService.isEditingProfile flag in step.
	 */
	protected boolean isEditing;
	/**
	 * When set, stopEditing moves focus onto this container so that no edit field keeps focus.
	 */
	protected LinearLayout layoutContainerFields;
	protected boolean twoPane;

	private ICVButton buttonDelete;

	/**
	 * One-shot receiver: it completes the binding once the dispatcher announces itself, then
	 * unregisters so later broadcasts are ignored. A fragment detached before that unregisters it
	 * in onDetach.
	 */
	private BroadcastReceiver receiverBinderToServiceOperationsDispatcher = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBindToServiceOperationDispatcher();
			getActivity().unregisterReceiver(receiverBinderToServiceOperationsDispatcher);
			isReceiverRegistered = false;
		}
	};
	/**
	 * Lets onDetach unregister only when registration is still pending, because unregistering a
	 * receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean isReceiverRegistered;


	/**
	 * The framework re-creates fragments through this no-argument constructor, so a re-created
	 * instance always has twoPane false.
	 */
	public ProfileDetailsFragment() {
		this(false);
	}


	public ProfileDetailsFragment(boolean twoPane) {
		super();
		this.twoPane = twoPane;
	}


	/**
	 * Creates the ProfileService at most once and returns false only when the host has no
	 * dispatcher yet. It is called from onCreate, onActivityCreated and the receiver, and relies
	 * on mCallbacks from onAttach and settings from setup.
	 */
	protected boolean onBindToServiceOperationDispatcher() {
		boolean success = true;
		if (this.serviceProfile == null) {
			OperationsDispatcherService ods = this.mCallbacks.getServiceOperationDispatcher();
			if (ods == null) {
				success = false;
			} else {
				this.serviceProfile = new ProfileService(settings, ods);
				serviceProfile.setServiceListener(this);
			}
		}
		return success;
	}


	/**
	 * Must run before onCreate, which reads both values to load entities.
	 */
	public void setup(Settings settings, CacheDB cacheDB) {
		this.settings = settings;
		this.cacheDB = cacheDB;
	}

	/**
	 * Walked in order by setupFields; a list position fixes the view id and focus chain, and null
	 * entries are skipped but still use up an id.
	 */
	protected List<ICVEditText> fields = new LinkedList<ICVEditText>();


	/**
	 * Gives each field id i+101 and links it to its neighbours. With three fields the ids are 101,
	 * 102 and 103: 101 goes down to 102, 102 goes up to 101 and down to 103, and 103 goes up to
	 * 102.
	 */
	private void setupFields() {
		int cont = fields.size();
		for (int i = 0; i < cont; i++) {
			final ICVEditText field = fields.get(i);
			if (field != null) {
				// Field ids start at 101 so neighbours can be chained for focus navigation
				final int id = i + 100 + 1;
				field.setId(id);
				// The branch below always runs afterward and overwrites this IME option, so every
				// field ends with NEXT except the last, which gets DONE.
				if (i > 0) {
					field.setImeOptions(EditorInfo.IME_ACTION_PREVIOUS);
					field.setNextFocusUpId(id - 1);
				}
				if (i < cont - 1) {
					field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					field.setNextFocusDownId(id + 1);
				} else {
					field.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
				field.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent e) {
						// Posting defers the focus check until the touch has been handled, so
						// isFocused reflects the tap. Returning false lets the edit text still
						// process the touch.
						field.post(new Runnable() {
							@Override
							public void run() {
								if (field.isFocused()) {
									startEditing();
								}
							}
						});
						return false;
					}
				});
			}
		}
	}


	protected boolean hasRels() {
		return schemaRow != null && schemaRow.rels != null && schemaRow.rels.length > 0;
	}


	/**
	 * Defaults to false. When true, the delete button is hidden and relation rows are disabled.
	 */
	public boolean isCreatingNew() {
		return false;
	}


	/**
	 * Binding is tried before super.onCreate. A missing section row becomes an empty SchemaRow, so
	 * the later checks never see null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onBindToServiceOperationDispatcher();
		super.onCreate(savedInstanceState);

		isFromCustomSection = getArguments().getBoolean("profile_custom_section_item");
		schemaSection = (SchemaSection) getArguments().getSerializable("profile_section");
		schemaRow = (SchemaRow) getArguments().getSerializable("profile_section_row");
		if (schemaRow == null) {
			schemaRow = new SchemaRow();
		}
		schemaRowParent = (SchemaRow) getArguments().getSerializable("profile_parent_section_row");
		String entityProfileClientKey = getArguments().getString("profile_client_key");
		entityProfile = cacheDB.getEntity(settings.getAccount(), null, entityProfileClientKey, false, false);
		profile = (Profile) entityProfile.value;
		entityProfileClientKey = getArguments().getString("profile_entity_parent_client_key");
		entityParent = cacheDB.getEntity(settings.getAccount(), null, entityProfileClientKey, false, false);
		parentItem = entityProfile.value;

		if (schemaRow != null) {
			// A fixed row shows only the single attribute passed as "attr"; any other row shows
			// all of its own attributes.
			if (schemaRow.isFixed()) {
				SchemaAttribute attr = (SchemaAttribute) getArguments().getSerializable("attr");
				schemaAttrs = new SchemaAttribute[1];
				schemaAttrs[0] = attr;
			} else {
				schemaAttrs = schemaRow.attrs;
			}
		}
	}


	protected int getLayout() {
		return R.layout.profile_details_list_item;
	}


	public boolean hasOptionsMenu() {
		return true;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The relations container starts hidden and is shown only once refreshButtonRelations has
		// added at least one row.
		View viewRoot = inflater.inflate(getLayout(), container, false);

		this.setHasOptionsMenu(hasOptionsMenu());

		layoutRelations = (LinearLayout) viewRoot.findViewById(R.id.layout_container_rels);
		if (layoutRelations != null) {
			layoutRelations.setVisibility(View.GONE);
		}
		refreshButtonRelations();


		buttonDelete = (ICVButton) viewRoot.findViewById(R.id.button_delete);
		if (buttonDelete != null) {
			buttonDelete.setBackgroundResource(R.drawable.selector_button_red);
			buttonDelete.setTextColor(Color.WHITE);
			buttonDelete.setTextSize(ICVTextView.ICVTextSize.BIG);
			buttonDelete.setVisibility(View.VISIBLE);
			// The confirmation dialog cannot be cancelled, so only its buttons close it, and only
			// the positive one calls delete.
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setCancelable(false);
					builder.setMessage(R.string.message_alert_delete).setTitle(R.string.app_name);
					builder.setNegativeButton(R.string.message_alert_delete_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.setPositiveButton(R.string.message_alert_delete_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							delete();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}

		return viewRoot;
	}


	/**
	 * No-op default, called when a relation row is clicked.
	 */
	public void showRelationDetails(SchemaRelation rel) {

	}


	protected DataItem getItem() {
		return null;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// If the dispatcher is not ready, the receiver finishes binding when the dispatcher
		// broadcast arrives.
		if (!onBindToServiceOperationDispatcher()) {
			IntentFilter filter = new IntentFilter("com.alnolia.ACTION_BIND_TO_SERVICE_OPERATIONS_DISPATCHER");
			getActivity().registerReceiver(receiverBinderToServiceOperationsDispatcher, filter);
			isReceiverRegistered = true;
		}
		super.onActivityCreated(savedInstanceState);
		setupFields();
	}


	/**
	 * The first call fills an empty container; later calls only refresh the enabled state. Child 0
	 * is a divider, relation rows follow at indexes 1..n, and a trailing divider comes last.
	 * Relations with no relId or no schema row are skipped in both passes, so the indexes line up.
	 */
	protected void refreshButtonRelations() {
		if (layoutRelations == null || settings == null || !hasRels()) {
			return;
		}
		boolean toAdd = false;
		if (layoutRelations.getChildCount() == 0) {
			toAdd = true;
		}
		int cont = 0;
		if (toAdd) {
			View viewDivider = getActivity().getLayoutInflater().inflate(R.layout.divider, null);
			layoutRelations.addView(viewDivider);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewDivider.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(R.dimen.divider_height);
		}
		for (final SchemaRelation rel : schemaRow.rels) {
			if (rel.relId != null) {
				SchemaRow relRow = settings.getSchema().getRowForRelation(rel);
				if (relRow != null) {
					View view;
					if (toAdd) {
						ICVSectionRowView viewRow = (ICVSectionRowView) LayoutInflater.from(getActivity()).inflate(R.layout.section_row, null);
						viewRow.setSectionInfo(relRow.getIcon(getActivity()), rel.getLabel(getActivity()));
						viewRow.hideDivider(false);
						viewRow.showNextArrow(true);
						view = viewRow;
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showRelationDetails(rel);
							}
						});
						// With two shown relations, the children become divider, row, row,
						// divider, and cont ends at 2.
						layoutRelations.addView(view, cont + 1);
					} else {
						view = layoutRelations.getChildAt(cont + 1);
					}
					// Relation rows cannot be opened while creating a new item or while editing.
					view.setEnabled(!isCreatingNew() && !isEditing);
					cont++;
				}
			}
		}
		if (toAdd) {
			View viewDivider = getActivity().getLayoutInflater().inflate(R.layout.divider, null);
			layoutRelations.addView(viewDivider);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewDivider.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(R.dimen.divider_height);
		}
		// The last row, at index cont, loses its own divider because the trailing divider follows
		// it. With no shown relations the two dividers stay in a hidden container.
		if (toAdd && cont > 0) {
			ICVSectionRowView viewRow = (ICVSectionRowView) layoutRelations.getChildAt(cont);
			viewRow.hideDivider(true);
			layoutRelations.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the menu so that it matches the current editing state.
		getActivity().invalidateOptionsMenu();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (ProfileFragmentCallbacks) activity;
		activity.invalidateOptionsMenu();
	}


	@Override
	public void onDetach() {
		if (isReceiverRegistered) {
			getActivity().unregisterReceiver(receiverBinderToServiceOperationsDispatcher);
			isReceiverRegistered = false;
		}
		super.onDetach();
		mCallbacks = null;
	}


	@Override
	public void onResponseReceived(Response response) {

	}


	/**
	 * Forwards the error only while a host is attached.
	 */
	@Override
	public void onResponseError(Response response) {
		if (this.mCallbacks != null) {
			this.mCallbacks.onResponseError(response);
		}
	}


	/**
	 * Delete is offered only for an item shown under a parent row.
	 */
	protected boolean needToShowDelete() {
		return this.schemaRowParent != null;
	}


	protected boolean needToShowEdit() {
		return false;
	}


	protected boolean needToShowHelp() {
		return true;
	}


	/**
	 * Runs after each invalidateOptionsMenu call. Edit is visible only outside editing when a
	 * subclass allows it, save and cancel only while editing, and the delete button is hidden
	 * while creating or editing.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_details, menu);

		MenuItem item = menu.findItem(R.id.edit);
		if (item != null) {
			item.setVisible(!isEditing && needToShowEdit());
		}

		item = menu.findItem(R.id.cancel);
		if (item != null) {
			item.setVisible(isEditing);
		}

		item = menu.findItem(R.id.save);
		if (item != null) {
			item.setVisible(isEditing);
		}

		item = menu.findItem(R.id.help);
		if (item != null) {
			item.setVisible(needToShowHelp());
		}

		if (buttonDelete != null) {
			buttonDelete.setVisibility(isCreatingNew() || isEditing || !needToShowDelete() ? View.GONE : View.VISIBLE);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}


	/**
	 * Hides the keyboard first. Save leaves editing mode without saving when needToBeSaved is
	 * false, and unhandled ids return false so other handlers can process them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		this.mCallbacks.hideKeyboard();
		switch (item.getItemId()) {

			case R.id.save:
				if (this.needToBeSaved()) {
					this.save();
				} else {
					this.stopEditing();
				}
				break;

			case R.id.cancel:
				this.cancelChanges();
				break;

			case R.id.help:
				this.showHelp();
				break;

			default:
				consume = false;
				break;
		}
		return consume;
	}


	private void showHelp() {
		DialogFragment newFragment = new ProfileDetailsHelpDialogFragment(this.schemaRow);
		newFragment.show(getFragmentManager(), "dialogHelp");
	}


	protected void save() {
		ICVLog.D("Saving");
	}


	protected void add() {

	}


	protected void delete() {
		ICVLog.D("Deleting");
	}


	protected void cancelChanges() {
		this.stopEditing();
		this.refreshButtonRelations();
	}


	/**
	 * Defaults to false, so the save menu item only ends editing.
	 */
	public boolean needToBeSaved() {
		return false;
	}


	protected boolean hideAddButton() {
		return true;
	}


	/**
	 * The guard stops repeated taps from rebuilding the menu and relation states each time.
	 */
	protected void startEditing() {
		if (!isEditing) {
			OperationsDispatcherService.isEditingProfile = true;
			isEditing = true;
			getActivity().invalidateOptionsMenu();
			refreshButtonRelations();
		}
	}


	/**
	 * Unconditional, so calling it when not editing still clears the static flag and refreshes the
	 * menu.
	 */
	protected void stopEditing() {
		isEditing = false;
		OperationsDispatcherService.isEditingProfile = false;
		getActivity().invalidateOptionsMenu();
		if (this.layoutContainerFields != null) {
			layoutContainerFields.requestFocus();
		}
		refreshButtonRelations();
	}
}
