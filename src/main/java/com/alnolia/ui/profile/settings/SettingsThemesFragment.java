/*
 * A settings screen for choosing a profile's export theme: a model, plus a color for purchased
 * models. A three-section list shows the free models, the purchased models and a restore-purchases
 * button. The saved choice is parsed from the profile's model export string into
 * savedModel/savedColor. Tapping a row records a pending choice in selectedModel/selectedColor and
 * shows or updates a color-picking fragment. The screen counts as edited while the pending pair
 * differs from the saved pair. save writes the pending pair back to the profile, cancelChanges
 * restores the saved pair, and billing callbacks rebuild the purchased list.
 */
package com.alnolia.ui.profile.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.managers.inappbilling.InAppBillingManagerListener;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.Colors;
import com.alnolia.model.descriptor.Model;
import com.alnolia.model.descriptor.Models;
import com.alnolia.model.descriptor.Theme;
import com.alnolia.ui.profile.ProfileDetailsFragment;
import com.alnolia.ui.profile.MasterFragmentList;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;

import java.util.LinkedList;
import java.util.List;

public class SettingsThemesFragment extends ProfileDetailsFragment implements MasterFragmentList, InAppBillingManagerListener {

	private ICVRecyclerView listView;

	/**
	 * Pending choice shown as checked in the list; it becomes the saved choice only in save.
	 */
	private Model selectedModel;
	private Colors.ThemeColor selectedColor;

	/**
	 * Choice currently stored in the profile, re-derived by checkCurrentTheme each time
	 * updatePurchasedThemes runs.
	 */
	private Model savedModel;
	private Colors.ThemeColor savedColor;

	/**
	 * Created on the first changeTheme call and reused afterwards, so its listener keeps writing
	 * into this fragment's selectedColor.
	 */
	private SettingsSelectThemeFragment fragmentSelectColor;

	private List<Model> freeThemes = new LinkedList<Model>();
	private List<Model> purchasedThemes = new LinkedList<Model>();
	
	public SettingsThemesFragment(boolean twoPane) {
		super(twoPane);

		// This replaces the field's initial empty list; onCreateView and select call
		// freeThemes.get(0) when nothing is saved, so this list must not be empty.
		freeThemes = Models.getFreeModels();
	}
	
	protected int getLayout() {
		return R.layout.profile_details_list;
	}

	public boolean hasOptionsMenu() {
		return true;
	}
	
	/**
	 * Runs after the checkProductsAvailability request made at the end of onCreateView; it
	 * rebuilds the purchased section and hides the loader.
	 */
	@Override
	public void onCheckedProductsAvailability() {
		updatePurchasedThemes();
		getActivity().invalidateOptionsMenu();
		listView.getAdapter().notifyDataSetChanged();
		mCallbacks.showLoader(false);
	}
	
	@Override
	public void onPurchased(String purchasedItemId, boolean success) {
		
	}

	/**
	 * Result of mCallbacks.restorePurchases(); the purchased section is rebuilt from the settings'
	 * purchase flags.
	 */
	@Override
	public void onPurchasedRestored(boolean success) {
		updatePurchasedThemes();
		getActivity().invalidateOptionsMenu();
		listView.getAdapter().notifyDataSetChanged();
		mCallbacks.hideLoaderWithSuccess();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final RelativeLayout viewRoot = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

		viewRoot.setOnTouchListener(null);
		viewRoot.setOnClickListener(null);
		
		viewRoot.findViewById(R.id.layout_bar_edit).setVisibility(View.GONE);
		
		listView = new ICVRecyclerView(getActivity()) {
			
			@Override
			public String getTitleForSection(int section) {
				// The third section, holding the restore button, gets no title.
				return (section == 0 ? getString(R.string.section_settings_settings_profileExportModel_free) : 
					section == 1 ? getString(R.string.section_settings_settings_profileExportModel_purchased) : null);
			}
			
			@Override
			public boolean showHeaderAsMessage(int section) {
				return false;
			}
			
			// free themes, purchased themes and the restore button
			@Override
			public int getSectionsCount() {
				return 3;
			}
			
			@Override
			public int getRowsCountForSection(int section) {
				// Section 2 always has one row, the restore button.
				return section == 0 ? freeThemes.size() : 
					section == 1 ? purchasedThemes.size() : 1;
			}

			@Override
			public int getRowViewTypeCount() {
				return 2;
			}
			
			
			@Override
			public int getRowViewType(int section, int row) {
				// Type 1 is used only for the restore button and type 0 for all theme rows;
				// getView builds each type in its matching branch.
				return section == 2 ? 1 : 0;
			}
			
			@Override
			public boolean canSwipe(int section, int row) {
				return false;
			}
		
			@Override
			public boolean canBeReordered(int section, int row) {
				return false;
			}
			
			@Override
			public void onDrop(int section, int rowSource, int rowDest) {
				
				
			}
			
			@Override
			public void onDismissedBySwipeLeft(int section, int rowPosition,
					SwipeableRecyclerViewTouchListener swipeTouchListener) {
				
			}
			
			@Override
			public void onDismissedBySwipeRight(int section, int rowPosition,
					SwipeableRecyclerViewTouchListener swipeTouchListener) {
				
			}
			
			@Override
			public boolean hideParentView(int section, int row, int rowViewType) {
				return false;
			}
			
			@Override
			public View getView(LayoutInflater inflater, int rowViewType) {
				
				if (rowViewType == 0) {
					RadioButton viewRadioButton = (RadioButton) SettingsThemesFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_fonts_row, null);
					ICVTextView.ICVTextSize.MEDIUM.set(viewRadioButton);
					
					return viewRadioButton;
				}
				else {
					final ICVButton button = new ICVButton(SettingsThemesFragment.this.getActivity()); 
					button.setText(R.string.ui_purchase_restore);
					button.setBackgroundResource(R.drawable.selector_button_green);
					button.setTextColor(Color.WHITE);
					button.setTextSize(ICVTextView.ICVTextSize.BIG);
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							restorePurchases();
						}
					});
					
