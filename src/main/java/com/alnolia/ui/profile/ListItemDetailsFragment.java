/*
 * Shows one profile data item as a column of typed field views built from the schema attributes,
 * lets the user edit it, and writes the result back through the profile service. onCreate loads,
 * reuses or creates the cached entity and its DataItem. onCreateView inflates one view per
 * attribute, registers it in mapViews under the attribute name, and calls resetUI to copy item
 * values into the views. Most field listeners go through onValueChanged, which enters editing mode
 * and recomputes the date range and QR image. save and saveData validate, copy view values into
 * item through prepareDataToSave, and choose a service call by the row's kind; the view fields are
 * valid only between onCreateView and onDestroyView.
 */
package com.alnolia.ui.profile;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.zxing.BarcodeFormat;
import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.model.DataItem;
import com.alnolia.model.ICVDate;
import com.alnolia.model.account.Account;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRelation;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.ui.profile.list.Position;
import com.alnolia.ui.profile.list.ProfileListItemBoolView;
import com.alnolia.ui.profile.list.ProfileListItemDateTypeView;
import com.alnolia.ui.profile.list.ProfileListItemDateView;
import com.alnolia.ui.profile.list.ProfileListItemGenderView;
import com.alnolia.ui.profile.list.ProfileListItemPositionView;
import com.alnolia.ui.profile.list.ProfileListItemSelectionView;
import com.alnolia.ui.profile.list.ProfileListItemStringView;
import com.alnolia.ui.profile.list.ProfileListItemTextView;
import com.alnolia.ui.profile.list.ProfileListItemView;
import com.alnolia.ui.profile.list.ProfileListItemView.OnValueChanged;
import com.alnolia.utilities.Constants;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Territories;
import com.alnolia.utilities.Utility;
import com.jwetherell.quick_response_code.qrcode.QRCodeEncoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Besides mapViews, the class keeps direct fields for the views that cross-field logic needs: the
 * date range, the date type, the map, the hide toggle and the language-level selectors.
 */
public class ListItemDetailsFragment extends ProfileDetailsFragment {

    /**
     * entity is the cached record being edited, and item is its value cast to DataItem.
     * isCreatingNew treats a null entity.clientKey as an unsaved item, so entity must be set
     * before any call to it.
     */
    protected Entity entity;
    protected DataItem item;

    /**
     * Set in onCreateView; resetQRCode checks it for null because resetUI also runs from onCreate,
     * before any view exists.
     */
    private ImageView imageQRCode;

    /**
     * The first startDate, endDate, DATE_TYPE and GENDER attributes each get a view stored here. A
     * later attribute of the same kind finds the field already set and is skipped, so these fields
     * must be null again before the next onCreateView.
     */
    private ProfileListItemDateView viewDateStart;
    private ProfileListItemDateView viewDateEnd;
    private ProfileListItemDateTypeView viewDateType;
    private ProfileListItemGenderView viewGender;
    private ProfileListItemBoolView viewHide;
    /**
     * A single map view stands for both the latitude and longitude attributes; it is not placed in
     * mapViews.
     */
    private ProfileListItemPositionView viewMap;
    /**
     * All language-level selectors, so the mother-tongue toggle can enable, disable and reset them
     * together.
     */
    private List<ProfileListItemSelectionView> viewsLanguageLevel = new LinkedList<>();

    /**
     * Keyed by attribute name, plus the enabled or hide key of the toggle. The reset and get
     * helpers cast the looked-up view to the class they expect, so a key must map to a view of the
     * type its attribute implies.
     */
    protected Map<String, ProfileListItemView<?>> mapViews = new HashMap<String, ProfileListItemView<?>>();

    /**
     * Both flags are computed in onCreateView and decide which map layout is inflated.
     */
    private boolean isGoogleServicesAvailable;
    private boolean isAmazonMapsAvailable;

    public ListItemDetailsFragment(boolean isTwoPane) {
        super(isTwoPane);
    }

    /**
     * True for list rows and grouped position or education rows; these get an extra hide or enable
     * toggle after the attribute views.
     */
    protected boolean showViewHide() {
        return SchemaRow.Type.LIST.is(schemaRow.type) || SchemaRow.Type.GROUPED_POSITION.is(schemaRow.type) ||
                SchemaRow.Type.GROUPED_EDUCATION.is(schemaRow.type);
    }

    @Override
    public boolean isCreatingNew() {
        return entity.clientKey == null;
    }

    /**
     * The QR panel appears only for the row whose id matches the qrCode name; resetQRCode encodes
     * that row's first attribute.
     */
    private boolean showQRCode() {
        return SchemaRow.Name.qrCode.is(schemaRow.id);
    }

    /**
     * Guards the view-building loop and the QR lookup. resetUI, checkMandatoryViews and
     * prepareDataToSave iterate schemaAttrs directly, so they need it to be non-null.
     */
    protected boolean hasAttrs() {
        return schemaRow != null && schemaAttrs != null && schemaAttrs.length > 0;
    }

