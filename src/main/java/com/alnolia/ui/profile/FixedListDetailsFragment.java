/*
 * Shows the attributes of a schema row as a read-only list with one section. Each row's label is
 * rendered as HTML. Tapping a row stores that attribute in attrSelected, rebinds the rows so the
 * highlight moves, and reports the section, row and attribute to the host activity through
 * ListCallbacks. In two-pane mode the first attribute is opened as soon as the fragment is
 * created, and only there is the selected row highlighted. Swiping, reordering, editing and the
 * options menu are all switched off.
 */
package com.alnolia.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;

public class FixedListDetailsFragment extends ProfileDetailsFragment
{
    private ICVRecyclerView listView;
    private ListCallbacks mCallbacksList;

    /**
     * Set only by openDetails and compared by reference in setupView; it stays null until a row is
     * opened.
     */
    private SchemaAttribute attrSelected;

    /**
     * The host activity must implement this, because onAttach casts the activity to it.
     */
    public interface ListCallbacks
    {
        void onFixedListItemSelected(SchemaSection schemaSection, SchemaRow schemaRow, SchemaAttribute attr);
    }

    public FixedListDetailsFragment(boolean twoPane)
    {
        super(twoPane);
    }

    @Override
    public boolean hasOptionsMenu()
    {
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout viewRoot = (RelativeLayout) inflater.inflate(R.layout.profile_details_list, null);
        viewRoot.setOnTouchListener(null);
        viewRoot.setOnClickListener(null);

        // Defines a single section with a single view type, and one row per entry of
        // schemaRow.attrs.
        listView = new ICVRecyclerView(getActivity())
        {
            @Override
            public int getRowViewTypeCount()
            {
                return 1;
            }

            @Override
            public int getRowViewType(int section, int row)
            {
                return 0;
            }

            @Override
            @SuppressLint("inflateParams")
            public View getView(LayoutInflater inflater, int viewType)
            {
                return inflater.inflate(R.layout.profile_list_item, null);
            }

            @Override
            public void setupView(View view, int section, int row, int viewType)
            {
                ListItemView viewItem = (ListItemView) view;
                // The row index goes straight into schemaRow.attrs, and getRowsCountForSection
                // keeps it within the array's length.
                final SchemaAttribute attr = schemaRow.attrs[row];

                // No subtitle is passed, so ListItemView hides its subtitle line.
                viewItem.setup(Html.fromHtml(attr.getLabel(getActivity())), null);

                // The click handler is attached to the row's front child, not to the row view
                // itself.
                viewItem.findViewById(R.id.front).setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openDetails(row, false);
                    }
                });

                // The highlight applies only in two-pane mode, where the chosen attribute's detail
                // sits beside the list.
                if (attrSelected == attr && twoPane)
                {
                    viewItem.setSelected(true);
                }
                else
                {
                    viewItem.setSelected(false);
                }
            }

            @Override
            public int getSectionsCount()
            {
                return 1;
            }

            @Override
            public int getRowsCountForSection(int section)
            {
                // A null attrs array yields an empty list instead of throwing.
                return (schemaRow.attrs == null) ? 0 : schemaRow.attrs.length;
            }

            @Override
            public boolean canSwipe(int section, int row)
            {
                return (false);
            }

            @Override
            public boolean canBeReordered(int section, int row)
            {
                return false;
            }

            @Override
            public void onDrop(int section, int rowFrom, int rowTo)
            {
            }

            @Override
            public void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener)
            {
            }

            @Override
            public void onDismissedBySwipeLeft(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener)
            {
            }

            @Override
            public boolean showHeaderAsMessage(int section)
            {
                return false;
            }

            @Override
            public String getTitleForSection(int section)
            {
                return null;
            }

            @Override
            public boolean hideParentView(int section, int row, int viewType)
            {
                return (false);
            }
        };

        listView.setCanReorder(false);

        LinearLayout layoutContainer = (LinearLayout) viewRoot.findViewById(R.id.layout_container);
        layoutContainer.addView(listView);

        // The edit bar is hidden because this list offers no editing.
        viewRoot.findViewById(R.id.layout_bar_edit).setVisibility(View.GONE);

        return viewRoot;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinding on resume keeps the highlight in step with attrSelected.
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged()
    {
        // This may run from onCreate through openDetails before onCreateView has built the list;
        // in that case only the stored selection changes.
        if (listView != null && listView.getAdapter() != null)
        {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The attribute is stored and the rows are rebound before the host is told. mCallbacksList is
     * set only between onAttach and onDetach, so this must run while the fragment is attached.
     */
    private void openDetails(int position, boolean forced)
    {
        attrSelected = schemaRow.attrs[position];
        notifyDataSetChanged();

        mCallbacksList.onFixedListItemSelected(schemaSection, schemaRow, attrSelected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // In two-pane mode the first attribute opens automatically so the detail pane has content.
        // onAttach has already run by this point.
        if (twoPane && schemaRow.attrs != null && schemaRow.attrs.length > 0)
        {
            openDetails(0, false);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement ListCallbacks.
        mCallbacksList = (ListCallbacks) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacksList = null;
    }

    /**
     * These flags all return false: no data is fetched, no edit, add, delete or help controls are
     * shown, and nothing ever needs saving.
     */
    protected boolean needToRetrieveData()
    {
        return false;
    }

    @Override
    protected boolean needToShowEdit()
    {
        return false;
    }

    protected boolean needToShowAdd()
    {
        return false;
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
    public boolean needToBeSaved()
    {
        return false;
    }

    public boolean isSingle()
    {
        return false;
    }

    /**
     * Left empty so this fragment adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    }
}