					return button;
				}
			}
			
			@Override
			public void setupView(View view, int section, int row, int rowViewType) {

				
				if (section == 0) {
					final Model model = freeThemes.get(row);
					// Matched by code, not reference, so the row is checked whenever its model has
					// the same code as the pending one.
					boolean selected = selectedModel != null && selectedModel.code.equals(model.code);
					
					RadioButton viewRadioButton = (RadioButton) view;
					// The listener is cleared before setChecked so that setChecked on a recycled
					// view cannot fire a listener left on it; selection goes through the click
					// listener instead.
					viewRadioButton.setOnCheckedChangeListener(null);
					viewRadioButton.setText(model.name);
					viewRadioButton.setTextColor(getResources().getColor(R.color.text_normal));
					viewRadioButton.setChecked(selected);
					
					viewRadioButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Free themes carry no color, so the pending color becomes null.
							changeTheme(model, null);
						}
					});
				}
				
				if (section == 1) {
					final Model model = purchasedThemes.get(row);
					final boolean selected = selectedModel != null && selectedModel.code.equals(model.code);
					final boolean saved = savedModel != null && savedModel.code.equals(model.code);
					
					RadioButton viewRadioButton = (RadioButton) view;
					viewRadioButton.setOnCheckedChangeListener(null);
					viewRadioButton.setText(model.name);
					
					// Only the selected purchased row is tinted with the pending color; every
					// other row uses the normal text color.
					if (selectedColor != null && selected) {
						viewRadioButton.setTextColor(selectedColor.getColor());
					}
					else {
						viewRadioButton.setTextColor(getResources().getColor(R.color.text_normal));
					}

					viewRadioButton.setChecked(selected);
					
					viewRadioButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// If this model is the saved one, its saved color is reused; otherwise
							// the first color in the settings palette is the default, e.g.
							// colors[0].
							changeTheme(model, (saved ? savedColor : settings.getColors().colors[0]));
						}
					});
				}
			}
		};
		
		listView.setCanReorder(false);
		
		final LinearLayout layoutContainer = (LinearLayout) viewRoot.findViewById(R.id.layout_container);
		layoutContainer.addView(listView);
		
		listView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		
		updatePurchasedThemes();
		
		// With nothing saved, the first free theme with no color is preselected, so needToBeSaved
		// starts true in that case.
		selectedModel = savedModel == null ? freeThemes.get(0) : savedModel;
		selectedColor = savedModel == null ? null : savedColor;

		// In two-pane mode the color pane is opened at once for the initial choice.
		if (twoPane) {
			changeTheme(selectedModel, selectedColor);
		}
		mCallbacks.checkProductsAvailability();
		
		return viewRoot;
	}
	
	/**
	 * Also refreshes savedModel/savedColor from the profile, but only for models found in the free
	 * or purchased lists. If nothing matches, the previous saved values are kept.
	 */
	private void updatePurchasedThemes() {
		purchasedThemes.clear();
		
		for (Model model : freeThemes) {
			checkCurrentTheme(model);
		}
		
		for (Model model : settings.getModels().models) {
			if (settings.isThemePurchased(model.code)) {
				purchasedThemes.add(model);
				checkCurrentTheme(model);
			}
		}
		
		if (listView != null && listView.getAdapter() != null) {
			listView.getAdapter().notifyDataSetChanged();
		}
	}
	
	// the exported model is stored as "<modelCode>_<colorCode>"
	private void checkCurrentTheme(Model theme) {
		// For example, "m1_c2" splits into ["m1", "c2"]. A string with no underscore yields one
		// component, so savedColor is left unchanged.
		String[] themeComponents = profile.getModelExport().split("_");
		if (themeComponents.length > 0 && (theme.code.equals(themeComponents[0]))) {
			savedModel = theme;
		}
		
		if (themeComponents.length > 1) {
			// If several palette colors share the same code, the last one wins.
			for (Colors.ThemeColor color : settings.getColors().colors) {
				if (color.code.equals(themeComponents[1])) {
					savedColor = color;
				}
			}
		}
	}

	protected boolean needToShowAdd() {
		return false;
	}

	@Override
	protected boolean needToShowHelp() {
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean needToBeSaved() {
		// This is a reference comparison. A pending pair counts as unchanged only when it holds
		// the very objects stored as saved.
		return (selectedModel != savedModel || selectedColor != savedColor);
	}
	
	@Override
	protected boolean needToShowDelete() {
		return false;
	}
	
	@Override
	protected boolean needToShowEdit() {
		return false;
	}
	
	/**
	 * The list is first redrawn from local purchase state; the real result arrives later through
	 * onPurchasedRestored.
	 */
	private void restorePurchases() {
		updatePurchasedThemes();
		getActivity().invalidateOptionsMenu();
		listView.getAdapter().notifyDataSetChanged();
		mCallbacks.restorePurchases();
	}
	
	/**
	 * Every selection path ends here: it updates the pending pair and the edit state, then updates
	 * the color fragment. In single-pane mode it always opens the color fragment as a new
	 * subsection. In two-pane mode it opens it only when the fragment is first created, and
	 * otherwise updates it in place.
	 */
	private void changeTheme(final Model theme, final Colors.ThemeColor color) {
		
		selectedModel = theme;
		selectedColor = color;
		
		isEditing = needToBeSaved();
		getActivity().invalidateOptionsMenu();
		
		listView.getAdapter().notifyDataSetChanged();
		
		boolean needToStartNewActivity = !twoPane;
		
		if (fragmentSelectColor == null) {
			needToStartNewActivity = true;
			fragmentSelectColor = 
					new SettingsSelectThemeFragment(settings, new SettingsSelectThemeFragment.SettingsSelectThemeColorFragmentListener() {
						
						@Override
						public void onColorSelected(Colors.ThemeColor color) {
							selectedColor = color;
							isEditing = needToBeSaved();
							getActivity().invalidateOptionsMenu();
							listView.getAdapter().notifyDataSetChanged();
						}
					});
		}
		
		// The last argument is true only when an existing fragment is being updated in two-pane
		// mode.
		fragmentSelectColor.setModel(selectedModel, selectedColor, !needToStartNewActivity);

		if (needToStartNewActivity) {
			mCallbacks.onSettingsSubsectionSelected(fragmentSelectColor, R.drawable.settings, schemaRowParent.getLabelHeader(getActivity()), false);
		}
	}

	@Override
	public void reloadList() {

	}

	@Override
	public void select(final Entity entity) {

		// Discards any pending edit and restores the saved pair; the entity argument is not read.
		isEditing = false;

		updatePurchasedThemes();

		selectedModel = savedModel == null ? freeThemes.get(0) : savedModel;
		selectedColor = savedModel == null ? null : savedColor;

		getActivity().invalidateOptionsMenu();
		listView.getAdapter().notifyDataSetChanged();
	}

	@Override
	protected void save() {
		isEditing = false;

		savedModel = selectedModel;
		savedColor = selectedColor;

		// The Theme is built from the newly saved pair. Its name is stored under the modelExport
		// key and persisted through serviceProfile.
		final Theme theme = new Theme(savedModel, savedColor);

		profile.setString(DataItem.Key.modelExport.name(), theme.getName());

		serviceProfile.modify(entityProfile, schemaRow, DataItem.Key.modelExport.name());

		getActivity().invalidateOptionsMenu();

		// In single-pane mode the screen closes after saving.
		if (!twoPane) {
			mCallbacks.back();
		}
	}

	@Override
	protected void cancelChanges() {
		// select(null) reverts to the saved pair. In two-pane mode, changeTheme then resyncs the
		// color pane, and isEditing stays false because the pair now matches.
		select(null);
		
		if (!twoPane) {
			mCallbacks.back();
		}
		else {
			changeTheme(selectedModel, selectedColor);
		}
	}

	@Override
	public void deselect() {

	}

}
