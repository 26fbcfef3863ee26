/*
 * Shows every theme model from the activity's settings as a two-column grid of preview tiles. Each
 * tile is labelled as purchased, not available, or with its name. Only a tile whose theme is
 * unpurchased and reported purchasable by the in-app billing manager gets a click handler. That
 * handler sets the activity title and icon and opens a PurchaseThemeFragment as the tab's detail
 * fragment. While that fragment is open, Up navigation first lets the fragment leave its own
 * selection state, and only then removes it and clears fragmentDetail. init must run before
 * update, because update dereferences the grid that init creates.
 */
package com.alnolia.ui.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alnolia.R;
import com.alnolia.managers.inappbilling.InAppBillingManager;
import com.alnolia.model.descriptor.Model;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;

/**
 * Purchases tab in Dashboard activity
 */
public class DashboardTabPurchases extends DashboardTabList {

    /** Rows grid */
    private ICVRecyclerView grid;

    /**
     * Create instance
     * 
     * @param context Context
     * @param attrs Attributes
     * @param defStyle Default style
     */
    public DashboardTabPurchases(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Create instance
     * 
     * @param context Context
     * @param attrs Attributes
     */
    public DashboardTabPurchases(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create instance
     * 
     * @param context Context
     */
    public DashboardTabPurchases(Context context) {
        super(context);
    }

    @Override
    public void init(DashboardActivity.DashboardTab tab, DashboardActivity parentActivity, Bundle savedInstanceState) {
        // The grid callbacks below read parentActivity, so the superclass initialisation runs
        // before the grid is built.
        super.init(tab, parentActivity, savedInstanceState);

        /** List view */
        this.grid = new ICVRecyclerView(getContext()) {

            @Override
            public int getSectionsCount() {
                // One section whose row count equals the number of models, so a row index maps
                // directly into the models array in setupView.
                return 1;
            }

            @Override
            public int getRowsCountForSection(int section) {
                return DashboardTabPurchases.this.getCount();
            }

            @Override
            public String getTitleForSection(int section) {
                return null;
            }

            @Override
            public boolean hideParentView(int section, int row, int viewType) {
                return true;
            }

            @Override
            public boolean hideSpacing(int section) {
                return true;
            }

            @Override
            public boolean showHeaderAsMessage(int section) {
                return false;
            }

            // Tiles can't be swiped or reordered, which is why the swipe and drop callbacks below
            // have empty bodies.
            @Override
            public boolean canSwipe(int section, int row) {
                return false;
            }

            @Override
            public boolean canBeReordered(int section, int row) {
                return false;
            }

            @Override
            public void onDismissedBySwipeLeft(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener) {
            }

            @Override
            public void onDismissedBySwipeRight(int section, int row,
                    SwipeableRecyclerViewTouchListener swipeTouchListener) {
            }

            @Override
            public void onDrop(int section, int rowFrom, int rowTo) {

            }

            @Override
            public View getView(LayoutInflater inflater, int viewType) {
                // Only styling that is the same for every tile is applied here; row-specific text,
                // image and click handling are set in setupView each time a tile is bound.
                final View view;
                view = LayoutInflater.from(getContext()).inflate(R.layout.purchase_model, null);

                ICVTextView label;

                // Text
                label = (ICVTextView) view.findViewById(R.id.label);
                label.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
                label.setPadding(0, 0, 0, 0);

                // View
                ImageView imagePreview;
                imagePreview = (ImageView) view.findViewById(R.id.image_preview);
                // Fixes the preview height from a dimension resource, independent of the image's
                // own size.
                imagePreview.getLayoutParams().height = getResources()
                        .getDimensionPixelSize(R.dimen.tab_cv_archive_item_height);

                return view;
            }

            @Override
            public void setupView(View view, int section, int row, int viewType) {
                // The row index doubles as the models array index; this holds because there is a
                // single section and getCount returns that array's length.
                final Model model = parentActivity.settings.getModels().models[row];
                ICVTextView label;
                ImageView imagePreview;

                // Text
                label = (ICVTextView) view.findViewById(R.id.label);

                // Preview
                imagePreview = (ImageView) view.findViewById(R.id.image_preview);
                imagePreview.setImageResource(model.getPreview(getContext()));
                // Tile views are recycled, so the listener is cleared first; otherwise a tile
                // rebound to a purchased or unavailable theme would keep the click handler of the
                // row it showed before.
                imagePreview.setOnClickListener(null);

                // Label precedence: an owned theme reads as purchased even if billing no longer
                // offers it. Otherwise a theme whose billing product id is not purchasable reads
                // as not available. Only the remaining case shows the model name and is clickable.
                if (parentActivity.settings.isThemePurchased(model.code)) {
                    label.setText(R.string.ui_purchase_purchased);
                } else if (!parentActivity.managerInAppBilling.isPurchable(InAppBillingManager.PurchaseType.THEME.getId(model.code))) {

                    label.setText(R.string.ui_purchase_notAvailable);
                } else {
                    label.setText(model.name);

                    // model is captured per bind, so a click opens the theme most recently bound
                    // to this tile.
                    imagePreview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            purchaseTheme(model);
                        }
                    });
                }
            }
        };
        this.grid.setVerticalScrollBarEnabled(false);
        this.grid.setHorizontalScrollBarEnabled(false);
        this.grid.setBackgroundColor(Color.TRANSPARENT);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        this.grid.setLayoutManager(layoutManager);

