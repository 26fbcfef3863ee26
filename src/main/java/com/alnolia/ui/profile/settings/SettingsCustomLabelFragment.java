/*
 * Edits the label of one settings entry. It loads the cached entity named by the
 * "profile_entity_client_key" argument, shows its text in a single string row, and writes changes
 * both to the local cache and to the profile service. Saving a typed value stores it as a custom
 * label. The restore button passes null instead, which clears the custom flag and asks the service
 * to delete the entry. resetUI redraws the row and the restore button from the item after create,
 * save, cancel and restore.
 */
package com.alnolia.ui.profile.settings;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.Languages;
import com.alnolia.model.descriptor.schema.SchemaItem;
import com.alnolia.ui.profile.ProfileDetailsFragment;
import com.alnolia.ui.profile.list.ProfileListItemStringView;
import com.alnolia.ui.profile.list.ProfileListItemView;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVTextView;

import java.util.Locale;

public class SettingsCustomLabelFragment extends ProfileDetailsFragment {
    private Entity entity;
    private DataItem item;
    private boolean isCustom;

    private ProfileListItemStringView viewCustomLabel;

    private ICVButton buttonRestore;

    public SettingsCustomLabelFragment(boolean twoPane) {
        super(twoPane);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String entityClientKey = getArguments().getString("profile_entity_client_key");
        // The entity is looked up by client key under the current account; its custom flag decides
        // whether resetUI shows the stored value or a language default.
        entity = cacheDB.getEntity(settings.getAccount(), null, entityClientKey, false, false);
        item = (DataItem) entity.value;
        isCustom = item.getBoolean(DataItem.Key.custom.name());
        // Copies the parent entity's version onto the item; the inherited cacheDB, settings and
        // entityParent are read only after super.onCreate has run.
        item.setParentEntityVersion(entityParent.value.getEntityVersion());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = super.onCreateView(inflater, container, savedInstanceState);

        // Hide QR Code button
        viewRoot.findViewById(R.id.layout_qrcode).setVisibility(View.GONE);

        // The fields container stays hidden while the label row and restore button are inserted,
        // and is shown again once both are in place.
        layoutContainerFields = (LinearLayout) viewRoot.findViewById(R.id.layout_container_attrs);
        layoutContainerFields.setVisibility(View.GONE);
        layoutContainerFields.setBackgroundColor(0);

        int index = 1;
        viewCustomLabel = (ProfileListItemStringView) inflater.inflate(R.layout.profile_list_item_string, null);
        viewCustomLabel.setup(getFragmentManager(), SchemaItem.getLabel(getActivity(), schemaRow.name));
        viewCustomLabel.setMandatory(false);
        viewCustomLabel.setOnValueChangedListener(new ProfileListItemView.OnValueChanged<String>() {
            @Override
            public void onValueChanged(String changedValue) {
                SettingsCustomLabelFragment.this.onValueChanged();
            }

            @Override
            public void showError(String error) {
                mCallbacks.showDialogError(error);
            }
        });
        layoutContainerFields.addView(viewCustomLabel, index++);
        fields.add(viewCustomLabel.getField());

        buttonRestore = new ICVButton(getActivity());
        buttonRestore.setText(getString(R.string.ui_restore));
        buttonRestore.setBackgroundResource(R.drawable.selector_button_green);
        buttonRestore.setTextColor(Color.WHITE);
        buttonRestore.setTextSize(ICVTextView.ICVTextSize.BIG);
        layoutContainerFields.addView(buttonRestore, 3);
        // The cast holds because addView without parameters gives the button
        // LinearLayout.LayoutParams, so the margin can only be set after the button is added.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonRestore.getLayoutParams();
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.list_item_gap);

        buttonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopEditing();
                // Passing null makes onCustomLabelChanged drop the custom flag and delete the
                // service entry, so a custom label turns back into the default text and the
                // restore button is hidden.
                onCustomLabelChanged(null);
            }
        });

        layoutContainerFields.setVisibility(View.VISIBLE);

        resetUI();

        stopEditing();

        return viewRoot;
    }

    /**
     * Fills the row from the item. A custom item shows its stored value. Otherwise, when the
     * profile's language is supported, the row shows the string resource whose name equals
     * schemaRow.name, looked up through a Resources built for that language code. Any exception,
     * an unsupported language or a missing resource leaves the row empty. The restore button is
     * visible only for custom labels.
     */
    protected void resetUI() {
        // TODO: Have only one Resources object, no reconstruct it every time when you need get Strings!!!

        if (isCustom) {
            viewCustomLabel.initialize(schemaRow.name, item.getString(DataItem.Key.value.name()));
        } else if (Languages.isSupported(settings, profile.getLangCode())) {
            try {
                android.content.res.Configuration config = getResources().getConfiguration();
                Locale deviceLocale = config.locale;

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                config.locale = new Locale(profile.getLangCode());
                Resources resources = new Resources(getActivity().getAssets(), metrics, config);
                int resId = resources.getIdentifier(schemaRow.name, "string", getActivity().getPackageName());
                // getIdentifier returns 0 when no such string resource exists, which yields a null
                // label.
                String localizedLabel = (resId == 0) ? null : getActivity().getString(resId);

                // Rebuilding with the device locale restores the shared assets configuration
                config.locale = deviceLocale;
                new Resources(getActivity().getAssets(), metrics, config);

                viewCustomLabel.initialize(schemaRow.name, localizedLabel);
            } catch (Exception ex) {
                viewCustomLabel.initialize(schemaRow.name, null);
            }
        } else {
            viewCustomLabel.initialize(schemaRow.name, null);
        }

        buttonRestore.setVisibility(isCustom ? View.VISIBLE : View.GONE);
    }

    public void onValueChanged() {
        startEditing();
    }

    @Override
    public boolean needToBeSaved() {
        return viewCustomLabel.needToBeSaved();
    }

    @Override
    protected void save() {
        super.save();

        String value = viewCustomLabel.getValue();

        // Saves the typed text as the custom label; if the row returned null, onCustomLabelChanged
        // would treat it like restore and delete the entry.
        onCustomLabelChanged(value);
    }

    @Override
    protected void cancelChanges() {
        super.cancelChanges();

        resetUI();
    }

    /**
     * Versioning depends on the state before the change: an item that was not custom restarts at
     * version 0, and a custom one is upgraded. That version is then copied onto the service
     * request. The request carries only the code, plus the value when custom, and is sent as a
     * save when a label is set or as a delete when it is cleared. After that the UI, the editing
     * state and the callbacks are refreshed.
     */
    private void onCustomLabelChanged(String value) {
        if (!isCustom) {
            item.setEntityVersion(0L);
        } else {
            item.upgradeEntityVersion();
        }

        isCustom = (value != null);
        item.put(DataItem.Key.value.name(), value);
        item.put(DataItem.Key.custom.name(), isCustom);

        cacheDB.saveEntity(entity);

        String code = item.getString(DataItem.Key.code.name());
        DataItem itemSettingsToSave = new DataItem();
        itemSettingsToSave.setString(DataItem.Key.code.name(), code);
        if (isCustom) {
            itemSettingsToSave.setString(DataItem.Key.value.name(), value);
        }

        itemSettingsToSave.setEntityVersion(entity.value.getEntityVersion());
        if (isCustom) {
            serviceProfile.saveSettingsItem(entityProfile, schemaRowParent, itemSettingsToSave, null);
        } else {
            serviceProfile.deleteSettingsItem(entityProfile, schemaRowParent, itemSettingsToSave, null);
        }

        resetUI();
        stopEditing();
        mCallbacks.onItemSaved(entity);
        mCallbacks.reloadEditingOptions(true);
    }

    @Override
    protected boolean needToShowDelete() {
        return false;
    }

    @Override
    protected boolean needToShowHelp() {
        return false;
    }

    @Override
    protected void startEditing() {
        // reloadEditingOptions fires only when editing actually starts, not on repeated calls
        // while already editing.
        boolean reload = false;
        if (!isEditing) {
            reload = true;
        }

        super.startEditing();

        if (reload) {
            mCallbacks.reloadEditingOptions(true);
        }
    }

    @Override
    protected void stopEditing() {
        // Likewise, options reload only when leaving an active editing state.
        boolean reload = false;
        if (isEditing) {
            reload = true;
        }

        super.stopEditing();

        if (reload) {
            mCallbacks.reloadEditingOptions(true);
        }
    }
}
