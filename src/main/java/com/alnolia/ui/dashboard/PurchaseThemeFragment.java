/*
 * Lets the user preview a theme model in each available colour and then buy it. A horizontal strip
 * lists every colour from settings. Tapping a colour regenerates a PDF preview through
 * ThemePreviewManager, and the strip's enabled flag stays cleared until the preview loads or
 * fails. The single button works in two stages: the first press asks the activity to check product
 * availability and switches to a summary state that shows the price once
 * onCheckedProductsAvailability stores it, and the next press starts the billing purchase.
 * setModel must run before the view is created. Up navigation leaves the summary state, and a
 * successful onPurchased removes the fragment.
 */
package com.alnolia.ui.dashboard;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.managers.ThemePreviewManager;
import com.alnolia.managers.inappbilling.InAppBillingManager;
import com.alnolia.model.descriptor.Colors;
import com.alnolia.model.descriptor.Model;
import com.alnolia.model.descriptor.Theme;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.PurchaseingColorView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;

/**
 * Purchase theme fragment
 */
public class PurchaseThemeFragment extends Fragment {

    /** Parent activity */
    private DashboardActivity parentActivity;

    /** Purchases tab instance */
    private DashboardTabPurchases viewDashboard;

    /** Model to purchase */
    private Model model;

    /** Grid with colors */
    private ICVRecyclerView gridColors;

    /** Label summary */
    private ICVTextView labelSummary;

    /** Selected color */
    private Colors.ThemeColor selectedColor;

    /** View container for theme preview in PDF */
    private RelativeLayout viewContainerPDF;

    /** Root view */
    private LinearLayout viewRoot;

    /** Select theme button */
    private ICVButton buttonSelect;

    /** Indicates if theme was selected for purchase or not */
    private boolean hasSelected;

    /** Purchase price */
    private String price;

    /**
     * Set model to purchase
     * 
     * @param viewDashboard Purchases tab
     * @param model Model
     */
    public void setModel(DashboardTabPurchases viewDashboard, Model model) {
        this.model = model;
        this.viewDashboard = viewDashboard;
        // parentActivity is copied from the tab, so the tab must already be initialised;
        // onCreateView and every callback here dereference it.
        this.parentActivity = viewDashboard.parentActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false; the fragment system attaches the returned root.
        this.viewRoot = (LinearLayout) inflater.inflate(R.layout.purchase_theme, container, false);

        /** PDF view */
        this.viewContainerPDF = (RelativeLayout) viewRoot.findViewById(R.id.view_pdf);

        /** List view */
        this.gridColors = new ICVRecyclerView(getActivity()) {

            @Override
            public int getSectionsCount() {
                return 1;
            }

            @Override
            public int getRowsCountForSection(int section) {
                // Row count equals the colours array length, and setupView indexes that same array
                // by row.
                return parentActivity.settings.getColors().colors.length;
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
            public boolean showHeaderAsMessage(int section) {
                return false;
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
            public void onDismissedBySwipeLeft(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener) {}

            @Override
            public void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener) {}

            @Override
            public void onDrop(int section, int rowFrom, int rowTo) {

            }

            @Override
            public View getView(LayoutInflater inflater, int viewType) {
                final View view;
                view = LayoutInflater.from(getContext()).inflate(R.layout.purchase_color, null);

                ICVTextView label;

                // Text
                label = (ICVTextView) view.findViewById(R.id.label);
                label.setTextSize(ICVTextView.ICVTextSize.SMALL);
                label.setPadding(0, 0, 0, 0);

                return view;
            }

            @Override
            public void setupView(View view, int section, int row, int viewType) {
                final Colors.ThemeColor color = parentActivity.settings.getColors().colors[row];
                ICVTextView label;

                // Text
                label = (ICVTextView) view.findViewById(R.id.label);
                label.setText(color.name);

                PurchaseingColorView imageColor;
                imageColor = (PurchaseingColorView) view.findViewById(R.id.image_color);
                imageColor.setColor(color.getColor());
                // A click on any row calls showColor, which marks that colour selected and rebinds
                // every row.
                view.setOnClickListener(new OnClickListener() {

                  @Override
                  public void onClick(View v) {
                    showColor(color);
                  }
                });

                View viewSelected = view.findViewById(R.id.view_selected);
                // Reference comparison: the marker shows only on the row whose ThemeColor object
                // is the one last passed to showColor.
                if (color == selectedColor) {
                  viewSelected.setVisibility(View.VISIBLE);
                } else {
                  viewSelected.setVisibility(View.GONE);
                }
            }
        };
        this.gridColors.setVerticalScrollBarEnabled(false);
        this.gridColors.setHorizontalScrollBarEnabled(false);
        this.gridColors.setBackgroundColor(Color.WHITE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        this.gridColors.setLayoutManager(layoutManager);
        // Tells RecyclerView its own size doesn't depend on adapter contents; the height is fixed
        // just below.
        this.gridColors.setHasFixedSize(true);
        // Inserted as the root's first child, ahead of the views from the inflated layout.
        this.viewRoot.addView(gridColors, 0);
        this.gridColors.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // addView created the layout params, so they are adjusted only after it.
        this.gridColors.getLayoutParams().height = getResources().getDimensionPixelSize(
                R.dimen.purchaseing_color_height);

        // Select button
        this.buttonSelect = (ICVButton) viewRoot.findViewById(R.id.button_selected);
        this.buttonSelect.setTextColor(Color.WHITE);
        this.buttonSelect.setTextSize(ICVTextView.ICVTextSize.XBIG);
        this.buttonSelect.setBackgroundResource(R.drawable.selector_button_green);
        this.buttonSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Availability is requested before onSelected. The summary state therefore shows
                // the disabled placeholder until onCheckedProductsAvailability supplies a price,
                // unless an earlier check already stored one.
                if (!hasSelected) {
                    parentActivity.checkProductsAvailability();
                    onSelected();
                } else {
                    purchase();
                }
            }
        });
        // hasSelected starts false, so the button first reads Select and is enabled.
        updateButtonSelect();

