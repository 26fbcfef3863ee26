/*
 * Shows a single section of radio buttons, one for each date format string passed in. The button
 * whose text equals savedValue is checked, and it is selected once the list is ready. Tapping a
 * button stores its format in savedValue and reloads the list so the check moves to that button.
 * It then hands the change, with the row and subrow, to the owning SettingsFragment's
 * onSettingsChanged, which writes it to the cache and sends it on.
 */
package com.alnolia.ui.profile.settings;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.RadioButton;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.ui.SubsectionsFragment;
import com.alnolia.ui.views.ICVTextView.ICVTextSize;

class DateFormatSelectionFragment extends SubsectionsFragment {

        /**
         * Owner that supplies the cache, account and profile entity, and the onSettingsChanged
         * write path.
         */
        final SettingsFragment settingsFragment;
    private final String[] dateFormats;
    /**
     * Format currently stored. The caller sets it before the first reload, and a tap replaces it.
     */
    public String savedValue;
        private final SchemaRow row;
        private final SchemaRow subrow;

        DateFormatSelectionFragment(final SettingsFragment fragment, final String[] dateFormats, SchemaRow row, SchemaRow subrow) {
            super();
            this.settingsFragment = fragment;
            this.dateFormats = dateFormats;
            this.row = row;
            this.subrow = subrow;
        }

        @Override
        public boolean hasOptionsMenu() {
            return false;
        }

        @Override
        public View getView(LayoutInflater inflater, int viewType) {
            final RadioButton viewRadioButton = (RadioButton)getActivity().getLayoutInflater().inflate(R.layout.list_fonts_row, null);
            ICVTextSize.MEDIUM.set(viewRadioButton);
            return viewRadioButton;
        }

        @Override
        public void setupView(View view, int section, int index, int viewType) {
            final String dateFormat = dateFormats[index];
            final RadioButton viewRadioButton = (RadioButton)view;
            viewRadioButton.setText(dateFormat);
            // A row is checked only when its text equals savedValue, so a null savedValue leaves
            // every row unchecked.
            viewRadioButton.setChecked(dateFormat.equals(savedValue));

            viewRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savedValue = dateFormat;
                    // The settings entity is fetched only for its client key, which
                    // onSettingsChanged uses to look the same entity up again.
                    Entity entity = settingsFragment.cacheDB.getEntity(settingsFragment.settings.getAccount(), row.entity, settingsFragment.entityProfile.clientKey, true, false);
                    // The reload runs before the save so that setupView redraws every row and the
                    // check moves to the tapped format.
                    reload();
                    settingsFragment.onSettingsChanged(null, dateFormat, entity.clientKey, row, subrow, null);
                }
            });
        }

        @Override
        public String getTitleForSection(int section) {
            return null;
        }

        @Override
        public int getSectionsCount() {
            return 1;
        }

        @Override
        public int getRowsCountForSection(int section) {
            return dateFormats.length;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        }

        @Override
        public void onListReady() {
            // Selects the first format equal to savedValue in section 0, the only section. No
            // match selects nothing.
            for (int index = 0; index < dateFormats.length; index++) {
                if (dateFormats[index].equals(savedValue)) {
                    select(0, index);
                    break;
                }
            }
        }

}