    /**
     * Chooses one of three loading paths: an entity set before this call is re-read from the cache
     * by its client key; with no client key in the arguments, an existing single entity is reused
     * or a new one is created; otherwise the entity named by the argument key is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account account = settings.getAccount();

        if (entity != null) {
            // Re-reading replaces the held entity with the cached copy, so item reflects what the
            // cache stores now.
            entity = cacheDB.getEntity(account, null, entity.clientKey, false, false);
            item = (DataItem) entity.value;
        } else {
            // A null key means the screen was opened to add an item rather than to show one.
            String entityClientKey = getArguments().getString("profile_entity_client_key");

            if (entityClientKey == null) {

                String type = schemaRow.id;

                // Child rows and rows of kind DIRECT_DETAIL, ONE or FIXED hold at most one entity
                // of this type under the parent, so an existing one is reused instead of adding a
                // second.
                if (schemaRowParent != null || SchemaRow.Type.DIRECT_DETAIL.is(schemaRow.type) ||
                        SchemaRow.Type.ONE.is(schemaRow.type) || SchemaRow.Type.FIXED.is(schemaRow.type)) {
                    entity = cacheDB.getEntity(account, type, entityParent.clientKey, true, false);
                }

                if (entity == null) {

                    if (isFromCustomSection) {
                        // Custom-section rows are stored under a prefixed, lower-cased type: a row
                        // id of "Skill" becomes "customskill". delete applies the same rule, so
                        // the two must stay in step.
                        type = "custom" + type.toLowerCase();
                    }

                    // Sibling entities are counted only to place the new item after them: with
                    // three existing siblings, setOrder receives 3.
                    Entity[] existingEntities = cacheDB.getEntities(
                            settings.getAccount(),
                            type,
                            entityParent.clientKey,
                            true,
                            false);

                    DataItem value = new DataItem();

                    // The new item starts with entityVersion -1 before createCompleteProfileEntity
                    // stores it under the parent.
                    value.setLong(DataItem.Key.entityVersion.name(), -1L);
                    value.setOrder(existingEntities.length);

                    entity = cacheDB.createCompleteProfileEntity(
                            settings.getAccount(),
                            value,
                            entityParent,
                            type);
                }
            } else {
                // load existing entity
                entity = cacheDB.getEntity(account, null, entityClientKey, false, false);
            }
            item = (DataItem) entity.value;
            // Records the parent's version at load time; this runs only on the two paths that load
            // through the arguments, not when an entity was already set.
            item.setParentEntityVersion(entityParent.value.getEntityVersion());
        }

        // resetUI runs here before any view exists, so only the parts without views have an
        // effect. It iterates schemaAttrs without a null check, so that array must already be set.
        resetUI();
    }

    /**
     * Latitude and longitude STRING attributes get no field views of their own; onCreateView maps
     * them to the one map view, and the other attribute loops skip them.
     */
    private boolean isLatLngAttribute(SchemaAttribute attr) {

        return attr.type == SchemaAttribute.Type.STRING &&
                (attr.name.equals(DataItem.Key.latitude.name()) ||
                        attr.name.equals(DataItem.Key.longitude.name()));
    }

    /**
     * Attributes matched here get a level selector and join viewsLanguageLevel instead of becoming
     * plain text fields.
     */
    private boolean isLanguageLevelAttribute(SchemaAttribute attr) {

        return attr.type == SchemaAttribute.Type.STRING &&
                (attr.name.equals(DataItem.Key.writing.name()) ||
                        attr.name.equals(DataItem.Key.understandingListening.name())) ||
                attr.name.equals(DataItem.Key.understandingReading.name()) ||
                attr.name.equals(DataItem.Key.speakingInteraction.name()) ||
                attr.name.equals(DataItem.Key.speakingProduction.name());
    }

    /**
     * When this toggle changes, the listener in onCreateView resets every language-level selector
     * through resetViewsLanguageLevel.
     */
    private boolean isMotherLanguageSelector(SchemaAttribute attr) {
        return attr.type == SchemaAttribute.Type.BOOL && DataItem.Key.motherTongue.is(attr.name);
    }

    /**
     * A country code gets a selector filled from the account's territories instead of free text.
     */
    private boolean isCountryCode(SchemaAttribute attr) {
        return attr.type == SchemaAttribute.Type.STRING && attr.name.equals(DataItem.Key.countryCode.name());
    }

    @Override
    protected int getLayout() {
        return R.layout.profile_details_list_item;
    }