        // Summary
        this.labelSummary = (ICVTextView) viewRoot.findViewById(R.id.label_summary);
        this.labelSummary.setTextSize(ICVTextView.ICVTextSize.SMALL);
        this.labelSummary.setVisibility(View.GONE);

        /** Show the first color */
        showColor(this.parentActivity.settings.getColors().colors[0]);

        return viewRoot;
    }

    /**
     * Show theme preview for given color
     * 
     * @param color Color
     */
    private void showColor(final Colors.ThemeColor color) {
        // selectedColor is set before notifyDataSetChanged below, so rebinding moves the selection
        // marker to this colour.
        this.selectedColor = color;
        gridColors.setEnabled(false);
        // Each call discards the previous PDFView and adds a fresh one that receives this colour's
        // preview.
        this.viewContainerPDF.removeAllViews();

        /** Preview PDF view */
        final PDFView viewPDF = new PDFView(getActivity(), null);
        this.viewContainerPDF.addView(viewPDF);
        viewPDF.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewPDF.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.gridColors.getAdapter().notifyDataSetChanged();

        // Generate sample theme
        final Theme theme = new Theme(this.model, selectedColor);
        // The loader stays up during preview generation and is hidden in the callback on both
        // success and failure.
        parentActivity.showLoader(true);
        ThemePreviewManager manager = new ThemePreviewManager(getActivity(), new ThemePreviewManager.OnPreviewDownloaded() {

            @Override
            public void onPreviewDownloaded(final File file) {

                // The callback may arrive off the main thread, so all view changes are posted to
                // the UI thread. parentActivity, not getActivity(): the fragment may be detached
                // by now, and the loader must still be hidden.
                parentActivity.runOnUiThread(new Runnable() {

                    // These view changes run through parentActivity.runOnUiThread, so this
                    // callback still touches views on the UI thread even if it arrives on another
                    // thread.
                    @Override
                    public void run() {
                        // A null or missing file counts as failure: the strip is re-enabled and a
                        // generic system error dialog is shown.
                        if (file != null && file.exists()) {

                            PDFView.Configurator configuratorPDF = viewPDF.fromFile(file);
                            configuratorPDF.onLoad(new OnLoadCompleteListener() {

                                @Override
                                public void loadComplete(int nbPages) {
                                    // Re-enabled only once the PDF has finished loading, not when
                                    // the file arrives.
                                    gridColors.setEnabled(true);
                                }
                            });
                            // Opens on page 1, with page swiping enabled and no minimap.
                            configuratorPDF.defaultPage(1);
                            configuratorPDF.showMinimap(false);
                            configuratorPDF.enableSwipe(true);
                            configuratorPDF.load();
                        } else {
                          gridColors.setEnabled(true);
                          parentActivity.showDialogError(parentActivity.getString(R.string.message_error_system));
                        }
                        parentActivity.showLoader(false);
                    }
                });
            }
        });

        // The callback is wired first; get(theme) then produces the preview for this model and
        // colour and reports through it.
        manager.get(theme);
    }

    /**
     * Selection action handler
     */
    private void onSelected() {
        // Enters the summary state: the button switches to price display, the colour strip is
        // hidden and the summary label appears.
        this.hasSelected = true;
        updateButtonSelect();

        /** Show summary */
        this.viewRoot.setBackgroundColor(Color.WHITE);
        this.gridColors.setVisibility(View.GONE);
        this.labelSummary.setVisibility(View.VISIBLE);
    }

    /**
     * Update select button texts
     */
    private void updateButtonSelect() {
        if (this.hasSelected) {
            // Without a price the button shows a disabled, half-transparent placeholder, so
            // purchase can't start before a price is known.
            if (this.price == null) {
                this.buttonSelect.setText("---");
                this.buttonSelect.setEnabled(false);
                this.buttonSelect.setAlpha(0.5f);
            } else {
                this.buttonSelect.setText(this.price);
                this.buttonSelect.setEnabled(true);
                this.buttonSelect.setAlpha(1f);
            }
        } else {
            this.buttonSelect.setText(R.string.ui_select);
            this.buttonSelect.setEnabled(true);
            this.buttonSelect.setAlpha(1f);
        }
    }

    /**
     * Purchase selected theme
     */
    private void purchase() {
        // The purchase goes ahead only when checkIsPremium returns true; otherwise the press does
        // nothing here.
        if (this.parentActivity.checkIsPremium()) {
            parentActivity.showLoader(true, 0, R.string.message_success_purchase);
            this.parentActivity.managerInAppBilling.purchaseTheme(model);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Process purchase result
     * 
     * @param purchasedItemId ID of purchased item
     * @param success Purchase status
     */
    public void onPurchased(String purchasedItemId, boolean success) {
        if (success) {
            // On success the tab's fragmentDetail is cleared before removal, so the tab's
            // canNavigateUp turns false. A failed purchase leaves the fragment open, and
            // purchasedItemId is not read.
            viewDashboard.fragmentDetail = null;
            this.parentActivity.removeSublevelFragment(this);
        }
    }

    /**
     * Handle Up navigation
     * 
     * @return True if handled, false otherwise
     */
    public boolean navigationUpHandled() {
        boolean handled = false;
        // Up only undoes the summary state, restoring the list background and the colour strip.
        // Outside that state it returns false, so the tab removes this fragment instead.
        if (hasSelected) {
            hasSelected = false;
            this.viewRoot.setBackgroundColor(this.viewRoot.getResources().getColor(R.color.list_bg));
            this.gridColors.setVisibility(View.VISIBLE);
            this.labelSummary.setVisibility(View.GONE);
            updateButtonSelect();
            handled = true;
        }

        return handled;
    }

    /**
     * Callback for when products availability was checked
     */
    public void onCheckedProductsAvailability() {

        // Price
        this.price = parentActivity.managerInAppBilling.getPrice(InAppBillingManager.PurchaseType.THEME.getId(model.code));

        // The price is looked up by this model's theme product id. If it comes back null, the
        // button stays in its disabled placeholder state while in summary.
        updateButtonSelect();
    }
}
