/*
 * Lays out a sectioned data model as one flat run of adapter positions, and lets subclasses supply
 * the sections, rows and row views through abstract callbacks. Each section takes a spacing item,
 * then a header item, then its rows, and one more spacing item closes the list. The inner adapter,
 * getSectionAndRowFromPosition and getPosition all walk this same layout, so they must agree.
 * initialize() wires up swipe gestures and drag-to-reorder, and both map adapter positions back to
 * section and row before calling the subclass. Changes to reorder mode, accepted drops, inserts
 * and removes all end in a full adapter refresh.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.R;

public abstract class ICVRecyclerView extends RecyclerView
{
    /**
     * Created in initialize() and handed to the subclass's swipe-dismiss callbacks.
     */
    public SwipeableRecyclerViewTouchListener swipeTouchListener;

    /**
     * The ordinals double as adapter view type values. Rows use VIEW's ordinal plus
     * getRowViewType(), so VIEW must stay last: adding a constant before it shifts every row type.
     */
    private enum ViewType
    {
        SPACING,
        HEADER,
        DIVIDER_INNER,
        DIVIDER,
        VIEW
    }

    /**
     * isReordering can only be true while canReorder is; setIsReordering and setCanReorder both
     * keep this rule.
     */
    private boolean canReorder = false;
    private boolean isReordering = false;

    /**
     * Maps flat positions to items. For sections with 2 and 1 rows, positions 0 to 7 are spacing,
     * header, row 0, row 1, spacing, header, row 0 and the trailing spacing.
     */
    private RecyclerView.Adapter<ViewHolder> adapter = new Adapter<ViewHolder>()
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            ViewType type = ViewType.VIEW;

            // Values below VIEW's ordinal name a fixed item kind; any value at or above it is a
            // row type and keeps the default VIEW.
            if (viewType < ViewType.VIEW.ordinal())
            {
                type = ViewType.values()[viewType];
            }

            ViewHolder holder = null;

            switch (type)
            {
                case SPACING:
                {
                    // The gap is an inner child, so bind can collapse it with GONE while the
                    // holder's root stays in place.
                    LinearLayout viewSpacing = new LinearLayout(getContext());

                    View view = new View(getContext());
                    viewSpacing.addView(view);

                    // addView gave the child default layout params, so they can be resized here.
                    view.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.list_item_gap);

                    holder = new ViewHolder(viewSpacing);
                    break;
                }

                case HEADER:
                {
                    // Bind reads the header text view back as child 0 of this container.
                    LinearLayout viewHeaderContainer = new LinearLayout(getContext());

                    ICVSectionTextView viewHeader = new ICVSectionTextView(getContext());
                    viewHeaderContainer.addView(viewHeader);

                    holder = new ViewHolder(viewHeaderContainer);
                    break;
                }

                case VIEW:
                {
                    // Children sit at fixed indices: 0 is the top divider, 1 the row view, 2 the
                    // bottom divider. onBindViewHolder reads them by these indices.
                    LinearLayout layout = new LinearLayout(getContext());
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // Both dividers start at zero height; bind sets their real height from the row
                    // index and hideParentView.
                    View viewDivider = inflater.inflate(R.layout.divider, null);
                    layout.addView(viewDivider);
                    viewDivider.getLayoutParams().height = 0;

                    // The subclass gets back its own row type, e.g. adapter type 5 becomes 1.
                    View subview = getView(inflater, viewType - ViewType.VIEW.ordinal());
                    layout.addView(subview);

                    subview.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    subview.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    viewDivider = inflater.inflate(R.layout.divider, null);
                    layout.addView(viewDivider);
                    viewDivider.getLayoutParams().height = 0;

                    // The drag handle uses the same id that DragSortRecycler is given as its
                    // handle id, and is shown only in reorder mode.
                    View viewReorder = subview.findViewById(R.id.image_reorder);

                    if (viewReorder != null)
                    {
                        viewReorder.setVisibility(isReordering ? VISIBLE : GONE);
                    }

                    holder = new ViewHolder(layout);
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // Decodes the type the same way as onCreateViewHolder, so create and bind agree on the
            // item kind.
            int unmappedViewType = getItemViewType(position);
            ViewType type = ViewType.VIEW;

            if (unmappedViewType < ViewType.VIEW.ordinal())
            {
                type = ViewType.values()[unmappedViewType];
            }

            // Spacing and header positions map to row -1 with the section they open. The trailing
            // spacing maps to the last section, and an empty list gives section -1.
            int sectionAndRow[] = getSectionAndRowFromPosition(position, false);
            int section = sectionAndRow[0];
            int row = sectionAndRow[1];

            switch (type)
            {
                case SPACING:
                {
                    LinearLayout viewSpacing = (LinearLayout)holder.view;
                    viewSpacing.getChildAt(0).setVisibility(hideSpacing(section) ? GONE : VISIBLE);
                    break;
                }

                case HEADER:
                {
                    // Message headers keep their case and are centred; other titles are
                    // upper-cased and left-aligned. A null title hides the header.
                    boolean isMessage = showHeaderAsMessage(section);
                    String title = getTitleForSection(section);

                    if (title != null && ! isMessage)
                    {
                        title = title.toUpperCase();
                    }

                    LinearLayout viewHeaderContainer = (LinearLayout)holder.view;
                    ICVSectionTextView viewHeader = (ICVSectionTextView)viewHeaderContainer.getChildAt(0);

                    viewHeader.setText(title);
                    viewHeader.setGravity(isMessage ? Gravity.CENTER : Gravity.LEFT);
                    viewHeader.setVisibility(title == null ? GONE : VISIBLE);
                    break;
                }

                case VIEW:
                {
                    // A hidden parent row keeps its row view but loses the item background and its
                    // bottom divider space.
                    boolean hideParentView = hideParentView(section, row, unmappedViewType);

                    LinearLayout layout = (LinearLayout)holder.view;

                    if (hideParentView)
                    {
                        layout.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else
                    {
                        layout.setBackgroundResource(R.color.list_item_bg);
                    }

                    View viewDivider = layout.getChildAt(0);
                    // The top divider shows only above row 0 of a section, and not when the parent
                    // is hidden.
                    viewDivider.setVisibility(((row <= 0) && ! hideParentView) ? VISIBLE : GONE);
                    viewDivider.getLayoutParams().height = ((row <= 0) && ! hideParentView) ? getResources().getDimensionPixelSize(R.dimen.divider_height) : 0;

                    View subview = layout.getChildAt(1);
                    setupView(subview, section, row, unmappedViewType - ViewType.VIEW.ordinal());

                    View view = subview.findViewById(R.id.image_reorder);

                    if (view != null)
                    {
                        view.setVisibility(isReordering ? VISIBLE : GONE);
                    }

                    view = subview.findViewById(R.id.image_next);

                    if (view != null)
                    {
                        // The next arrow shows only when the subclass allows it and reorder mode
                        // is off.
                        if (showNextArrow(section, row))
                        {
                            view.setVisibility(! isReordering ? VISIBLE : GONE);
                        }
                        else
                        {
                            view.setVisibility(GONE);
                        }
                    }

                    viewDivider = layout.getChildAt(2);
                    // INVISIBLE together with zero height removes the divider's space for hidden
                    // rows.
                    viewDivider.setVisibility(hideParentView ? INVISIBLE : VISIBLE);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
                    params.height = hideParentView ? 0 : getResources().getDimensionPixelSize(R.dimen.divider_height);

                    // Every row but the last in a section gets an inset divider; the last row's
                    // divider runs full width. With 3 rows, rows 0 and 1 are inset and row 2 is
                    // not.
                    if (row < getRowsCountForSection(section) - 1) {
                        params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.divider_margin_left);
                    }
                    else
                    {
                        params.leftMargin = 0;
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Walks the same spacing, header and rows layout as getItemCount. Any position past
            // the last row falls through to SPACING, which covers the trailing spacing item.
            int p = 0;

            for (int section = 0; section < getSectionsCount(); section++)
            {
                if (position == p)
                {
                    return ViewType.SPACING.ordinal();
                }

                p ++;

                if (position == p)
                {
                    return ViewType.HEADER.ordinal();
                }

                p ++;

                for (int row = 0, rowsCount = getRowsCountForSection(section); row < rowsCount; row ++)
                {
                    if (position == p)
                    {
                        return ViewType.VIEW.ordinal() + getRowViewType(section, row);
                    }

                    p ++;
                }
            }

            return ViewType.SPACING.ordinal();
        }

        @Override
        public int getItemCount()
        {
            int count = 0;

            // each section: spacing, header and its rows
            for (int section = 0; section < getSectionsCount(); section++)
            {
                count += 2 + getRowsCountForSection(section);
            }

            // trailing spacing
            count ++;

            // E.g. sections with 2 and 1 rows give 4 + 3 + 1 = 8.
            return count;
        }
    };

    public ICVRecyclerView(Context context)
    {
        super(context);

        // The adapter field initializer has run once super(...) returns, so initialize() finds the
        // adapter already set.
        initialize();
    }

    public ICVRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialize();
    }

    public ICVRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initialize();
    }

    public boolean isReordering()
    {
        return isReordering;
    }

    public void setIsReordering(boolean isReordering)
    {
        // A request to enter reorder mode is ignored while reordering is not allowed.
        this.isReordering = isReordering && canReorder;

        // A full rebind is needed because handle and next-arrow visibility are only set during
        // bind.
        getAdapter().notifyDataSetChanged();
    }

    public boolean canReorder()
    {
        return canReorder;
    }

    /**
     * Returns the built-in sectioned adapter, which the reorder setters and the edit methods
     * notify.
     */
    @Override
    public RecyclerView.Adapter<ViewHolder> getAdapter()
    {
        return adapter;
    }

    public void setCanReorder(boolean canReorder)
    {
        this.canReorder = canReorder;

        // Disallowing reordering also leaves reorder mode.
        if (! canReorder)
        {
            isReordering = false;
        }

        getAdapter().notifyDataSetChanged();
    }

    /**
     * The default keeps every spacing visible. For the trailing spacing the argument is the last
     * section, or -1 when there are no sections.
     */
    public boolean hideSpacing(int section)
    {
        return false;
    }

    public boolean showNextArrow(int section, int row)
    {
        return true;
    }

    public int getRowViewTypeCount()
    {
        return 1;
    }

    /**
     * Added to VIEW's ordinal to form the adapter type; the default gives all rows the same type.
     */
    public int getRowViewType(int section, int row)
    {
        return 0;
    }

    /**
     * Read again on every position lookup, so section and row counts must match what the adapter
     * was last notified of.
     */
    public abstract int getSectionsCount();

    public abstract int getRowsCountForSection(int section);

    /**
     * True centres the header title and keeps its case.
     */
    public abstract boolean showHeaderAsMessage(int section);

    /**
     * Called once per new holder with the row type from getRowViewType. The view may contain
     * R.id.image_reorder and R.id.image_next, whose visibility the adapter sets.
     */
    public abstract View getView(LayoutInflater inflater, int viewType);

    /**
     * Called on every bind with the section, row index and row type, so it must reset any state a
     * recycled view may carry.
     */
    public abstract void setupView(View view, int section, int row, int viewType);

    /**
     * Called from drop for each end of a move, and both ends must pass.
     */
    public abstract boolean canBeReordered(int section, int row);

    /**
     * viewType here is the full adapter type, VIEW's ordinal plus the row type, unlike in getView
     * and setupView.
     */
    public abstract boolean hideParentView(int section, int row, int viewType);

    /**
     * Null hides the header item.
     */
    public abstract String getTitleForSection(int section);

    /**
     * offsetFrom and offsetTo are row indices in the section, and both have passed canBeReordered;
     * the adapter is refreshed after this returns.
     */
    public abstract void onDrop(int section, int offsetFrom, int offsetTo);

    /**
     * Consulted only for row positions; spacing and header items are never swipeable.
     */
    public abstract boolean canSwipe(int section, int row);

    public abstract void onDismissedBySwipeLeft(int section, int row, SwipeableRecyclerViewTouchListener touchListener);

    public abstract void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener touchListener);

    /**
     * Called from every constructor. It attaches the adapter, a vertical LinearLayoutManager, the
     * swipe listener and the drag-sort helper.
     */
    public void initialize()
    {
        setBackgroundResource(R.color.list_bg);
        setVerticalScrollBarEnabled(false);
        setAdapter(adapter);
        setHasFixedSize(false);
        setLayoutManager(new LinearLayoutManager(getContext()));

        swipeTouchListener = new SwipeableRecyclerViewTouchListener(this, new SwipeableRecyclerViewTouchListener.SwipeListener()
        {
            @Override
            public boolean canSwipe(int position)
            {
                boolean canSwipe = false;

                // Row types start at VIEW's ordinal, so this check leaves out spacing and header
                // items.
                if (adapter.getItemViewType(position) >= ViewType.VIEW.ordinal())
                {
                    int sectionAndRow[] = getSectionAndRowFromPosition(position, false);
                    int section = sectionAndRow[0];
                    int row = sectionAndRow[1];

                    canSwipe = ICVRecyclerView.this.canSwipe(section, row);
                }

                return canSwipe;
            }

            @Override
            public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions)
            {
                // Empty arrays are ignored, and only the first entry is mapped and forwarded.
                if (reverseSortedPositions.length != 0)
                {
                    int position = reverseSortedPositions[0];
                    int sectionAndRow[] = getSectionAndRowFromPosition(position, false);
                    int section = sectionAndRow[0];
                    int row = sectionAndRow[1];
                    ICVRecyclerView.this.onDismissedBySwipeLeft(section, row, swipeTouchListener);
                }
            }

            @Override
            public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions)
            {
                if (reverseSortedPositions.length != 0)
                {
                    int position = reverseSortedPositions[0];
                    int sectionAndRow[] = getSectionAndRowFromPosition(position, false);
                    int section = sectionAndRow[0];
                    int row = sectionAndRow[1];
                    ICVRecyclerView.this.onDismissedBySwipeRight(section, row, swipeTouchListener);
                }
            }
        });
        addOnItemTouchListener(swipeTouchListener);

        // One DragSortRecycler serves as item decoration, touch listener and scroll listener. It
        // gets image_reorder as its handle id, and each finished move goes to drop().
        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        dragSortRecycler.setViewHandleId(R.id.image_reorder);
        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener()
        {
            @Override
            public void onItemMoved(int fromPosition, int toPosition)
            {
                drop(fromPosition, toPosition);
            }
        });

        addItemDecoration(dragSortRecycler);
        addOnItemTouchListener(dragSortRecycler);
        setOnScrollListener(dragSortRecycler.getScrollListener());
    }

    /**
     * Walks the sections and skips two accessory items per section, unless ignoreAccessoryViews is
     * set, until the position matches a row or is passed. With sections of 2 and 1 rows, position
     * 3 gives {0, 1}, position 6 gives {1, 0} and position 4 gives {1, -1}.
     */
    private int[] getSectionAndRowFromPosition(int position, boolean ignoreAccessoryViews)
    {
        int p = 0;

        int section = -1;
        int row = -1;

        for (int s = 0; s < getSectionsCount(); s++)
        {
            section = s;
            row = -1;

            if (! ignoreAccessoryViews)
            {
                p += 2;
            }

            for (int r = 0, rowsCount = getRowsCountForSection(s); r < rowsCount; r++)
            {
                if (position == p)
                {
                    row = r;
                    break;
                }

                p++;

                // Once p passes position, the position was this section's spacing or header item,
                // so row stays -1.
                if (p > position)
                {
                    break;
                }
            }

            // Also catches the accessory positions of a section with no rows, where the inner loop
            // never runs.
            if (p > position)
            {
                break;
            }

            if (row != -1)
            {
                break;
            }
        }

        return new int[] { section, row };
    }

    /**
     * Ignores moves across sections and moves to or from spacing or header items (row -1). With 2
     * and 1 rows, moving position 2 to 3 calls onDrop(0, 0, 1), while moving 2 to 6 does nothing.
     */
    private void drop(int positionFrom, int positionTo)
    {
        if (positionFrom != positionTo)
        {
            int sectionAndRow[] = getSectionAndRowFromPosition(positionFrom, false);
            int sectionFrom = sectionAndRow[0];
            int rowFrom = sectionAndRow[1];

            sectionAndRow = getSectionAndRowFromPosition(positionTo, false);

            int sectionTo = sectionAndRow[0];
            int rowTo = sectionAndRow[1];

            if (sectionFrom == sectionTo && rowFrom >= 0 && rowTo >= 0)
            {
                if (canBeReordered(sectionFrom, rowFrom) && canBeReordered(sectionTo, rowTo))
                {
                    onDrop(sectionFrom, rowFrom, rowTo);

                    // The full refresh rebinds every row, so first-row and last-row dividers
                    // follow the new order.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adds 2 plus the row count for each earlier section, then 2 plus row. With sections of 2 and
     * 1 rows, section 1 row 0 gives 6. A section outside the range yields the total of all
     * sections, which is the trailing spacing position, and row is not range-checked.
     */
    public int getPosition(int section, int row)
    {
        int position = 0;

        for (int s = 0; s < getSectionsCount(); s++)
        {
            position += 2;

            if (s == section)
            {
                position += row;
                break;
            }

            position += getRowsCountForSection(s);
        }

        return position;
    }

    public void insert(int section, int row)
    {
        int position = getPosition(section, row);

        // The following full refresh also rebinds the neighbouring rows, whose dividers depend on
        // row index and section size.
        adapter.notifyItemInserted(position);
        adapter.notifyDataSetChanged();
    }

    public void remove(int section, int row)
    {
        int position = getPosition(section, row);

        // As with insert, the full refresh updates the dividers of the rows around the removed
        // one.
        adapter.notifyItemRemoved(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * view is the root passed to the base holder; bind casts it back to the LinearLayout that
     * onCreateViewHolder built.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public View view;

        public ViewHolder(View v)
        {
            super(v);

            view = v;
        }
    }


}