    /**
     * Builds the field column in a fixed order: the map at position 0, each field view followed by
     * a divider, the hide toggle last, and finally the trailing divider removed. It then fills the
     * views from item and, for a new item, enters editing mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View viewRoot = super.onCreateView(inflater, container, savedInstanceState);

        // Checked on every view creation, so the chosen map layout follows the device's current
        // Play services state.
        isGoogleServicesAvailable =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;

        isAmazonMapsAvailable = false;

        // The alternative map class is looked up by name only to learn whether it is present; any
        // exception leaves isAmazonMapsAvailable false.
        try {
            Class.forName("com.amazon.geo.maps.MapView");
            isAmazonMapsAvailable = true;
        } catch (Exception e) {
        }

        imageQRCode = (ImageView) viewRoot.findViewById(R.id.image_qrcode);
        viewRoot.findViewById(R.id.layout_qrcode)
                .setVisibility(showQRCode() ? View.VISIBLE : View.GONE);

        LinearLayout layoutContainer =
                (LinearLayout) viewRoot.findViewById(R.id.layout_container_attrs);

        // The container stays hidden unless at least one view is added below.
        layoutContainer.setVisibility(View.GONE);

        // Hands the container to the base class through its layoutContainerFields field.
        layoutContainerFields = layoutContainer;

        // the map view, if any, goes to position 0
        int index = 1;
        // Counts the map, field and toggle views placed; a count of zero keeps the container
        // hidden.
        int added = 0;

        if (hasAttrs()) {

            for (SchemaAttribute attr : schemaAttrs) {
                // Attributes without a type or name are ignored here and in every other attribute
                // loop of this class.
                if (attr.type == null || attr.name == null) {
                    continue;
                }

                if (isLatLngAttribute(attr)) {
                    // The first of latitude or longitude creates the map; the second finds viewMap
                    // set and is only skipped. Layout choice: the alternative map when its class
                    // loaded and the build targets it, else the Google map when Play services are
                    // available, else a placeholder layout.
                    if (viewMap == null) {
                        if (isAmazonMapsAvailable &&
                                Constants.BUILD_FOR_AMAZON) {
                            viewMap = (ProfileListItemPositionView) inflater.inflate(
                                    R.layout.profile_list_item_map_amazon, null);

                        } else if (isGoogleServicesAvailable) {
                            viewMap = (ProfileListItemPositionView) inflater.inflate(
                                    R.layout.profile_list_item_map_google, null);
                        } else {
                            viewMap = (ProfileListItemPositionView) inflater.inflate(
                                    R.layout.profile_list_item_map_unavailable, null);
                        }

                        // The map view needs the fragment lifecycle forwarded to it; onResume,
                        // onLowMemory, onDestroy and onDestroyView pass on the later calls.
                        viewMap.onCreate(savedInstanceState);

                        viewMap.setup(getActivity().getFragmentManager(), attr.getLabel(getActivity()));
                        layoutContainer.addView(viewMap, 0);

                        View layoutContainer2 = viewRoot.findViewById(R.id.layout_container_2);
                        // Clears the top, left and right padding of the second container and keeps
                        // its bottom padding.
                        layoutContainer2.setPadding(0, 0, 0, layoutContainer2.getPaddingBottom());

                        viewMap.setOnValueChangedListener(new OnValueChanged<Position>() {

                            @Override
                            public void showError(String errorMessage) {
                                mCallbacks.showDialogError(errorMessage);
                            }

                            @Override
                            public void onValueChanged(Position changedValue) {
                                // Only an unsaved item turns a map move into address fields. For
                                // an existing item the listener does nothing, so a map move does
                                // not start editing, though needToBeSaved still asks viewMap.
                                if (isCreatingNew()) {
                                    onMapLocationChanged(changedValue);
                                }
                            }
                        });

                        // Inserting the map at position 0 shifts every later child by one, so the
                        // insertion index advances with it.
                        index++;
                        added++;
                    }
                    continue;
                }

                ProfileListItemView<?> view = null;
                String label;

                // Set to false when a duplicate date, date-type or gender attribute is skipped, or
                // when the type has no view; view stays null in those cases too, so nothing is
                // mapped or added.
                boolean isAdded = true;

                switch (attr.type) {

                    case STRING:

                        // Level attributes become selectors over DataItem.LANGUAGE_LEVELS with six
                        // localized labels, and each one is also collected in viewsLanguageLevel.
                        if (isLanguageLevelAttribute(attr)) {

                            String[] labels = {
                                    getString(R.string.section_cvBase_language_level_A1),
                                    getString(R.string.section_cvBase_language_level_A2),
                                    getString(R.string.section_cvBase_language_level_B1),
                                    getString(R.string.section_cvBase_language_level_B2),
                                    getString(R.string.section_cvBase_language_level_C1),
                                    getString(R.string.section_cvBase_language_level_C2)};


                            ProfileListItemSelectionView viewSelection =
                                    (ProfileListItemSelectionView) inflater.inflate(
                                            R.layout.profile_list_item_selection, null);

                            viewSelection.setItems(DataItem.LANGUAGE_LEVELS, labels);

                            viewSelection.setOnValueChangedListener(new OnValueChanged<String>() {

                                @Override
                                public void showError(String errorMessage) {
                                    mCallbacks.showDialogError(errorMessage);
                                }

                                @Override
                                public void onValueChanged(String changedValue) {
                                    ListItemDetailsFragment.this.onValueChanged();
                                }
                            });

                            view = viewSelection;

                            viewsLanguageLevel.add(viewSelection);

                        } else if (isCountryCode(attr)) {

                            // The selector's values are the territory keys, shown with the
                            // territory labels.
                            Territories territories = settings.getTerritories();

                            ProfileListItemSelectionView viewSelection =
                                    (ProfileListItemSelectionView) inflater.inflate(
                                            R.layout.profile_list_item_selection, null);

                            viewSelection.setItems(territories.getKeys(), territories.getLabels());

                            viewSelection.setOnValueChangedListener(new OnValueChanged<String>() {

                                @Override
                                public void showError(String errorMessage) {
                                    mCallbacks.showDialogError(errorMessage);
                                }

                                @Override
                                public void onValueChanged(String changedValue) {
                                    ListItemDetailsFragment.this.onValueChanged();
                                }
                            });

                            view = viewSelection;
                        } else {

                            ProfileListItemStringView viewString =
                                    (ProfileListItemStringView) inflater.inflate(
                                            R.layout.profile_list_item_string, null);

                            // Extra string validation is switched on only for the name attribute
                            // of the profile entity; TEXT fields use the same rule below.
                            viewString.validateString = DataItem.Key.profile.is(schemaRow.entity) &&
                                    DataItem.Key.name.is(attr.name);
                            // The schema length caps how many characters the field accepts.
                            viewString.setMaxLength(attr.length);

                            viewString.setOnValueChangedListener(new OnValueChanged<String>() {

                                @Override
                                public void showError(String errorMessage) {
                                    mCallbacks.showDialogError(errorMessage);
                                }

                                @Override
                                public void onValueChanged(String changedValue) {
                                    ListItemDetailsFragment.this.onValueChanged();
                                }
                            });

                            view = viewString;
                        }
                        break;

                    case BOOL:

                        ProfileListItemBoolView viewBool = (ProfileListItemBoolView) inflater.inflate(
                                R.layout.profile_list_item_bool, null);

                        viewBool.setOnValueChangedListener(new OnValueChanged<Boolean>() {

                            @Override
                            public void showError(String errorMessage) {
                                mCallbacks.showDialogError(errorMessage);
                            }

                            @Override
                            public void onValueChanged(Boolean changedValue) {
                                ListItemDetailsFragment.this.onValueChanged();

                                // Marking the mother tongue calls resetViewsLanguageLevel(false),
                                // which disables the selectors, sets them to the last level and
                                // shows an info dialog. Clearing it calls
                                // resetViewsLanguageLevel(true), which re-enables them and sets
                                // them to the first level.
                                if (isMotherLanguageSelector(attr)) {
                                    resetViewsLanguageLevel(!changedValue);
                                }
                            }
                        });
                        view = viewBool;
                        break;

                    case DATE:

                        // A second startDate or endDate attribute leaves the switch with no view,
                        // so the first view stays the one used by resetViewDates.
                        if (DataItem.Key.startDate.is(attr.name) && viewDateStart != null) {
                            isAdded = false;
                            break;
                        }
                        if (DataItem.Key.endDate.is(attr.name) && viewDateEnd != null) {
                            isAdded = false;
                            break;
                        }

                        ProfileListItemDateView viewDate = (ProfileListItemDateView) inflater.inflate(
                                R.layout.profile_list_item_date, null);

                        viewDate.setOnValueChangedListener(new OnValueChanged<ICVDate>() {

                            @Override
                            public void showError(String errorMessage) {
                                mCallbacks.showDialogError(errorMessage);
                            }

                            @Override
                            public void onValueChanged(ICVDate changedValue) {
                                ListItemDetailsFragment.this.onValueChanged();
                            }
                        });

                        // Opening the date view for editing puts the fragment into editing mode
                        // even before a value changes.
                        viewDate.setOnEditingListener(new ProfileListItemDateView.OnEditingListener() {

                            @Override
                            public void onEditingListener() {
                                ListItemDetailsFragment.this.startEditing();
                            }
                        });

                        // The first start and end views are kept so resetViewDates can clamp one
                        // against the other.
                        if (DataItem.Key.startDate.is(attr.name)) {
                            viewDateStart = viewDate;
                        }

                        if (DataItem.Key.endDate.is(attr.name)) {
                            viewDateEnd = viewDate;
                        }

                        view = viewDate;
                        break;

                    case TEXT:

                        ProfileListItemTextView viewText = (ProfileListItemTextView) inflater.inflate(
                                R.layout.profile_list_item_text, null);

                        viewText.validateString = DataItem.Key.profile.is(schemaRow.entity) &&
                                DataItem.Key.name.is(attr.name);

                        viewText.setOnValueChangedListener(new OnValueChanged<String>() {

                            @Override
                            public void showError(String errorMessage) {
                                mCallbacks.showDialogError(errorMessage);
                            }

                            @Override
                            public void onValueChanged(String changedValue) {
                                ListItemDetailsFragment.this.onValueChanged();
                            }
                        });

                        view = viewText;
                        break;

                    case DATE_TYPE:

                        // Only one date-type view is made; resetViewDates reads it to decide how
                        // the end date behaves.
                        if (viewDateType != null) {
                            isAdded = false;
                            break;
                        }

                        viewDateType = (ProfileListItemDateTypeView) inflater.inflate(
                                R.layout.profile_list_item_date_type, null);

                        viewDateType.setOnValueChangedListener(
                                new OnValueChanged<SchemaAttribute.DateType>() {

                                    @Override
                                    public void showError(String errorMessage) {
                                        mCallbacks.showDialogError(errorMessage);
                                    }

                                    @Override
                                    public void onValueChanged(SchemaAttribute.DateType changedValue) {
                                        ListItemDetailsFragment.this.onValueChanged();
                                    }
                                });

                        view = viewDateType;
                        break;

                    case GENDER:

                        if (viewGender != null) {
                            isAdded = false;
                            break;
                        }

                        viewGender = (ProfileListItemGenderView) inflater.inflate(
                                R.layout.profile_list_item_gender, null);

                        viewGender.setOnValueChangedListener(
                                new OnValueChanged<SchemaAttribute.Gender>() {

                                    @Override
                                    public void showError(String errorMessage) {
                                        mCallbacks.showDialogError(errorMessage);
                                    }

                                    @Override
                                    public void onValueChanged(SchemaAttribute.Gender changedValue) {
                                        ListItemDetailsFragment.this.onValueChanged();
                                    }
                                });

                        view = viewGender;
                        break;

                    // Types not handled above get no view and are not counted.
                    default:

                        isAdded = false;
                        break;
                }

                if (view != null) {
                    // A TEXT field in a ONE row is labelled with the attribute's placeholder, or
                    // with the row's label when that is empty; every other field uses the
                    // attribute label.
                    if (attr.type == SchemaAttribute.Type.TEXT && SchemaRow.Type.ONE.is(schemaRow.type)) {
                        label = attr.getLabelPlaceholder(getActivity());
                        if (label == null || label.length() == 0) {
                            label = schemaRow.getLabel(getActivity());
                        }
                    } else {
                        label = attr.getLabel(getActivity());
                    }
                    view.setup(getFragmentManager(), label);
                    // Fields are mandatory only on top-level rows; a child row never marks a field
                    // as required.
                    view.setMandatory(schemaRowParent == null && attr.mandatory);
                    // A later attribute of the same name replaces the earlier entry here, while
                    // both views stay in the layout.
                    mapViews.put(attr.name, view);
                }

                if (isAdded) {

                    // add view

                    if (view instanceof ProfileListItemStringView) {
                        // The inner input field of each string view is added to the inherited
                        // fields list.
                        ProfileListItemStringView stringView = (ProfileListItemStringView) view;
                        fields.add(stringView.getField());
                    }

                    // Each field takes two slots, the view and its divider, which is why index
                    // advances by two per field.
                    layoutContainer.addView(view, index++);

                    // add divider

                    addViewDivider(inflater, layoutContainer, index++);

                    added++;
                }
            }

            // The toggle comes after all attribute views and is keyed by enabled or hide, not by
            // an attribute name.
            if (showViewHide()) {

                viewHide = (ProfileListItemBoolView) inflater.inflate(
                        R.layout.profile_list_item_bool,
                        null);

                viewHide.setOnValueChangedListener(new OnValueChanged<Boolean>() {

                    @Override
                    public void showError(String errorMessage) {
                        mCallbacks.showDialogError(errorMessage);
                    }

                    @Override
                    public void onValueChanged(Boolean changedValue) {
                        // When the change is refused, resetViewHide sets the toggle back from
                        // item, which still holds the stored value because prepareDataToSave has
                        // not run.
                        if (!onHideValueChanged(changedValue)) {
                            resetViewHide();
                        }
                    }
                });

                String label;

                String key;

                // Letter rows show an enable toggle stored under enabled; other rows show a hide
                // toggle stored under hide. resetViewHide and prepareDataToSave repeat this choice
                // and must match it.
                if (SchemaRow.Name.letter.is(schemaRow.id)) {
                    label = getString(R.string.ui_enable);
                    key = DataItem.Key.enabled.name();
                } else {
                    label = getString(R.string.attribute_hide);
                    key = DataItem.Key.hide.name();
                }

                viewHide.setup(getFragmentManager(), label);
                viewHide.setMandatory(false);

                mapViews.put(key, viewHide);

                layoutContainer.addView(viewHide, index++);

                // add divider

                addViewDivider(inflater, layoutContainer, index++);

                added++;
            }

            // Removes the child just before index, which is the divider after the last field or
            // toggle. With two fields, they sit at 1 and 3, their dividers at 2 and 4, index ends
            // at 5, and position 4 is removed.
            if (added > 0) {
                layoutContainer.removeViewAt(index - 1);
                layoutContainer.setVisibility(View.VISIBLE);
            }
        }

        // The views now exist, so this resetUI call fills them from item, unlike the call in
        // onCreate.
        resetUI();

        // A new item opens in editing mode, so its save and cancel options are offered at once.
        if (isCreatingNew()) {
            startEditing();
        }

        return viewRoot;
    }

    /**
     * Returns whether the toggle change is accepted. For a letter row, turning it on is refused
     * with an error when any stored entity of the same type under the parent already has enabled
     * set. Every other change is accepted and reported through onValueChanged.
     */
    private boolean onHideValueChanged(boolean changedValue) {

        if (SchemaRow.Name.letter.is(schemaRow.id) && changedValue) {

            // only one letter can be enabled

            Entity[] entities = cacheDB.getEntities(
                    settings.getAccount(),
                    entity.type,
                    entityParent.clientKey,
                    true,
                    false);

            // The loop variable shadows the entity field; only the cached siblings are read here.
            for (Entity entity : entities) {
                DataItem value = (DataItem) entity.value;
                boolean enabled = value.getBoolean(DataItem.Key.enabled.name());
                if (enabled) {
                    mCallbacks.showDialogError(getString(R.string.message_alert_oneLetter));
                    return false;
                }
            }
        }

        onValueChanged();

        return true;
    }