        /** Decoration */
        this.grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Half the padding goes on each side of every tile. Example: a padding of 16px
                // gives space 8, so horizontal neighbours are 8+8=16px apart. Rows are separated
                // only by the 8px bottom offset, and adapter positions 0 and 1, the first row in
                // two columns, also get 8px above.
                int space = getResources().getDimensionPixelOffset(R.dimen.padding) / 2;
                outRect.left = space;
                outRect.right = space;
                outRect.bottom = space;

                // Add top margin only for the first row's two items to avoid double space between items
                if (parent.getChildPosition(view) < 2)
                    outRect.top = space;
            }
        });

        // addView creates the grid's layout params, so width and height can only be set after it.
        addView(this.grid);
        this.grid.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        this.grid.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
    }

    /**
     * Empty body, so binding to the dispatcher triggers no refresh from this tab.
     */
    @Override
    public void onBindToServiceOperationDispatcher() {}

    @Override
    public String getLabelNoItems() {
        return null;
    }

    @Override
    public void update() {
        // Rebinds every tile, so labels and click handlers reflect the current purchase state,
        // then defers to the superclass update.
        this.grid.getAdapter().notifyDataSetChanged();
        super.update();
    }

    @Override
    public int getCount() {
        // This is also the grid's row count, which keeps the array indexing in setupView in range.
        return this.parentActivity.settings.getModels().models.length;
    }

    /**
     * Present purchase for a theme
     * 
     * @param model Theme model
     */
    private void purchaseTheme(Model model) {

        this.parentActivity.setTitle(model.name);
        this.parentActivity.getActionBar().setIcon(R.drawable.purchases);

        PurchaseThemeFragment fragmentPurchaseTheme = new PurchaseThemeFragment();
        // setModel must be called before the fragment creates its view, because onCreateView reads
        // model and parentActivity through it.
        fragmentPurchaseTheme.setModel(this, model);

        // The fragment is recorded as fragmentDetail, which canNavigateUp and navigationUpHandled
        // check.
        showFragmentDetail(fragmentPurchaseTheme);
    }

    @Override
    public boolean navigationUpHandled() {
        // Returns true whenever a detail fragment is open, even when that fragment consumed the
        // event itself; false leaves Up to the caller.
        boolean hasSubFragment = false;
        if (this.fragmentDetail != null) {
            hasSubFragment = true;
            // The cast holds because purchaseTheme is the only place in this class that opens a
            // detail fragment. The fragment is removed only when it reports nothing of its own to
            // undo.
            if (!((PurchaseThemeFragment) this.fragmentDetail).navigationUpHandled()) {
                this.parentActivity.removeSublevelFragment(this.fragmentDetail);
                this.parentActivity.updateSelectedTab();
                // Cleared so canNavigateUp reports false again.
                this.fragmentDetail = null;
            }
        }
        return hasSubFragment;
    }

    @Override
    public boolean canNavigateUp() {
        return this.fragmentDetail != null;
    }
}
