/*
 * Lists the entities of a schema row that belong to a parent entity. They are read from a cache,
 * sorted, and shown in the first section; the second section holds a single "add" button. Tapping
 * a row selects it and reports it to the host activity through ListCallbacks, and in two-pane mode
 * the first item is selected automatically. Edit mode turns on drag reordering of the in-memory
 * list. Swipe-left deletion asks for confirmation and then saves at once. save hands the current
 * order and the removed item to serviceProfile, reloads from the cache and ends editing;
 * cancelChanges reloads without saving. Editing controls appear in a bar inside the layout in
 * two-pane mode and in the options menu otherwise.
 */
package com.alnolia.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.managers.PhotoManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;
import com.alnolia.utilities.ICVLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListDetailsFragment extends ProfileDetailsFragment implements MasterFragmentList
{
    private ICVRecyclerView listView;

    /**
     * The highlight matches this by clientKey, while the tap guard compares it by reference.
     */
    private Entity entitySelected;
    private View buttonEdit, buttonSave, buttonCancel, buttonAdd;

    // item removed by swipe, passed to the next save
    private Entity itemToRemove;

    private ListCallbacks mCallbacksList;
    /**
     * Holds the displayed order, which save passes on. Each reload clears it and re-sorts it, and
     * drag-and-drop changes it in place.
     */
    private List<Entity> items = new LinkedList<Entity>();

    public interface ListCallbacks
    {
        void onListItemSelected(SchemaSection schemaSection, SchemaRow schemaRow, Entity entity, Entity entityParent,
            boolean isFromCustomSection);
    }

    public ListDetailsFragment(boolean twoPane)
    {
        super(twoPane);
    }

    @Override
    public boolean hasOptionsMenu()
    {
        // Single-pane mode uses the options menu; two-pane mode uses the buttons in the layout's
        // edit bar instead.
        return (!twoPane);
    }

    @Override
    protected int getLayout()
    {
        return (R.layout.profile_details_list);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The parent inflates the layout returned by getLayout.
        RelativeLayout viewRoot = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        viewRoot.setOnTouchListener(null);
        viewRoot.setOnClickListener(null);

        listView = new ICVRecyclerView(getActivity())
        {

            @Override
            public int getRowViewTypeCount()
            {
                return 2;
            }

            @Override
            public int getRowViewType(int section, int row)
            {
                // The view type follows the section: section 0 holds item rows (type 0) and
                // section 1 holds the add button (type 1).
                return (section == 0) ? 0 : 1;
            }

            @Override
            public View getView(LayoutInflater inflater, int viewType)
            {
                View view = null;
                if (viewType == 0)
                {
                    view = inflater.inflate(R.layout.profile_list_item, null);
                }
                else
                {
                    ICVButton button = new ICVButton(getActivity());

                    view = button;

                    // Builds the button text from the ui_add string followed by the singular
                    // label. For example, if ui_add is "Add" and the label is "Phone", the text is
                    // "Add Phone".
                    String label = schemaRow.getLabelSingle(getContext());
                    // In a custom section the singular label comes from the parent entity's
                    // DataItem, not from the schema row.
                    if (isFromCustomSection)
                    {
                        DataItem item = (DataItem) entityParent.value;
                        label = item.getString(DataItem.Key.labelSingle.name());
                    }

                    label = getResources().getString(R.string.ui_add) + " " + label;

                    button.setText(label);
                    button.setBackgroundResource(R.drawable.selector_button_green);
                    button.setTextColor(Color.WHITE);
                    button.setTextSize(ICVTextView.ICVTextSize.BIG);
                    button.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            add();
                        }
                    });
                }

                return (view);
            }

            @Override
            public void setupView(View view, int section, int row, int viewType)
            {
                if (section == 0)
                {
                    ListItemView viewItem = (ListItemView) view;
                    final Entity entity = items.get(row);

                    DataItem item = (DataItem) entity.value;

                    viewItem.setup(item.getTitle(schemaRow), item.getSubtitle(schemaRow));

                    String key;

                    // For letter rows the enabled flag is read and then inverted, so enabled=false
                    // shows the hidden marker. All other rows use the hide flag as it is.
                    if (SchemaRow.Name.letter.is(schemaRow.id))
                    {
                        key = DataItem.Key.enabled.name();
                    }
                    else
                    {
                        key = DataItem.Key.hide.name();
                    }

                    boolean hidden = item.getBoolean(key);

                    if (SchemaRow.Name.letter.is(schemaRow.id))
                    {
                        hidden = !hidden;
                    }

                    viewItem.setHidden(hidden);

                    // If no photo is found, the bitmap is null and setImageLogo hides the logo
                    // view.
                    Bitmap imageLogo = PhotoManager.getPhoto(settings, cacheDB, entity, "photo");
                    viewItem.setImageLogo(imageLogo);

                    viewItem.findViewById(R.id.front).setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Taps are ignored while editing, and also when the tapped entity is
                            // the one already selected, so the same detail is not reopened.
                            if (!isEditing && entitySelected != entity)
                            {
                                openDetails(row);
                            }
                        }
                    });

                    // No highlight is shown while reordering. Matching by clientKey keeps the
                    // highlight after a reload has replaced the entity objects.
                    if (!isReordering() && entitySelected != null && entity.clientKey.equals(entitySelected.clientKey))
                    {
                        viewItem.setSelected(true);
                    }
                    else
                    {
                        viewItem.setSelected(false);
                    }
                }
                else
                {
                    // The add button is disabled while rows are being reordered.
                    view.setEnabled(!isReordering());
                }
            }

            @Override
            public int getSectionsCount()
            {
                return 2;
            }

            @Override
            public int getRowsCountForSection(int section)
            {
                // Section 1 always has exactly one row, the add button.
                return (section == 0) ? items.size() : 1;
            }

            @Override
            public boolean canSwipe(int section, int row)
            {
                return (section == 0);
            }

            @Override
            public boolean canBeReordered(int section, int row)
            {
                return (section == 0);
            }

            @Override
            public void onDrop(int section, int rowFrom, int rowTo)
            {
                // Removes the item and inserts it at the new index. For example, [A,B,C] dropped
                // from 0 to 2 becomes [B,C] and then [B,C,A]. The change lives only in memory
                // until save.
                Entity item = items.remove(rowFrom);
                items.add(rowTo, item);
            }

            @Override
            public void onDismissedBySwipeLeft(int section, final int row, final SwipeableRecyclerViewTouchListener swipeTouchListener)
            {
                // The dialog cannot be dismissed without a choice; "no" puts the swiped row back.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setMessage(R.string.message_alert_delete).setTitle(R.string.app_name);
                builder.setNegativeButton(R.string.message_alert_delete_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        swipeTouchListener.resetSwipe();
                    }
                });
                builder.setPositiveButton(R.string.message_alert_delete_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The entity is taken out of items before save, so saveListItems receives
                        // both the remaining items and the removed one.
                        itemToRemove = items.remove(row);

                        // save ends editing, which clears this flag again.
                        OperationsDispatcherService.isEditingProfile = true;

                        // save first, then remove the row from the list
                        save();

                        listView.remove(section, row);
                        swipeTouchListener.resetSwipe();
                        mCallbacks.onItemDeleted();

                        // In two-pane mode this opens the first remaining item, or clears the
                        // detail pane when the list is now empty.
                        selectFirst();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener)
            {
            }

            public boolean showHeaderAsMessage(int section)
            {
                // When the list is empty, the header of section 0 shows the ui_list_empty message.
                return ((section == 0) && (items.size() == 0));
            }

            public String getTitleForSection(int section)
            {
                return (section == 0 && items.size() == 0) ? "" + getString(R.string.ui_list_empty) : null;
            }

            @Override
            public boolean hideParentView(int section, int row, int viewType)
            {
                return (false);
            }
        };

        // Reordering actually starts only once startEditingList calls setIsReordering(true).
        listView.setCanReorder(true);

        LinearLayout layoutContainer = (LinearLayout) viewRoot.findViewById(R.id.layout_container);
        layoutContainer.addView(listView);

        buttonEdit = viewRoot.findViewById(R.id.button_edit);
        buttonEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startEditingList();
            }
        });

        buttonSave = viewRoot.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });

        buttonCancel = viewRoot.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelChanges();
            }
        });

        buttonAdd = viewRoot.findViewById(R.id.button_add);
        // This add button in the bar stays hidden; adding goes through the button row in the list.
        buttonAdd.setVisibility(View.GONE);
        buttonAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                add();
            }
        });

        if (!twoPane)
        {
            viewRoot.findViewById(R.id.layout_bar_edit).setVisibility(View.GONE);
        }

        return viewRoot;
    }

    public void notifyDataSetChanged()
    {
        if (listView != null)
        {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * An index outside items leaves entitySelected null, so the host receives a null entity. add
     * relies on this by passing items.size().
     */
    private void openDetails(int position)
    {
        entitySelected = null;

        if (items != null && (position >= 0 && position < items.size()))
        {
            entitySelected = items.get(position);
        }

        notifyDataSetChanged();

        mCallbacksList.onListItemSelected(schemaSection, schemaRow, entitySelected, entityParent, isFromCustomSection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onAttach has already set mCallbacksList, so selectFirst can call back to the host.
        reloadEntities();

        selectFirst();
    }

    private void selectFirst()
    {
        // Only two-pane mode auto-selects. With no items and a previous selection, the selection
        // is cleared and the host pops the detail pane.
        if (twoPane)
        {
            if (items.size() > 0)
            {
                openDetails(0);
            }
            else if (entitySelected != null)
            {
                entitySelected = null;
                mCallbacks.popDetail();
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mCallbacksList = (ListCallbacks) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacksList = null;
    }

    private void reloadEntities()
    {
        items.clear();

        // A custom section queries the type "custom" plus the lowercased row id; for example, id
        // "Phone" becomes "customphone". Both branches otherwise make the same query.
        String type = schemaRow.id;
        Entity[] entities;

        if (isFromCustomSection)
        {
            type = "custom" + type.toLowerCase();
            entities = cacheDB.getEntities(settings.getAccount(), type, entityParent.clientKey, true, false);
        }
        else
        {
            entities = cacheDB.getEntities(settings.getAccount(), type, entityParent.clientKey, true, false);
        }

        for (Entity entity : entities)
        {
            ICVLog.D("Reloading entity " + entity.clientKey + " -> id = " + entity.value.getId());
            items.add(entity);
        }

        // Sorts using the natural ordering of Entity, so the order stored in the cache decides
        // what is shown.
        Collections.sort(items);

        // Updates the edit-bar buttons or the options menu to match isEditing.
        invalidateOptionsMenu();

        notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume replaces the list with the cached entities and their stored
        // order.
        reloadEntities();
    }

    @Override
    protected void add()
    {
        // Up to two items may be added freely; from the third on, checkIsPremium must return true.
        // For example, with size 2 the check 2 < 2 fails, so premium is required.
        int freeLimit = 2;

        if (items.size() < freeLimit || mCallbacks.checkIsPremium())
        {
            // items.size() is one past the last index, so the host receives a null entity for the
            // new item.
            openDetails(items.size());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // In two-pane mode the bar buttons are toggled instead of inflating a menu.
        if (twoPane)
        {
            buttonEdit.setVisibility((isEditing) ? View.GONE : View.VISIBLE);
            buttonSave.setVisibility((!isEditing) ? View.GONE : View.VISIBLE);
            buttonCancel.setVisibility((isEditing) ? View.VISIBLE : View.GONE);
        }
        else
        {
            // The parent's menu is built only while the host is not editing details.
            if (!mCallbacks.isEditingDetails())
            {
                super.onCreateOptionsMenu(menu, inflater);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.save:
                // Save and cancel are handled here only while editing in single-pane mode;
                // otherwise false lets other handlers take the item.
                if (isEditing && !twoPane)
                {
                    save();
                }
                else
                {
                    return (false);
                }

                return (true);
            case R.id.cancel:
                if (isEditing && !twoPane)
                {
                    cancelChanges();
                }
                else
                {
                    return (false);
                }

                return (true);
            case R.id.edit:
                startEditingList();
                return (true);
            default:
                return (false);
        }
    }

    @Override
    protected boolean needToShowEdit()
    {
        return (!twoPane);
    }

    protected boolean needToShowAdd()
    {
        return (false);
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

    private void startEditingList()
    {
        // Sets both editing flags and blocks row clicks. It then rebinds the rows so the highlight
        // clears and the add button is disabled.
        OperationsDispatcherService.isEditingProfile = true;

        isEditing = true;
        listView.setClickable(false);
        invalidateOptionsMenu();
        listView.setIsReordering(true);
        notifyDataSetChanged();

        mCallbacks.reloadEditingOptions(false);
    }

    private void endEditingList()
    {
        // The reverse of startEditingList. Clicks come back only after the rows have been rebound
        // without reorder mode.
        OperationsDispatcherService.isEditingProfile = false;

        isEditing = false;
        invalidateOptionsMenu();
        listView.setIsReordering(false);
        notifyDataSetChanged();
        listView.setClickable(true);

        // Reselects the first item so that the two-pane detail view matches the list after
        // editing.
        selectFirst();

        mCallbacks.reloadEditingOptions(false);
    }

    private void invalidateOptionsMenu()
    {
        // The null checks matter because reloadEntities calls this from onCreate, before
        // onCreateView has looked up the buttons.
        if (twoPane)
        {
            if (buttonEdit != null)
                buttonEdit.setVisibility((isEditing) ? View.GONE : View.VISIBLE);
            if (buttonSave != null)
                buttonSave.setVisibility((!isEditing) ? View.GONE : View.VISIBLE);
            if (buttonCancel != null)
                buttonCancel.setVisibility((isEditing) ? View.VISIBLE : View.GONE);
        }

        getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void save()
    {
        // Passes the current order together with the item removed by swipe, if any.
        serviceProfile.saveListItems(entityProfile, null, schemaRow, itemToRemove, items);

        // Cleared so the same removal is not passed to a later save.
        itemToRemove = null;

        // Reloads from the cache so the list shows what was stored; endEditingList then selects
        // the first item.
        reloadEntities();

        endEditingList();
    }

    @Override
    protected void cancelChanges()
    {
        // The reload first discards in-memory reorders and swipe removals, so that ending the
        // editing selects from the stored order. itemToRemove is dropped without being saved.
        items.clear();
        reloadEntities();

        endEditingList();

        itemToRemove = null;

        // rebound items because the cancel operation will revert the move of
        // items
        notifyDataSetChanged();
    }

    @Override
    public boolean needToBeSaved()
    {
        // Unsaved changes can exist only while editing.
        return (isEditing);
    }

    @Override
    public void reloadList()
    {
        reloadEntities();
    }

    public boolean isSingle()
    {
        return false;
    }

    @Override
    public void select(Entity entity)
    {
        // Changes only the highlight; unlike openDetails, it does not notify the host.
        entitySelected = entity;
        notifyDataSetChanged();
    }

    @Override
    public void deselect()
    {
        select(null);
    }
}