    /**
     * The divider is inflated without a parent, so addView gives it default LinearLayout params.
     * That is why the cast after addView succeeds and why height and left margin are set
     * afterwards.
     */
    private View addViewDivider(LayoutInflater inflater, LinearLayout layoutContainer, int i) {
        View viewDivider = inflater.inflate(R.layout.divider_2, null);
        layoutContainer.addView(viewDivider, i);

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewDivider.getLayoutParams();
        param.height = getResources().getDimensionPixelSize(R.dimen.divider_height);
        param.leftMargin = getResources().getDimensionPixelOffset(R.dimen.divider_margin_left);

        return viewDivider;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Relations open only for a saved item and when callbacks are attached; for a new item this
     * does nothing.
     */
    @Override
    public void showRelationDetails(SchemaRelation rel) {

        SchemaRow relRow = settings.getSchema().getRowForRelation(rel);

        if (mCallbacks != null && !isCreatingNew()) {
            mCallbacks.onRelationSelected(schemaSection, schemaRow, relRow, entity);
        }
    }

    @Override
    protected DataItem getItem() {
        return item;
    }

    /**
     * Builds the geocoder query from address, city, zip code and country code, as typed in their
     * fields when typed is true, else as stored in item. Null parts are skipped, and the rest are
     * joined with single spaces. For example, "Main St 1", no city, "1000" and "BE" give "Main St
     * 1 1000 BE". The result is empty when all parts are null, or item is null and typed is false.
     */
    protected String getAddressInfo(boolean typed) {

        String value = "";
        String key;
        String fieldValue;

        // ----------  address

        key = DataItem.Key.address.name();
        // With typed true the text comes from the field views, so an attribute without a string
        // view gives null and is left out.
        fieldValue = typed ? getStringValue(key) : item == null ? null : item.getString(key);

        if (fieldValue != null) {
            value += fieldValue;
        }

        // ----------  city

        key = DataItem.Key.city.name();
        fieldValue = typed ? getStringValue(key) : item == null ? null : item.getString(key);

        if (fieldValue != null) {
            if (!value.isEmpty()) {
                value += " ";
            }
            value += fieldValue;
        }

        // ----------  zipCode

        key = DataItem.Key.zipCode.name();
        fieldValue = typed ? getStringValue(key) : item == null ? null : item.getString(key);

        if (fieldValue != null) {
            if (!value.isEmpty()) {
                value += " ";
            }
            value += fieldValue;
        }

        // ----------  countryCode

        key = DataItem.Key.countryCode.name();
        fieldValue = typed ? getStringValue(key) : item == null ? null : item.getString(key);

        if (fieldValue != null) {
            if (!value.isEmpty()) {
                value += " ";
            }
            value += fieldValue;
        }

        return value;
    }

    /**
     * Geocodes the address text and moves the map to the first result with both coordinates. No
     * result leaves the map as it was, and an IOException is only logged. Geocoder calls are
     * synchronous, so the caller waits for the lookup.
     */
    private void updateCoordinates(boolean typed) {

        if (viewMap != null) {

            try {
                Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
                List<Address> addresses = coder.getFromLocationName(getAddressInfo(typed), 1);

                if (addresses != null && addresses.size() > 0) {
                    Address location = addresses.get(0);
                    if (location.hasLatitude() && location.hasLongitude()) {
                        Position position = new Position(location.getLatitude(), location.getLongitude());
                        viewMap.forceReset(position);
                    }
                }
            } catch (IOException e) {
                ICVLog.E("Error retrieving location.", e);
            }
        }
    }

    /**
     * Reverse-geocodes a map position for a new item and copies the first result into item. No
     * result or an IOException changes nothing.
     */
    private void onMapLocationChanged(Position changedValue) {

        try {
            Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses = coder.getFromLocation(changedValue.latitude, changedValue.longitude, 1);

            if (addresses != null && addresses.size() > 0) {
                Address location = addresses.get(0);

                ICVLog.D("Found location: " + location.toString());

                // The address lands only in item, so resetUI must run afterwards to show it in the
                // fields.
                resetUIForAddress(location);

                onValueChanged();
                resetUI();

                // Rebuilds the options menu so it reflects the editing state just entered.
                getActivity().invalidateOptionsMenu();
            }
        } catch (IOException e) {
            ICVLog.E("Error retrieving location.", e);
        }
    }

    /**
     * Writes the street line, postal code, city, country code and position of an Address into
     * item. The street line is the thoroughfare plus ", " and the feature name, e.g. "Main St" and
     * "12" give "Main St, 12", or the feature name alone when there is no thoroughfare.
     */
    protected void resetUIForAddress(Address changedValue) {
        String address;

        if (changedValue.getThoroughfare() != null) {
            address = changedValue.getThoroughfare();

            if (changedValue.getFeatureName() != null) {
                address += ", " + changedValue.getFeatureName();
            }
        } else {
            address = changedValue.getFeatureName();
        }

        item.setString(
                DataItem.Key.address.name(),
                address);

        item.setString(
                DataItem.Key.zipCode.name(),
                changedValue.getPostalCode());

        item.setString(
                DataItem.Key.city.name(),
                changedValue.getLocality());

        item.setString(
                DataItem.Key.countryCode.name(),
                changedValue.getCountryCode());

        // The stored position is replaced only when the address carries both coordinates.
        if (changedValue.hasLatitude() && changedValue.hasLongitude()) {
            Position position = new Position(
                    changedValue.getLatitude(),
                    changedValue.getLongitude());

            item.setLatLng(position);
        }
    }

    /**
     * Copies item into every existing view, using null or false when item is null, then refreshes
     * the hide toggle, QR image, date range and relation buttons. Views not yet created are
     * skipped through the null checks in the reset helpers.
     */
    protected void resetUI() {

        // ---------- map

        if (viewMap != null) {
            Position mapPosition = item == null ? null : item.getLatLng();
            resetMapView(mapPosition);

            // With no stored position, the map is placed by geocoding the stored address instead.
            if (mapPosition == null) {
                updateCoordinates(false);
            }
        }

        // ---------- remaining items

        for (SchemaAttribute attr : schemaAttrs) {
            if (attr.type == null || attr.name == null) {
                continue;
            }

            if (isLatLngAttribute(attr)) {
                continue;
            }

            String key = attr.name;

            // Only these five types are read; attributes of other types keep whatever their views
            // show.
            switch (attr.type) {

                case STRING:
                case TEXT:

                    String valueString = item == null ? null : item.getString(key);
                    resetStringView(key, valueString);
                    break;

                case BOOL:

                    boolean valueBool = item == null ? false : item.getBoolean(key);
                    resetBoolView(key, valueBool);
                    break;

                case DATE:

                    ICVDate valueDate = item == null ? null : item.getDate(key);
                    resetDateView(key, valueDate);
                    break;

                case DATE_TYPE:

                    SchemaAttribute.DateType valueDateType =
                            item == null ? null : item.getDateType(key);

                    resetDateTypeView(key, valueDateType);
                    break;

                case GENDER:

                    SchemaAttribute.Gender valueGender =
                            item == null ? null : item.getGender(key);

                    resetGenderView(key, valueGender);
                    break;
            }

        }

        // The hide toggle is not in schemaAttrs, so it is reset separately.
        resetViewHide();

        resetQRCode();

        // resetViewDates runs after the date views were filled above, because it reads their
        // current values.
        resetViewDates();

        refreshButtonRelations();

    }

    /**
     * Restores the toggle from item under the same enabled or hide key that onCreateView
     * registered.
     */
    private void resetViewHide() {

        if (viewHide != null) {

            String key;

            if (SchemaRow.Name.letter.is(schemaRow.id)) {
                key = DataItem.Key.enabled.name();
            } else {
                key = DataItem.Key.hide.name();
            }

            boolean valueBool = item == null ? false : item.getBoolean(key);
            resetBoolView(key, valueBool);
        }
    }

    /**
     * Keeps the date range consistent, and acts only when the start, end and date-type views all
     * exist. The end field is editable only for BOTH, and each date view is told the other's
     * bound.
     */
    private void resetViewDates() {
        if (viewDateStart != null && viewDateEnd != null && viewDateType != null) {

            ICVDate dateStart = null;
            ICVDate dateEnd = null;

            SchemaAttribute.DateType dateType = viewDateType.getValue();

            boolean enabled = dateType == SchemaAttribute.DateType.BOTH;

            dateStart = viewDateStart.getValue();

            dateEnd = viewDateEnd.getValue();

            // For BOTH, a missing end date or one earlier than the start is replaced by a copy of
            // the start date.
            if (enabled) {
                if (dateEnd == null || dateStart.after(dateEnd)) {
                    dateEnd = (ICVDate) dateStart.clone();
                }
            } else if (dateType == SchemaAttribute.DateType.ONGOING) {
                // For ONGOING, the end becomes a new ICVDate, and a missing or later start is
                // moved to match it.
                dateEnd = new ICVDate();
                if (dateStart == null || dateStart.after(dateEnd)) {
                    dateStart = (ICVDate) dateEnd.clone();
                }
            } else {
                // Every other date type clears the end date.
                dateEnd = null;
            }

            viewDateEnd.setEnabled(enabled);
            viewDateStart.setDateEnd(dateEnd);
            viewDateEnd.setDateStart(dateStart);

            // Only the end view is refilled; the adjusted start reaches the views through
            // setDateStart and updateDates.
            resetDateView(DataItem.Key.endDate.name(), dateEnd);

            viewDateType.updateDates(dateStart, dateEnd);
        }
    }

    /**
     * Encodes the first attribute's string value as a QR bitmap. A null value clears the image,
     * and any exception, including a null item, also clears it.
     */
    private void resetQRCode() {

        if (showQRCode() && imageQRCode != null) {

            try {
                String code = hasAttrs() ? item.getString(schemaAttrs[0].name) : null;

                Bitmap bitmap = null;

                if (code != null) {
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                            code,
                            null,
                            "TEXT_TYPE",
                            BarcodeFormat.QR_CODE.toString(),
                            200);

                    bitmap = qrCodeEncoder.encodeAsBitmap();
                }

                imageQRCode.setImageBitmap(bitmap);
            } catch (Exception e) {
                imageQRCode.setImageBitmap(null);
            }
        }
    }

