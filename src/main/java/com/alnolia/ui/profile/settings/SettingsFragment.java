/*
 * Builds the profile settings screen from this section's schema rows: each subsection becomes a
 * header, a column of tappable rows and a footer, followed by a clone button and an export-to-Word
 * button. Tapping a row picks an editor by the row's type and hands a SubsectionsFragment (font
 * picker, font-size editor, subrow list or attribute list) to mCallbacks to show as the detail
 * pane. Most value edits follow one path: the settings entity is read from cacheDB, the value is
 * written into its map, its entity version is raised and the entity is saved, then a DataItem
 * carrying the changed property and the versions is sent through serviceProfile. When the name or
 * model summary row exists and is refreshed, entityProfile and profile are re-read from the cache,
 * and other methods use whatever those fields hold at that moment.
 */
package com.alnolia.ui.profile.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.gson.internal.LinkedTreeMap;
import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.model.DataItem.Key;
import com.alnolia.model.descriptor.Colors;
import com.alnolia.model.descriptor.Fonts;
import com.alnolia.model.descriptor.Fonts.FontFile;
import com.alnolia.model.descriptor.Languages;
import com.alnolia.model.descriptor.Languages.Language;
import com.alnolia.model.descriptor.Model;
import com.alnolia.model.descriptor.Models;
import com.alnolia.model.descriptor.schema.Schema;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.model.profile.Profile;
import com.alnolia.model.profile.ProfileToCreate;
import com.alnolia.model.profile.complete.ProfileComplete;
import com.alnolia.services.Response;
import com.alnolia.services.profile.ResponseExportWord;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.SubsectionsFragment;
import com.alnolia.ui.dialogs.CreateProfileDialog;
import com.alnolia.ui.profile.ProfileDetailsFragment;
import com.alnolia.ui.profile.MasterFragmentList;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.profile.list.ProfileListItemBoolView;
import com.alnolia.ui.profile.list.ProfileListItemFloatView;
import com.alnolia.ui.profile.list.ProfileListItemView.OnValueChanged;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVSectionRowView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.ICVTextView.ICVTextSize;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.social.EngineSocialNetwork.SN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends ProfileDetailsFragment implements MasterFragmentList {

    /**
     * Vertical container that onActivityCreated fills with headers, rows, dividers and buttons. It
     * is set in onCreateView, which has to run first.
     */
    private LinearLayout layoutContainer;
    /**
     * Summary rows kept so that onResume and reloadList can refresh their text. Each stays null
     * unless addViewRow met a row with the matching id.
     */
    private ICVSectionRowView viewRowModel;
    private ICVSectionRowView viewRowProfileName;
    private ICVSectionRowView viewRowFontName;
    /**
     * Every tappable row built by addViewRow, keyed by its schema row, so a tap can clear the
     * highlight of all rows before marking its own.
     */
    private Map<SchemaRow, ICVSectionRowView> mapRowViews = new HashMap<SchemaRow, ICVSectionRowView>();
    /**
     * Custom section entities in the order shown and dragged. showSubsectionsForRowWithAttributes
     * loads them, onDrop reorders them, and onCustomSectionsOrderChanged compares their positions
     * with the stored orderings.
     */
    private Entity[] entitiesCustomSections;

    public SettingsFragment(boolean twoPane) {
        super(twoPane);
    }

    @Override
    protected int getLayout() {
        return R.layout.profile_settings;
    }

    @Override
    public boolean hasOptionsMenu() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View viewRoot = super.onCreateView(inflater, container, savedInstanceState);

        layoutContainer = (LinearLayout)viewRoot.findViewById(R.id.layout_container);

        return viewRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Refreshes the three summary rows each time the screen returns, so values saved from a
        // detail pane show up here.
        super.onResume();

        setupViewRowProfileName();
        setupViewRowFont();
        setupViewRowModel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each child of this section's schema row becomes one subsection block. A null rows array
        // leaves only the buttons below.
        if (schemaRow.rows != null) {
            for (final SchemaRow subsection : schemaRow.rows) {
                addSubsection(getActivity().getLayoutInflater(), subsection, layoutContainer);
            }
        }

        // The divider params are LinearLayout ones because addViewDivider has already added the
        // divider to layoutContainer. The list_item_gap top margin separates the clone block from
        // the last subsection.
        View viewDivider = addViewDivider(getActivity().getLayoutInflater(), layoutContainer, false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.list_item_gap);

        final ICVButton button = new ICVButton(getActivity());
        button.setText(getString(R.string.ui_profile_clone));
        button.setBackgroundResource(R.drawable.selector_button_green);
        button.setTextColor(Color.WHITE);
        button.setTextSize(ICVTextView.ICVTextSize.BIG);

        layoutContainer.addView(button);

        viewDivider = addViewDivider(getActivity().getLayoutInflater(), layoutContainer, false);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                duplicateProfile();
            }
        });

        ICVTextView labelFooter = addLabelSubsection(getActivity().getLayoutInflater(), layoutContainer, ICVTextView.ICVTextSize.SMALL);
        labelFooter.setText(getString(R.string.ui_profile_clone_footer));

        viewDivider = addViewDivider(getActivity().getLayoutInflater(), layoutContainer, false);
        params = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.list_item_gap);

        final ICVButton buttonExportWord = new ICVButton(getActivity());
        buttonExportWord.setText(getString(R.string.ui_exportWord));
        buttonExportWord.setBackgroundResource(R.drawable.selector_button_green);
        buttonExportWord.setTextColor(Color.WHITE);
        buttonExportWord.setTextSize(ICVTextView.ICVTextSize.BIG);

        layoutContainer.addView(buttonExportWord);

        viewDivider = addViewDivider(getActivity().getLayoutInflater(), layoutContainer, false);

        // Export asks for confirmation first, and only the positive button calls exportWord.
        // Because setCancelable is false, the dialog closes only through one of its two buttons.
        buttonExportWord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setMessage(R.string.message_alert_word)
                    .setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.message_alert_word_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        exportWord();
                    }
                });
                builder.setNegativeButton(R.string.ui_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Appends one block to layoutContainer: an upper-case header with a gap above it, a divider,
     * one row per schema row, a closing divider and a small footer label.
     */
    private void addSubsection(final LayoutInflater inflater, final SchemaRow subsection, LinearLayout layoutContainer) {
        final ICVTextView labelHeader = addLabelSubsection(inflater, layoutContainer, ICVTextView.ICVTextSize.NORMAL);
        labelHeader.setText(subsection.getLabelHeader(getActivity()));
        labelHeader.setAllCaps(true);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)labelHeader.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.list_item_gap);

        addViewDivider(inflater, layoutContainer, false);

        if (subsection.rows != null) {

            // i counts rows so that the last row of the block hides its own divider; the closing
            // divider below takes its place.
            int i = 0;
            for (final SchemaRow row : subsection.rows) {
                ICVLog.D("Row: " + row.id);
                ICVSectionRowView viewRow = addViewRow(inflater, layoutContainer, row, i == subsection.rows.length - 1);
                viewRow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only one row stays highlighted. All rows in mapRowViews, across every
                        // subsection, are cleared before this one is marked.
                        for (ICVSectionRowView view : mapRowViews.values()) {
                            view.setSelected(false);
                        }

                        mapRowViews.get(row).setSelected(true);

                        // FIXED opens subrows. FIXED_EDIT opens the font-size editor for id
                        // fontSize and the attribute list otherwise. FONT_VIEW opens the font
                        // picker, and any other type goes to mCallbacks with the section,
                        // subsection, row and profile entity.
                        if (SchemaRow.Type.FIXED.is(row.type)) {
                            showSubsectionsForRowWithSubrows(subsection, row);
                        }
                        else if (SchemaRow.Type.FIXED_EDIT.is(row.type)) {
                            if (row.id.equals("fontSize")) {
                                showSubsectionsForFontsSize(row);
                            }
                            else {
                                showSubsectionsForRowWithAttributes(row);
                            }
                        }
                        else if (SchemaRow.Type.FONT_VIEW.is(row.type)) {
                            showSubsectionFontsType(row);
                        }
                        else {
                            mCallbacks.onSettingsSubsectionSelected(schemaSection, subsection, row, entityProfile);
                        }
                    }
                });

                i++;
            }
        }

        addViewDivider(inflater, layoutContainer, false);

        final ICVTextView labelFooter = addLabelSubsection(inflater, layoutContainer, ICVTextView.ICVTextSize.SMALL);
        labelFooter.setText(subsection.getLabelFooter(getActivity()));
    }

    /**
     * Font picker with one section per font family and one radio row per font file. The settings
     * entity and its item are read once here and captured, so the checked state follows the edits
     * that onFontTypeChanged writes into that same item.
     */
    private void showSubsectionFontsType(final SchemaRow row) {
        Entity entity = cacheDB.getEntity(settings.getAccount(), row.entity, entityProfile.clientKey, true, false);
        final DataItem itemSettings = (DataItem)entity.value;
        final Fonts fonts = settings.getFonts();

        final SubsectionsFragment fragmentSubsections = new SubsectionsFragment() {
            @Override
            public View getView(LayoutInflater inflater, int viewType) {
                RadioButton viewRadioButton = (RadioButton)getActivity().getLayoutInflater().inflate(R.layout.list_fonts_row, null);
                return viewRadioButton;
            }

            @Override
            public void setupView(View view, int section, int index, int viewType) {
                RadioButton viewRadioButton = (RadioButton)view;
                final Fonts.FontFamily fontFamily = fonts.fontFamilies[section];
                final Fonts.FontFile fontFile = fontFamily.fontFiles[index];

                ICVTextSize.MEDIUM.set(viewRadioButton);
                viewRadioButton.setText(fontFile.name);
                viewRadioButton.setTypeface(fontFile.getTypeface(getActivity()));

                // Checked state compares file paths, not names. After a tap, reload runs this
                // again for every row so the check moves to the new font.
                String currentFontPath = itemSettings.getString(Key.currentFontPath.name());
                viewRadioButton.setChecked(fontFile.path.equals(currentFontPath));

                viewRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is updated and saved before reload re-reads currentFontPath,
                        // and setupViewRowFont then refreshes the summary row on the main screen
                        // from the saved entity.
                        onFontTypeChanged(fontFile, entity, itemSettings, row);
                        reload();
                        setupViewRowFont();
                    }
                });
            }

            @Override
            public int getSectionsCount() {
                return fonts.fontFamilies.length;
            }

            @Override
            public int getRowsCountForSection(int section) {
                final Fonts.FontFamily fontFamily = fonts.fontFamilies[section];
                return fontFamily.fontFiles.length;
            }

            @Override
            public String getTitleForSection(int section) {
                final Fonts.FontFamily fontFamily = fonts.fontFamilies[section];
                return fontFamily.name;
            }

            @Override
            public void onListReady() {
                // break ends only the inner loop, so the scan continues through the remaining
                // families and calls select for each family that holds the current path.
                for (int section = 0; section < fonts.fontFamilies.length; section++) {
                    for (int index = 0; index < fonts.fontFamilies[section].fontFiles.length; index++) {
                        if (fonts.fontFamilies[section].fontFiles[index].path.equals(itemSettings.getString(Key.currentFontPath.name()))) {
                            select(section, index);
                            break;
                        }
                    }
                }
            }
        };

        // The fragment is shown first and then reloaded so its list is filled from fonts.
        mCallbacks.onSettingsSubsectionSelected(fragmentSubsections, R.drawable.settings, row.getLabelTitle(getActivity()), false);
        fragmentSubsections.reload();
    }

    /**
     * Reached only for the row with id fontSize. Section 0 holds one float editor per attribute
     * and section 1 holds a single restore button; view types 0 and 1 tell them apart.
     */
    private void showSubsectionsForFontsSize(final SchemaRow row) {
        SubsectionsFragment fragmentSubsections = new SubsectionsFragment() {
            @Override
            public int getRowViewTypeCount() {
                return 2;
            }

            @Override
            public int getRowViewType(int section, int row) {
                return section == 0 ? 0 : 1;
            }

            @Override
            public View getView(LayoutInflater inflater, int viewType) {
                View view = null;
                if (viewType == 0) {
                    view = (ProfileListItemFloatView)inflater.inflate(R.layout.profile_list_item_float, null);
                }
                else {
                    ICVButton button = new ICVButton(getActivity());
                    button.setText(getResources().getString(R.string.ui_restore));
                    button.setBackgroundResource(R.drawable.selector_button_green);
                    button.setTextColor(Color.WHITE);
                    button.setTextSize(ICVTextView.ICVTextSize.BIG);

                    // The restore listener is set when the button is created because setupView
                    // does nothing for section 1. It resets the sizes to their defaults, then
                    // reloads so the editors show them.
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreFontSizes(row);
                            reload();
                        }
                    });

                    return button;
                }

                return view;
            }

            @Override
            public void setupView(View view, int section, int index, int viewType) {
                if (section == 0) {
                    final SchemaAttribute attr = row.attrs[index];
                    // The entity is fetched again for each row, so the editor starts from the
                    // value currently saved in the cache.
                    final Entity entity = cacheDB.getEntity(settings.getAccount(), row.entity, entityProfile.clientKey, true, false);
                    final DataItem itemSettings = (DataItem)entity.value;

                    final ProfileListItemFloatView viewFloat = (ProfileListItemFloatView)view;
                    viewFloat.setup(getFragmentManager(), attr.getLabel(getActivity()));

                    // This editor opens only for fontSize, so key is the attribute name.
                    // onSettingsChanged then writes the value straight into the entity's top-level
                    // map under that name and sends it as that property.
                    final String key = row.id.equals("fontSize") ? attr.name : null;
                    // The stored value goes through toString and Float.valueOf, so text such as 14
                    // or 14.5 becomes a Float.
                    final String value = itemSettings.get(attr.name).toString();
                    final Float f = Float.valueOf(value);
                    viewFloat.initialize(attr.name, f, attr.getMin(), attr.getMax());
                    viewFloat.setOnValueChangedListener(new OnValueChanged<Float>() {
                        @Override
                        public void onValueChanged(Float changedValue) {
                            final String value = String.valueOf(changedValue);
                            onSettingsChanged(key, value, entity.clientKey, row, null, null);
                        }

                        @Override
                        public void showError(String error) {
                            mCallbacks.showDialogError(error);
                        }
                    });
                }
            }

            @Override
            public int getSectionsCount() {
                return 2;
            }

            @Override
            public int getRowsCountForSection(int section) {
                // Section 1 always has exactly one row, the restore button. A null attrs array
                // leaves section 0 empty.
                return section == 0 ? (row.attrs == null ? 0 : row.attrs.length) : 1;
            }

            @Override
            public String getTitleForSection(int section) {
                return null;
            }
        };

        fragmentSubsections.setTitle(row.getLabelTitle(getActivity()));
        mCallbacks.onSettingsSubsectionSelected(fragmentSubsections, R.drawable.settings, row.getLabelTitle(getActivity()), false);
        fragmentSubsections.reload();
    }

    /**
     * Opens the subrows of a FIXED row. The callback is handed to the fragment because its row
     * click handlers open the next pane themselves.
     */
    protected void showSubsectionsForRowWithSubrows(final SchemaRow subsection, final SchemaRow row) {
        final SubrowsFragment fragmentSubsections = new SubrowsFragment(row);
        fragmentSubsections.callback = mCallbacks;

        final String title;
        // The date-format row takes its title from the subsection header; other rows take it from
        // the subsection title.
        if ("dateFormats".equals(row.id)) {
            title = subsection.getLabelHeader(getActivity());
        }
        else {
            title = subsection.getLabelTitle(getActivity());
        }

        mCallbacks.onSettingsSubsectionSelected(fragmentSubsections, R.drawable.settings, title, true);
        fragmentSubsections.reload();
    }

    /**
     * Lists a row's children in one of two shapes. Flat, when the first child has a type, gives
     * one section of all children; grouped, when it has none, gives one section per child holding
     * that child's rows. For example, rows A(x, y) and B(z) with A untyped give two sections
     * headed A and B, with 2 and 1 rows.
     */
    class SubrowsFragment extends SubsectionsFragment implements MasterFragmentList {
        /**
         * Subrow last tapped. setupView compares it by identity to highlight that subrow, and
         * select clears it.
         */
        protected SchemaRow selectedSubrow;
        private SchemaRow row;
        /**
         * Set by showSubsectionsForRowWithSubrows before the first reload. The row click handlers
         * use it to open the next pane.
         */
        ProfileFragmentCallbacks callback;

        public SubrowsFragment(SchemaRow row) {
            this.row = row;
        }

        @Override
        public boolean hasOptionsMenu() {
            return false;
        }

        @Override
        public View getView(LayoutInflater inflater, int viewType) {
            // All rows share one view kind, chosen from the first leaf: the first child, or in the
            // grouped shape the first child of the first group. FMT_VIEW gets the date format
            // layout, TEXTWITHRESET the plain row, and any other type gets null.
            SchemaRow subrow = row.rows[0];
            if (subrow.type == null) {
                subrow = row.rows[0].rows[0];
            }

            return SchemaRow.Type.FMT_VIEW.is(subrow.type) ? getViewRowForDateFormatOption(inflater)
                : SchemaRow.Type.TEXTWITHRESET.is(subrow.type) ? getViewRowForTextWithResetOption(inflater) : null;
        }

        @Override
        public void setupView(final View view, final int section, final int index, int viewType) {
            SchemaRow subrow;
            // Uses the same shape test as getSectionsCount: the flat shape uses index alone, and
            // the grouped shape uses section and then index.
            if (row.rows[0].type != null) {
                subrow = row.rows[index];
            }
            else {
                subrow = row.rows[section].rows[index];
            }

            view.setSelected(selectedSubrow == subrow);
            if (SchemaRow.Type.FMT_VIEW.is(subrow.type)) {
                setupViewRowForDateFormatOption(callback, this, view, row, subrow);
            }
            else if (SchemaRow.Type.TEXTWITHRESET.is(subrow.type)) {
                setupViewRowForTextWithResetOption(callback, this, view, row, subrow);
            }
        }

        @Override
        public int getSectionsCount() {
            // A null or empty rows array gives no sections, so the other counts are never asked
            // for.
            return row.rows == null || row.rows.length == 0 ? 0 : (row.rows[0].type != null ? 1 : row.rows.length);
        }

        @Override
        public int getRowsCountForSection(int section) {
            return row.rows[0].type != null ? row.rows.length : row.rows[section].rows.length;
        }

        @Override
        public String getTitleForSection(int section) {
            // Section headers appear only in the grouped shape with more than one group.
            return getSectionsCount() > 1 && row.rows[0].type == null ? row.rows[section].getLabelHeader(getActivity()) : null;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        }

        public void reloadList() {
            reload();
        }

        /**
         * Clears the remembered subrow without reloading, so the highlight disappears at the next
         * reload.
         */
        @Override
        public void select(Entity entity) {
            selectedSubrow = null;
        }

        @Override
        public void deselect() {
        }
    }

    /**
     * The row sits inside a wrapper layout under id front, which is why the matching setup looks
     * it up there instead of casting the view.
     */
    private View getViewRowForDateFormatOption(final LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.main_section_row, null);

        ICVSectionRowView viewRow = (ICVSectionRowView)view.findViewById(R.id.front);
        viewRow.hideDivider(true);
        viewRow.showNextArrow(true);

        return view;
    }

    /**
     * One dateFormats array from settings is passed to every subrow's picker.
     */
    private void setupViewRowForDateFormatOption(final ProfileFragmentCallbacks callback, final SubrowsFragment fragment, final View view, final SchemaRow row, final SchemaRow subrow) {
        final String[] dateFormats = settings.getDateFormats().fmts;

        ICVSectionRowView viewRow = (ICVSectionRowView)view.findViewById(R.id.front);
        viewRow.setSectionInfo(null, subrow.getLabel(fragment.getActivity()));

        viewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this subrow and reloads so it shows highlighted, then calls popDetail
                // before the new picker is pushed.
                fragment.selectedSubrow = subrow;
                fragment.reload();

                callback.popDetail();

                // The current format is taken from the settings item whose name contains the
                // subrow's name. It is set as savedValue before reload so the picker opens with
                // that format checked.
                final Entity entity = cacheDB.getEntity(settings.getAccount(), row.entity, entityProfile.clientKey, true, false);
                final LinkedTreeMap<String, Object> itemSettings = getSettingsItem(entity, row, subrow);
                final String fmtValue = (String)itemSettings.get(Key.value.name());
                final DateFormatSelectionFragment fragmentSubsection = new DateFormatSelectionFragment(SettingsFragment.this, dateFormats, row, subrow);
                fragmentSubsection.savedValue = fmtValue;
                callback.onSettingsSubsectionSelected(fragmentSubsection, R.drawable.settings,
                    fragment.getActivity().getString(R.string.section_settings_settings_profileDateFormats_rowHeader), false);

                fragmentSubsection.reload();
            }
        });
    }

    private View getViewRowForTextWithResetOption(final LayoutInflater inflater) {
        final ICVSectionRowView viewRow = (ICVSectionRowView)inflater.inflate(R.layout.section_row, null);
        viewRow.hideDivider(true);
        viewRow.showNextArrow(true);

        return viewRow;
    }

    /**
     * Each such subrow has its own cached entity, named by the row's entity, an underscore and the
     * subrow name; for example, entity x with subrow y gives x_y.
     */
    private void setupViewRowForTextWithResetOption(final ProfileFragmentCallbacks callback, final SubrowsFragment fragment, final View view, final SchemaRow row, final SchemaRow subrow) {
        final ICVSectionRowView viewRow = (ICVSectionRowView)view;
        viewRow.setSectionInfo(null, subrow.getLabel(fragment.getActivity()));

        final Entity entity = cacheDB.getEntity(settings.getAccount(), row.entity + "_" + subrow.name, entityProfile.clientKey, true, false);
        DataItem item = (DataItem)entity.value;

        // The row is highlighted when the item's custom flag is true.
        boolean isCustom = item.getBoolean(Key.custom.name());
        viewRow.setHighlighted(isCustom);

        viewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.selectedSubrow = subrow;
                fragment.reload();

                callback.popDetail();

                // Unlike the date format picker, editing is handed to mCallbacks together with the
                // entity fetched when this row was set up.
                callback.onSettingsSubsectionSelected(schemaSection, row, subrow, entity);
            }
        });
    }

    /**
     * Restores attribute order from the cache, but only when the first attribute is INT. Each
     * ordering is parsed from its settings item's value, then row.attrs is sorted in
     * SchemaAttribute's natural order. It runs when the list opens and from cancel, so unsaved
     * drags are dropped.
     */
    private void resetAttributesOrder(final SchemaRow row) {
        if (row.attrs == null || row.attrs.length <= 0) {
            return;
        }

        final Entity entity = cacheDB.getEntity(settings.getAccount(), row.entity, entityProfile.clientKey, true, false);
        if (SchemaAttribute.Type.INT == row.attrs[0].type) { // integer attributes hold the orderings
            for (SchemaAttribute attr : row.attrs) {
                final LinkedTreeMap<String, Object> itemSettings = getSettingsItem(entity, row, attr);
                final String ordering = (String)itemSettings.get(Key.value.name());
                attr.ordering = Integer.valueOf(ordering);
            }

            Arrays.sort(row.attrs);
        }
    }

    /**
     * Saves dragged attribute orders. Each attribute whose stored ordering differs from
     * attr.ordering has the new value written into its settings item in place. The payload carries
     * the ordering of every attribute, keyed by item name, and nothing is saved or sent when none
     * differ.
     */
    private void onSectionsOrderChanged(final SchemaRow row) {
        final Entity entity = cacheDB.getEntity(settings.getAccount(), row.entity, entityProfile.clientKey, true, false);

        boolean needToSave = false;
        final DataItem itemSettings = (DataItem)entity.value;
        final DataItem itemSettingsToSave = new DataItem();

        for (final SchemaAttribute attr : row.attrs) {
            final LinkedTreeMap<String, Object> itemSettingsOrder = getSettingsItem(entity, row, attr);
            final String ordering = (String)itemSettingsOrder.get(Key.value.name());
            final int oldOrdering = Integer.valueOf(ordering);

            if (oldOrdering != attr.ordering) {
                needToSave = true;
                itemSettingsOrder.put(Key.value.name(), String.valueOf(attr.ordering));
            }

            itemSettingsToSave.put((String)itemSettingsOrder.get(Key.name.name()), String.valueOf(attr.ordering));
        }

        if (needToSave) {
            // The version is raised before the entity is saved, so the payload can carry the new
            // version.
            itemSettings.upgradeEntityVersion();
            cacheDB.saveEntity(entity);

            itemSettingsToSave.setEntityVersion(itemSettings.getEntityVersion());
            serviceProfile.saveSettingsItem(entityProfile, row, itemSettingsToSave, null);
        }
    }

    /**
     * An entity's position in entitiesCustomSections, counted from 0, is its new ordering, and the
     * whole list is sent if any stored ordering differs from its position. For example, stored
     * orderings 0, 1, 2 dragged from 0 to 2 read 1, 2, 0, so position 0 already differs. No
     * ordering is written into the entities here.
     */
    private void onCustomSectionsOrderChanged() {
        boolean needToSave = false;
        long ordering = 0;
        for (final Entity entity : entitiesCustomSections) {
            final DataItem item = (DataItem)entity.value;

            long oldOrdering = item.getOrdering();

            if (oldOrdering != ordering) {
                needToSave = true;
            }

            ordering++;
        }

        if (needToSave) {
            // A bare SchemaRow that carries only the custom section's url for saveListItems.
            SchemaRow rowCustomSections = new SchemaRow();
            rowCustomSections.url = getCustomSection().url;

            serviceProfile.saveListItems(entityProfile, null, rowCustomSections, null, Arrays.asList(entitiesCustomSections));
        }
    }

    private SchemaSection getCustomSection() {
        final Schema schema = settings.getSchema();
        return schema.sections[schema.sections.length - 1]; // the custom section is the last one
    }

    /**
     * Attribute list for FIXED_EDIT rows other than fontSize. When the row id is sectionsOrder, a
     * second section lists the custom section entities below the predefined attributes. Both
     * sections can then be dragged, and save or cancel commits or discards the drags.
     */
    protected void showSubsectionsForRowWithAttributes(final SchemaRow row) {
        final boolean showCustomSections = "sectionsOrder".equals(row.id);

        // Custom section entities are loaded for every row of this kind, not only for
        // sectionsOrder.
        entitiesCustomSections = cacheDB.getEntities(settings.getAccount(), getCustomSection().id, entityProfile.clientKey, true, false);
        // Listed in their saved order, which onCustomSectionsOrderChanged compares with the positions
        Arrays.sort(entitiesCustomSections);

        resetAttributesOrder(row);

        SubsectionsFragment fragmentSubsections = new SubsectionsFragment() {
            @Override
            public View getView(LayoutInflater inflater, int viewType) {
                View view = null;

                // The view kind for every row, custom section rows included, comes from the first
                // attribute, so all attributes of one row are expected to share a type.
                final SchemaAttribute attr = row.attrs[0];

                switch (attr.type) {
                    case BOOL: {
                        final ProfileListItemBoolView viewBool = (ProfileListItemBoolView)inflater.inflate(R.layout.profile_list_item_bool, null);
                        viewBool.setup(getFragmentManager(), attr.getLabel(getActivity()));
                        view = viewBool;
                        break;
                    }
                    case FLOAT: {
                        final ProfileListItemFloatView viewFloat = (ProfileListItemFloatView)inflater.inflate(R.layout.profile_list_item_float, null);
                        view = viewFloat;
                        break;
                    }
                    case INT: {
                        final ICVSectionRowView viewRow = (ICVSectionRowView)inflater.inflate(R.layout.section_row, null);
                        viewRow.showNextArrow(false);
                        viewRow.setBackgroundColor(getResources().getColor(R.color.list_item_bg));
                        viewRow.hideDivider(true);
                        view = viewRow;
                        break;
                    }
                }

                return view;
            }

            @Override
            public void setupView(View view, int section, int index, int viewType) {
                final SchemaAttribute attr;
                final Entity entity;
                // Rows of section 1 are custom sections: they borrow the first attribute and use
                // the entity at their position. Other rows use the attribute at index with either
                // the profile entity itself or the cached settings entity named by row.entity.
                if (showCustomSections && section == 1) {
                    attr = row.attrs[0];
                    entity = entitiesCustomSections[index];
                }
                else {
                    attr = row.attrs[index];

                    if ("profile".equals(row.entity)) {
                        entity = entityProfile;
                    }
                    else {
                        entity = cacheDB.getEntity(settings.getAccount(), row.entity, entityProfile.clientKey, true, false);
                    }
                }

                final Map<String, Object> itemSettings;
                if ("profile".equals(row.entity)) {
                    itemSettings = getSettingsItem(entity, row, attr);
                }
                else {
                    itemSettings = getSettingsItem(entity, row, attr);
                }

                switch (attr.type) {
                    case BOOL: {
                        final ProfileListItemBoolView viewBool = (ProfileListItemBoolView)view;
                        viewBool.setup(getFragmentManager(), attr.getLabel(getActivity()));

                        final boolean value;
                        // Booleans of the profile itself are read from and written to the Profile
                        // and sent with serviceProfile.modify. Other booleans go through their
                        // settings item's value and onSettingsChanged.
                        if ("profile".equals(row.entity)) {
                            value = profile.getBoolean(attr.name);
                        }
                        else {
                            final String valueString = itemSettings.get(Key.value.name()).toString();
                            value = Boolean.valueOf(valueString);
                        }

                        viewBool.initialize(attr.name, value);
                        viewBool.setOnValueChangedListener(new OnValueChanged<Boolean>() {
                            @Override
                            public void onValueChanged(Boolean changedValue) {
                                if ("profile".equals(row.entity)) {
                                    profile.setBoolean(attr.name, changedValue);
                                    serviceProfile.modify(entityProfile, row, attr.name);
                                }
                                else {
                                    final String value = String.valueOf(changedValue);
                                    // Passing the attribute makes onSettingsChanged update the
                                    // item whose name contains that attribute's name.
                                    onSettingsChanged(null, value, entity.clientKey, row, null, row.attrs[index]);
                                }
                            }

                            @Override
                            public void showError(String error) {
                                mCallbacks.showDialogError(error);
                            }
                        });
                        break;
                    }
                    case FLOAT: {
                        final ProfileListItemFloatView viewFloat = (ProfileListItemFloatView)view;
                        viewFloat.setup(getFragmentManager(), attr.getLabel(getActivity()));

                        // The editor gets the stored value as a Float together with the
                        // attribute's min and max.
                        final String value = itemSettings.get(Key.value.name()).toString();
                        final Float f = Float.valueOf(value);
                        viewFloat.initialize(attr.name, f, attr.getMin(), attr.getMax());
                        viewFloat.setOnValueChangedListener(new OnValueChanged<Float>() {
                            @Override
                            public void onValueChanged(Float changedValue) {
                                final String value = String.valueOf(changedValue);
                                onSettingsChanged(null, value, entity.clientKey, row, null, row.attrs[index]);
                            }

                            @Override
                            public void showError(String error) {
                                mCallbacks.showDialogError(error);
                            }
                        });
                        break;
                    }
                    case INT: {
                        final ICVSectionRowView viewRow = (ICVSectionRowView)view;
                        // Custom section rows show the entity's label in upper case, or an empty
                        // string for a null entity. INT rows have no value editor, only a label to
                        // drag.
                        if (showCustomSections && section == 1) {
                            viewRow.setSectionInfo(null, (entity == null ? "" : ((DataItem)entity.value).getString(Key.label.name())).toUpperCase());
                        }
                        else {
                            viewRow.setSectionInfo(null, attr.getLabel(getActivity()));
                        }

                        break;
                    }
                }
            }

            @Override
            public int getSectionsCount() {
                // A second section appears only for sectionsOrder, and only when at least one
                // custom section exists.
                return showCustomSections && entitiesCustomSections.length > 0 ? 2 : 1;
            }

            @Override
            public int getRowsCountForSection(int section) {
                return section == 0 ? (row.attrs == null ? 0 : row.attrs.length) : entitiesCustomSections.length;
            }

            @Override
            public String getTitleForSection(int section) {
                // Headers name the predefined and custom groups only when both sections are shown.
                return getSectionsCount() > 1 && showCustomSections ? (section == 0 ? getString(R.string.ui_predefSections) : getCustomSection().getLabelHeader(getActivity())) : null;
            }

            @Override
            public void onDrop(int section, int rowFrom, int rowTo) {
                // Custom sections and predefined attributes both shift, the dragged one going to rowTo.
                if (showCustomSections && section == 1) {
                    // shift entities in array
                    final Entity entityFrom = entitiesCustomSections[rowFrom];

                    if (rowFrom < rowTo) {
                        // Moving down shifts the entries between the two positions up by one, and
                        // moving up shifts them down; the saved entity then fills rowTo. For
                        // example, a, b, c, d moved from 1 to 3 becomes a, c, d, d and then a, c,
                        // d, b.
                        System.arraycopy(entitiesCustomSections, rowFrom + 1, entitiesCustomSections, rowFrom, rowTo - rowFrom);
                    }
                    else {
                        System.arraycopy(entitiesCustomSections, rowTo, entitiesCustomSections, rowTo + 1, rowFrom - rowTo);
                    }
                    entitiesCustomSections[rowTo] = entityFrom;
                }
                else {
                    // Attributes between the two positions take their neighbour's slot as
                    // ordering, the dragged one takes rowTo, and the sort rebuilds the array. For
                    // example, a move from 3 to 1 gives positions 1 and 2 orderings 2 and 3, and
                    // position 3 ordering 1. Attributes outside the range keep their ordering, so
                    // the result lines up when orderings match positions.
                    if (rowFrom < rowTo) {
                        for (int index = rowFrom + 1; index <= rowTo; index++) {
                            row.attrs[index].ordering = index - 1;
                        }
                    }
                    else {
                        for (int index = rowTo; index < rowFrom; index++) {
                            row.attrs[index].ordering = index + 1;
                        }
                    }

                    row.attrs[rowFrom].ordering = rowTo;

                    Arrays.sort(row.attrs);
                }
            }

            // Commits both kinds of drag. Each method sends nothing when no ordering changed.
            @Override
            public void save() {
                onSectionsOrderChanged(row);
                onCustomSectionsOrderChanged();
            }

            // Only attribute order is restored here. entitiesCustomSections is reloaded and sorted
            // the next time this pane opens.
            @Override
            public void cancel() {
                resetAttributesOrder(row);
            }

            // The next arrow is hidden exactly when rows can be dragged.
            @Override
            public boolean showNextArrow(int section, int index) {
                return !canReorder();
            }

            @Override
            public boolean canReorder() {
                boolean canReorder = false;

                // Dragging is allowed only when the row has attributes and the first one is INT,
                // the type that holds orderings.
                if (row.attrs != null && row.attrs.length > 0) {
                    if (SchemaAttribute.Type.INT == row.attrs[0].type) {
                        canReorder = true;
                    }
                }
                return canReorder;
            }
        };

        mCallbacks.onSettingsSubsectionSelected(fragmentSubsections, R.drawable.settings, row.getLabel(getActivity()), false);
        fragmentSubsections.reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Resets each attribute whose name starts with fontSize to the default from ProfileComplete.
     * The cast to int drops any fraction, so a default of 14.5 is stored as 14. The whole item,
     * not a single property, is then versioned, saved and sent.
     */
    private void restoreFontSizes(final SchemaRow row) {
        final Entity entity = cacheDB.getEntity(settings.getAccount(), row.entity, entityProfile.clientKey, true, false);
        final DataItem itemSettings = (DataItem)entity.value;
        final DataItem itemSettingsDefault = ProfileComplete.getDefaultFontOptions(getActivity());

        for (final SchemaAttribute attr : row.attrs) {
            final String key = attr.name;
            if (key.startsWith("fontSize")) {
                final int defaultSize = (int)itemSettingsDefault.getFloat(key);
                itemSettings.setFloat(key, defaultSize);
            }
        }

        itemSettings.upgradeEntityVersion();
        cacheDB.saveEntity(entity);

        serviceProfile.saveSettingsItem(entityProfile, row, itemSettings, null);
    }

    /**
     * Shared write path, synchronized on this fragment so that two changes do not interleave their
     * read, version bump and save. The entity is found by client key alone. The target map is the
     * subrow's settings item, else the attribute's, else the entity's whole value, and the value
     * is stored under key or, when key is null, under Key.value's name.
     */
    final synchronized void onSettingsChanged(final String key, final Object value, final String entityClientKey, final SchemaRow row, final SchemaRow subrow, final SchemaAttribute attr) {
        final Entity entity = cacheDB.getEntity(settings.getAccount(), null, entityClientKey, false, false);
        final Map<String, Object> itemSettings;
        if (subrow != null) {
            itemSettings = getSettingsItem(entity, row, subrow);
        }
        else if (attr != null) {
            itemSettings = getSettingsItem(entity, row, attr);
        }
        else {
            itemSettings = (Map)entity.value;
        }

        // A date format change, for example, passes a null key and a subrow. The matching item's
        // value entry is replaced, and property becomes that item's name.
        itemSettings.put(key == null ? Key.value.name() : key, value);
        entity.value.upgradeEntityVersion();
        cacheDB.saveEntity(entity);

        final String property;
        if (key == null) {
            property = (String)itemSettings.get(Key.name.name());
        }
        else {
            property = key;
        }

        // Only the changed property is sent, with the entity's new version and its parent's
        // version.
        final DataItem itemSettingsToSave = new DataItem();
        itemSettingsToSave.put(property, value);
        itemSettingsToSave.setEntityVersion(entity.value.getEntityVersion());
        itemSettingsToSave.setParentEntityVersion(entity.value.getParentEntityVersion());
        serviceProfile.saveSettingsItem(entityProfile, row, itemSettingsToSave, property);
    }

    /**
     * Writes the chosen font's name, path and postscript name into the cached item, but sends only
     * the path. itemSettings has to be entity's own value for the raised version to be the one
     * saved and sent.
     */
    private synchronized void onFontTypeChanged(final FontFile font, final Entity entity, final DataItem itemSettings, final SchemaRow row) {
        itemSettings.put(Key.currentFontName.name(), font.name);
        itemSettings.put(Key.currentFontPath.name(), font.path);
        itemSettings.put(Key.currentFontPostscriptName.name(), font.postscriptName);

        itemSettings.upgradeEntityVersion();
        cacheDB.saveEntity(entity);

        final DataItem itemSettingsToSave = new DataItem();
        itemSettingsToSave.put(Key.currentFontPath.name(), font.path);
        itemSettingsToSave.setEntityVersion(entity.value.getEntityVersion());
        itemSettingsToSave.setParentEntityVersion(entity.value.getParentEntityVersion());
        serviceProfile.saveSettingsItem(entityProfile, row, itemSettingsToSave, Key.currentFontPath.name());
    }

    private ICVTextView addLabelSubsection(final LayoutInflater inflater, final LinearLayout layoutContainer, ICVTextView.ICVTextSize size) {
        final ICVTextView label = new ICVTextView(getActivity());
        label.setTextSize(size);
        label.setTextColor(getResources().getColor(R.color.header));
        layoutContainer.addView(label);

        return label;
    }

    /**
     * Adds a divider of divider_height to the container, with the divider_margin_left inset only
     * when asked.
     */
    private View addViewDivider(final LayoutInflater inflater, final LinearLayout layoutContainer, final boolean showMarginLeft) {
        final View viewDivider = inflater.inflate(R.layout.divider, null);
        layoutContainer.addView(viewDivider);

        final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
        param.height = getResources().getDimensionPixelSize(R.dimen.divider_height);
        if (showMarginLeft) {
            param.leftMargin = getResources().getDimensionPixelOffset(R.dimen.divider_margin_left);
        }

        return viewDivider;
    }

    /**
     * Builds one tappable row and registers it in mapRowViews. READONLY rows are disabled with no
     * arrow and their alpha is set back to 1 so they stay fully opaque; the language row shows the
     * profile's flag and language name. Rows with id name, exportModel or fontType are stored in
     * their field and filled by their setup method, and other rows show their label.
     */
    private ICVSectionRowView addViewRow(final LayoutInflater inflater, final LinearLayout layoutContainer, final SchemaRow row, final boolean hideDivider) {
        final ICVSectionRowView viewRow = (ICVSectionRowView)inflater.inflate(R.layout.section_row, null);
        mapRowViews.put(row, viewRow);

        // With a null container the row is still registered in mapRowViews but not attached.
        if (layoutContainer != null) {
            layoutContainer.addView(viewRow);
        }

        viewRow.hideDivider(hideDivider);

        if (SchemaRow.Type.READONLY.is(row.type)) {
            viewRow.showNextArrow(false);

            if (Key.language.is(row.id)) {
                Bitmap icon = Languages.getFlagIcon(getActivity(), settings, profile.getLangCode());
                String label = Languages.getLanguageName(getActivity(), profile.getLangCode());
                viewRow.setSectionInfo(icon, label);
            }
            else {
                viewRow.setSectionInfo(0, row.getLabel(getActivity()));
            }

            viewRow.setEnabled(false);
            viewRow.setAlpha(1.0f);
        }
        else {
            viewRow.showNextArrow(true);

            if (Key.name.is(row.id)) {
                viewRowProfileName = viewRow;
                setupViewRowProfileName();
            }
            else if (Key.exportModel.is(row.id)) {
                viewRowModel = viewRow;
                setupViewRowModel();
            }
            else if (Key.fontType.is(row.id)) {
                viewRowFontName = viewRow;
                setupViewRowFont();
            }
            else {
                viewRow.setSectionInfo(0, row.getLabel(getActivity()));
            }
        }

        return viewRow;
    }

    /**
     * Reads the current font name from this profile's fontOption entity and gives the row that
     * name and the font file found under it. Nothing happens until addViewRow has met a fontType
     * row.
     */
    private void setupViewRowFont() {
        if (viewRowFontName != null) {
            Entity entitySettingsFontOption = cacheDB.getEntity(settings.getAccount(), "fontOption", entityProfile.clientKey, true, false);
            DataItem itemFontOption = (DataItem)entitySettingsFontOption.value;
            String fontName = itemFontOption.getString(Key.currentFontName.name());
            FontFile fontFile = settings.getFonts().getFont(fontName);
            viewRowFontName.setFontFile(fontFile);
            viewRowFontName.setSectionInfo(0, fontName);
        }
    }

    /**
     * Re-reads the profile entity from the cache and replaces entityProfile and profile, so later
     * edits and service calls use the fresh copy.
     */
    private void setupViewRowProfileName() {
        if (viewRowProfileName != null) {
            entityProfile = cacheDB.getEntity(settings.getAccount(), null, entityProfile.clientKey, false, false);
            profile = (Profile)entityProfile.value;
            viewRowProfileName.setSectionInfo(0, profile.getName());
        }
    }

    /**
     * The model export code is split on underscores. The first part is looked up as a model code,
     * in the free models first and then the settings models, and the second part as a color code.
     * For example, m_c with model M and color C shows "M C" in C's color; a color alone shows C, a
     * model alone shows M, and neither shows no label.
     */
    private void setupViewRowModel() {
        if (viewRowModel != null) {
            entityProfile = cacheDB.getEntity(settings.getAccount(), null, entityProfile.clientKey, false, false);
            profile = (Profile)entityProfile.value;
            // The label and text color are reset first, so a previous color does not remain when
            // no color is found.
            viewRowModel.setSectionInfo(0, null);
            viewRowModel.setTextColor(viewRowModel.getResources().getColor(R.color.text_normal));

            String name = profile.getModelExport();
            if (name != null) {
                String[] components = name.split("_");

                Model model = null;
                Colors.ThemeColor color = null;

                if (components.length > 0) {
                    for (Model m : Models.getFreeModels()) {
                        if (m.code.equals(components[0])) {
                            model = m;
                            break;
                        }
                    }

                    if (model == null) {
                        for (Model m : settings.getModels().models) {
                            if (m.code.equals(components[0])) {
                                model = m;
                                break;
                            }
                        }
                    }
                }

                if (components.length > 1) {
                    for (Colors.ThemeColor c : settings.getColors().colors) {
                        if (c.code.equals(components[1])) {
                            color = c;
                            break;
                        }
                    }
                }

                if (model != null) {
                    name = model.name;
                }
                else {
                    name = null;
                }

                if (color != null) {
                    if (name != null) {
                        name += " ";
                    }
                    else {
                        name = "";
                    }

                    name += color.name;
                    viewRowModel.setTextColor(color.getColor());
                }

                viewRowModel.setSectionInfo(0, name);
            }
        }
    }

    /**
     * Settings items live in a list stored under the entity name without its Option suffix plus
     * NvlDtoList; for example, fontOption gives fontNvlDtoList. Returns the first item whose name
     * contains the attribute name, ignoring case, or null when the list is absent or nothing
     * matches, so a longer item name can match a shorter attribute name.
     */
    public LinkedTreeMap<String, Object> getSettingsItem(final Entity entity, final SchemaRow row, final SchemaAttribute attr) {
        final DataItem itemOptions = (DataItem)entity.value;
        String key = row.entity;
        if (key.contains("Option")) {
            // When Option appears anywhere in the name, the last six characters are cut, which
            // removes the suffix for names that end with it.
            key = key.substring(0, key.length() - "Option".length());
        }
        Object itemList = itemOptions.get(key + "NvlDtoList");

        if (itemList != null) {
            for (final LinkedTreeMap<String, Object> itemSettings : (ArrayList<LinkedTreeMap<String, Object>>)itemList) {
                final String name = (String)itemSettings.get(Key.name.name());
                if (name != null && name.toLowerCase().contains(attr.name.toLowerCase())) {
                    return itemSettings;
                }
            }
        }

        return null;
    }

    /**
     * Same lookup by subrow name, but the last six characters are always cut, so row.entity must
     * end in Option; a name shorter than six characters makes substring throw.
     */
    public LinkedTreeMap<String, Object> getSettingsItem(final Entity entity, final SchemaRow row, final SchemaRow subrow) {
        final DataItem itemOptions = (DataItem)entity.value;
        String key = row.entity.substring(0, row.entity.length() - "Option".length());

        Object itemList = itemOptions.get(key + "NvlDtoList");
        if (itemList != null) {
            for (final LinkedTreeMap<String, Object> itemSettings : (ArrayList<LinkedTreeMap<String, Object>>)itemList) {
                final String name = (String)itemSettings.get(Key.name.name());
                if (name != null && name.toLowerCase().contains(subrow.name.toLowerCase())) {
                    return itemSettings;
                }
            }
        }

        return null;
    }

    @Override
    protected boolean needToShowDelete() {
        return false;
    }

    @Override
    protected boolean needToShowHelp() {
        return false;
    }

    /**
     * Downloaded profiles are written to the cache on a new thread so the UI thread is not
     * blocked, and the loader is hidden on the UI thread through the captured activity once all
     * are saved. super runs for every response; for downloads it runs right after the thread
     * starts.
     */
    @Override
    public void onResponseReceived(Response response) {
        if (response instanceof ResponseGetDownloadedProfiles) {
            final ResponseGetDownloadedProfiles responseProfiles = (ResponseGetDownloadedProfiles)response;
            // Kept now: the fragment may be detached before the profiles are saved.
            final ProfileFragmentCallbacks callbacks = mCallbacks;
            final Activity activity = getActivity();

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the worker thread a Looper for any code it calls that needs one.
                    Looper.prepare();

                    for (final ProfileComplete data : responseProfiles.data) {
                        cacheDB.saveCompleteProfile(settings.getAccount(), data);
                    }

                    if (callbacks != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.hideLoaderWithSuccess();
                            }
                        });
                    }
                }
            })).start();
        }
        else if (response instanceof ResponseExportWord) {
            if (mCallbacks != null) {
                mCallbacks.hideLoaderWithSuccess();
            }
        }

        super.onResponseReceived(response);
    }

    /**
     * Hides the loader for any failed response before the base class handles the error.
     */
    @Override
    public void onResponseError(Response response) {
        if (mCallbacks != null) {
            mCallbacks.showLoader(false);
        }

        super.onResponseError(response);
    }

    /**
     * Only for premium users. The dialog asks for a name and an optional language, then shows the
     * loader and asks serviceProfile to copy the current profile; the dialog's other callbacks do
     * nothing.
     */
    private void duplicateProfile() {
        if (mCallbacks.checkIsPremium()) {
            final CreateProfileDialog dialog = new CreateProfileDialog((ICVActivity)getActivity(), null, null, false, true, new CreateProfileDialog.OnProfileCreatedListener() {
                @Override
                public void onProfileCreated(String profileName, Language lang) {
                    mCallbacks.showLoader(true, 0, R.string.message_success_clone);

                    final ProfileToCreate profileToCreate = new ProfileToCreate();
                    profileToCreate.name = profileName;
                    // A null language leaves langCode unset on the request.
                    if (lang != null) {
                        profileToCreate.langCode = lang.code;
                    }
                    serviceProfile.duplicate(profile, profileToCreate);
                }

                @Override
                public void onCancelProfileCreation() {}

                @Override
                public void onProfileCreatedFromSN(SN sn, String name, Language lang) {}

                @Override
                public void onPurchaseExternalProfile(String profileName, String name, String surName, Language lang) {}
            });
            dialog.show();
        }
    }

    /**
     * Export runs in two steps. The receiver is registered before synchronize starts so the
     * end-of-sync broadcast is not missed, and the receiver then requests the export.
     */
    private void exportWord() {
        if (mCallbacks.checkIsPremium()) {
            mCallbacks.showLoader(true, 0, R.string.message_success_import_europass);

            IntentFilter f = new IntentFilter();
            f.addAction("com.alnolia.ACTION_SYNCHRONIZATION_ENDED");// the export starts once synchronization has ended
            getActivity().registerReceiver(receiverExportToWord, f);
            mCallbacks.getServiceOperationDispatcher().synchronize();
        }
    }

    /**
     * Unregisters itself on the first broadcast, so each exportWord call triggers one export. The
     * ResponseExportWord reply then hides the loader.
     */
    BroadcastReceiver receiverExportToWord = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(receiverExportToWord);

            serviceProfile.exportWord(entityProfile);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    /**
     * Refreshes the three summary rows, as onResume does.
     */
    @Override
    public void reloadList() {
        setupViewRowProfileName();
        setupViewRowFont();
        setupViewRowModel();
    }

    /**
     * Clears every row highlight; the entity argument is not used.
     */
    @Override
    public void select(Entity entity) {
        for (ICVSectionRowView view : mapRowViews.values()) {
            view.setSelected(false);
        }
    }

    @Override
    public void deselect() {}
}
