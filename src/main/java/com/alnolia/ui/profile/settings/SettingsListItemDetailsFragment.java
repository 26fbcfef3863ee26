/*
 * Shows a settings list item's details without help, delete or hide controls. Saving requires
 * every mandatory view to pass the check, and the profile service is called only for rows of the
 * profile entity. The saved callback receives the parent entity when there is one.
 */
package com.alnolia.ui.profile.settings;

import com.alnolia.R;
import com.alnolia.model.DataItem;
import com.alnolia.ui.profile.ListItemDetailsFragment;

public class SettingsListItemDetailsFragment extends ListItemDetailsFragment {
	public SettingsListItemDetailsFragment(boolean twoPane) {
		super(twoPane);
	}
	
	@Override
	protected boolean needToShowHelp() {
		return false;
	}

	@Override
	public boolean needToShowDelete() {
		return false;
	}

	@Override
	protected boolean showViewHide() {
		return false;
	}
	
	@Override
	protected void saveData() {
		if (checkMandatoryViews()) {
			prepareDataToSave();
			if (DataItem.Key.profile.is(schemaRow.entity)) {
				serviceProfile.modify(entity, schemaRow, schemaRow.attrs[0].name);
			}
			resetUI();
			stopEditing();
			mCallbacks.onItemSaved(schemaRowParent==null ? entity : entityParent);
		} else {
			mCallbacks.showDialogError(getString(R.string.message_error_data));
		}
	}
}