    /**
     * Returns true here; subclasses may override it.
     */
    protected boolean needToRetrieveData() {
        return true;
    }

    /**
     * The reset helpers look a view up by name, cast it, and give it the key and value; a name
     * with no view is ignored.
     */
    protected void resetStringView(String name, String value) {
        ProfileListItemStringView stringView = (ProfileListItemStringView) mapViews.get(name);
        if (stringView != null) {
            stringView.initialize(name, value);
        }
    }


    /**
     * The map view is initialized with a null name, since it is not registered under any key.
     */
    protected void resetMapView(Position value) {
        if (viewMap != null) {
            viewMap.initialize(null, value);
        }
    }

    private void resetDateTypeView(String name, SchemaAttribute.DateType value) {
        ProfileListItemDateTypeView dateView = (ProfileListItemDateTypeView) mapViews.get(name);
        if (dateView != null) {
            dateView.initialize(name, value);
        }
    }

    private void resetDateView(String name, ICVDate value) {
        ProfileListItemDateView dateView = (ProfileListItemDateView) mapViews.get(name);
        if (dateView != null) {
            dateView.initialize(name, value);
        }
    }

    private void resetGenderView(String name, SchemaAttribute.Gender value) {
        ProfileListItemGenderView genderView = (ProfileListItemGenderView) mapViews.get(name);
        if (genderView != null) {
            genderView.initialize(name, value);
        }
    }

    /**
     * The getters return null, or false for booleans, when no view exists for the name, so
     * prepareDataToSave writes those defaults into item.
     */
    protected String getStringValue(String name) {
        ProfileListItemStringView stringView = (ProfileListItemStringView) mapViews.get(name);
        return stringView != null ? stringView.getValue() : null;
    }

    protected ICVDate getDateValue(String name) {
        ProfileListItemDateView dateView = (ProfileListItemDateView) mapViews.get(name);
        return dateView != null ? dateView.getValue() : null;
    }

    protected SchemaAttribute.DateType getDateTypeValue(String name) {
        ProfileListItemDateTypeView dateView = (ProfileListItemDateTypeView) mapViews.get(name);
        return dateView != null ? dateView.getValue() : null;
    }

    protected SchemaAttribute.Gender getGenderValue(String name) {
        ProfileListItemGenderView genderView = (ProfileListItemGenderView) mapViews.get(name);
        return genderView != null ? genderView.getValue() : null;
    }

    /**
     * Enabling sets every selector to the first level; disabling sets them to the last level and
     * shows a dialog that can only be closed with OK.
     */
    private void resetViewsLanguageLevel(boolean value) {
        String defaultValue = DataItem.LANGUAGE_LEVELS[
                value ? 0 : DataItem.LANGUAGE_LEVELS.length - 1];

        for (ProfileListItemSelectionView viewSelection : viewsLanguageLevel) {
            viewSelection.setEnabled(value);
            // Each selector is reset under its own name, so the mapViews lookup finds that same
            // view.
            resetStringView(viewSelection.getName(), defaultValue);
        }

        // show dialog

        if (!value) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);

            builder.setMessage(R.string.message_info_motherLanguage)
                    .setTitle(R.string.app_name);

            builder.setPositiveButton(android.R.string.ok, null);

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    protected void resetBoolView(String name, boolean value) {
        ProfileListItemBoolView boolView = (ProfileListItemBoolView) mapViews.get(name);
        if (boolView != null) {
            boolView.initialize(name, value);
        }
    }

    protected boolean getBoolValue(String name) {
        ProfileListItemBoolView boolView = (ProfileListItemBoolView) mapViews.get(name);
        return boolView != null ? boolView.getValue(): false;
    }

    protected Position getMapValue() {
        return viewMap != null ? viewMap.getValue() : null;
    }

    /**
     * A new item always needs saving. An existing one needs saving when any mapped view, including
     * the hide toggle, or the map reports a change.
     */
    @Override
    public boolean needToBeSaved() {

        if (!isCreatingNew()) {
            for (String key : mapViews.keySet()) {
                ProfileListItemView<?> view = mapViews.get(key);
                if (view.needToBeSaved()) {
                    return true;
                }
            }

            if (viewMap != null && viewMap.needToBeSaved()) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Shared by most field listeners: it enters editing mode, then recomputes the date range and
     * QR image because both depend on other field values.
     */
    public void onValueChanged() {
        startEditing();
        resetViewDates();
        resetQRCode();
    }

    @Override
    protected void cancelChanges() {

        // Views are restored from item before the base class cancels, and this discards any
        // unsaved typing.
        resetUI();

        super.cancelChanges();

        // Cancelling a new item leaves the screen: a top-level item reports itself deleted, and a
        // child relation navigates back.
        if (isCreatingNew()) {
            if (schemaRowParent == null) {
                mCallbacks.onItemDeleted();
            } else {
                mCallbacks.back();
            }
        }
    }

    /**
     * Stops at the first view whose checkForMandatory returns true, shows a generic data error and
     * returns false.
     */
    protected boolean checkMandatoryViews() {

        for (SchemaAttribute attr : schemaAttrs) {
            if (attr.type == null || attr.name == null) {
                continue;
            }

            if (isLatLngAttribute(attr)) {
                continue;
            }

            String key = attr.name;

            ProfileListItemView<?> view = mapViews.get(key);

            if (view != null && view.checkForMandatory()) {
                mCallbacks.showDialogError(getString(R.string.message_error_data));
                return false;
            }
        }

        return true;
    }

    /**
     * Applies only when an email view exists; a value that is not a String is passed to
     * Utility.isValidEmail as null.
     */
    private boolean checkEmail() {

        String key = DataItem.Key.email.name();
        ProfileListItemView<?> view = mapViews.get(key);

        if (view != null) {

            String email = null;
            Object value = view.getValue();
            if (value instanceof String) {
                email = (String) value;
            }

            if (!Utility.isValidEmail(email)) {
                mCallbacks.showDialogError(getString(R.string.message_error_account_invalidEmail));
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the view values into item by attribute type. The map position is written whenever the
     * map exists, even when it is null.
     */
    protected void prepareDataToSave() {

        if (viewMap != null) {
            Position value = getMapValue();
            item.setLatLng(value);
        }

        for (SchemaAttribute attr : schemaAttrs) {
            if (attr.type == null || attr.name == null) {
                continue;
            }

            if (isLatLngAttribute(attr)) {
                continue;
            }

            String key = attr.name;

            switch (attr.type) {

                case STRING:
                case TEXT:

                    String valueString = getStringValue(key);
                    item.setString(key, valueString);
                    break;

                case BOOL:

                    boolean valueBool = getBoolValue(key);
                    item.setBoolean(key, valueBool);
                    break;

                case DATE:

                    ICVDate valueDate = getDateValue(key);
                    item.setDate(key, valueDate);
                    break;

                case DATE_TYPE:

                    SchemaAttribute.DateType valueDateType = getDateTypeValue(key);
                    item.setDateType(key, valueDateType);
                    break;

                case GENDER:

                    SchemaAttribute.Gender valueGender = getGenderValue(key);
                    item.setGender(key, valueGender);
                    break;
            }

            // The toggle value is stored under the same enabled or hide key that onCreateView and
            // resetViewHide use.
            if (viewHide != null) {

                if (SchemaRow.Name.letter.is(schemaRow.id)) {
                    key = DataItem.Key.enabled.name();
                } else {
                    key = DataItem.Key.hide.name();
                }

                boolean valueBool = getBoolValue(key);
                item.setBoolean(key, valueBool);
            }
        }
    }

    /**
     * A child relation is deleted and the screen goes back. A list item is deleted and its
     * remaining siblings are saved again. Top-level rows that are not lists fall through with no
     * action.
     */
    @Override
    protected void delete() {

        if (schemaRowParent != null) {

            super.delete();

            serviceProfile.deleteRelation(
                    entityProfile,
                    schemaRowParent,
                    entityParent,
                    schemaRow,
                    entity);

            mCallbacks.back();

            return;
        }

        if (schemaRow.isList()) {

            super.delete();

            String type = schemaRow.id;

            if (isFromCustomSection) {
                type = "custom" + type.toLowerCase();
            }

            Entity[] entities = cacheDB.getEntities(
                    settings.getAccount(),
                    type,
                    entityParent.clientKey,
                    true,
                    false);

            // For an unsaved item entity.clientKey is null, so equals never matches and every
            // sibling is kept.
            List<Entity> entitiesToVerify = new LinkedList<>();

            for (Entity entityToVerify : entities) {
                if (!entityToVerify.clientKey.equals(entity.clientKey)) {
                    entitiesToVerify.add(entityToVerify);
                }
            }

            // Grouped position and education rows save their siblings under the parent entity;
            // other lists pass null for it.
            if (SchemaRow.Type.GROUPED_POSITION.is(schemaRow.type) ||
                    SchemaRow.Type.GROUPED_EDUCATION.is(schemaRow.type)) {
                serviceProfile.saveListItems(
                        entityProfile,
                        entityParent,
                        schemaRow,
                        entity,
                        entitiesToVerify);
            } else {
                serviceProfile.saveListItems(
                        entityProfile,
                        null,
                        schemaRow,
                        entity,
                        entitiesToVerify);
            }

            mCallbacks.onItemDeleted();
        }
    }

    @Override
    protected void save() {
        super.save();

        // Geocoding the typed address first means any position forceReset puts on the map is there
        // when prepareDataToSave reads it.
        if (viewMap != null) {
            updateCoordinates(true);
        }

        saveData();
    }

    /**
     * On a failed mandatory or email check this returns early and the fragment stays in editing
     * mode. Otherwise it fills item, saves through the service call matching the row, refreshes
     * the UI and reports the result.
     */
    protected void saveData() {

        if (!checkMandatoryViews() || !checkEmail()) {
            return;
        }

        prepareDataToSave();

        // Captured before any service call, since isCreatingNew depends on entity.clientKey.
        boolean isNew = isCreatingNew();

        if (schemaRowParent == null) {

            // Top-level rows split three ways: fixed rows save against the first attribute, ONE
            // rows save a single item, and the rest save as list items. Rows with a parent row
            // save as a relation.
            if (schemaRow.isFixed()) {
                serviceProfile.saveFixedListItem(
                        entityProfile,
                        schemaRow,
                        schemaAttrs[0],
                        entity);
            } else if (schemaRow.isOne()) {
                serviceProfile.saveItem(
                        entityProfile,
                        schemaRow,
                        entity,
                        isFromCustomSection);
            } else {
                serviceProfile.saveListItem(
                        entityProfile,
                        entityParent,
                        schemaRow,
                        entity,
                        isNew,
                        isFromCustomSection);
            }
        } else {
            serviceProfile.saveRelation(entityProfile, schemaRowParent, entityParent, schemaRow, entity);
        }

        // resetUI refills the views from the saved item before editing mode is left.
        resetUI();
        stopEditing();

        // A saved entity marked deleted is reported as deleted; otherwise the saved entity, or the
        // parent for a relation, is passed on.
        if (entity.isDeleted) {
            mCallbacks.onItemDeleted();
        } else {
            mCallbacks.onItemSaved(schemaRowParent == null ? entity : entityParent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forwards the fragment lifecycle to the map view, as its onCreate was forwarded in
        // onCreateView.
        if (viewMap != null) {
            viewMap.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (viewMap != null) {
            viewMap.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (viewMap != null) {
            viewMap.onLowMemory();
        }
    }

    @Override
    protected void startEditing() {

        // The callback fires only on the switch from viewing to editing, not on every field
        // change.
        boolean reloadUI = isEditing == false;

        super.startEditing();

        if (reloadUI) {
            mCallbacks.reloadEditingOptions(true);
        }
    }

    @Override
    protected void stopEditing() {

        // Likewise, the callback fires only when the fragment was actually in editing mode.
        boolean reloadUI = isEditing == true;

        super.stopEditing();

        if (reloadUI) {
            mCallbacks.reloadEditingOptions(true);
        }
    }

    /**
     * Drops every reference to the old views so that the next onCreateView builds a fresh set.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mapViews.clear();

        // These must be null before the next build, or the duplicate checks in onCreateView would
        // skip creating the date, date-type and gender views.
        viewDateEnd = null;
        viewDateStart = null;
        viewDateType = null;
        viewGender = null;
        viewHide = null;
        // The map goes with its view: onDestroy, which runs later, no longer reaches it.
        if (viewMap != null) {
            viewMap.onDestroy();
        }
        viewMap = null;
        viewHide = null;
        // Cleared so the mother-tongue toggle does not reach selectors from a destroyed view.
        viewsLanguageLevel.clear();
    }
}
