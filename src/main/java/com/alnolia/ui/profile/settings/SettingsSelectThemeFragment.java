/*
 * Lets the user pick a theme color for a model. A horizontal single-section strip lists the colors
 * from settings, and picking one shows a PDF preview of that model in that color. setModel stores
 * the model and color. showColor reports the color to the listener, rebuilds the preview view and
 * asks ThemePreviewManager to fetch the preview file, whose result is loaded on the UI thread. The
 * strip is disabled while a preview is pending and is re-enabled when the PDF finishes loading or
 * the fetch fails.
 */
package com.alnolia.ui.profile.settings;

import android.app.Fragment;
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
import com.alnolia.model.descriptor.Colors;
import com.alnolia.model.descriptor.Model;
import com.alnolia.model.descriptor.Theme;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.PurchaseingColorView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;
import com.alnolia.utilities.Settings;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;

public class SettingsSelectThemeFragment extends Fragment {
    private ICVRecyclerView gridColors;
    private Settings settings;
    private RelativeLayout viewContainerPDF;

    private SettingsSelectThemeColorFragmentListener listener;

    private Model selectedModel;
    private Colors.ThemeColor selectedColor;

    /**
     * Pass show as true only once the view exists, because showColor uses gridColors and
     * viewContainerPDF, which onCreateView creates; otherwise the stored color is shown when the
     * view is created.
     */
    protected void setModel(Model model, Colors.ThemeColor color, boolean show) {
        selectedModel = model;
        selectedColor = color;

        if (show) {
            showColor(selectedColor);
        }
    }

    public SettingsSelectThemeFragment(Settings settings, SettingsSelectThemeColorFragmentListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout viewRoot = (LinearLayout) inflater.inflate(R.layout.purchase_theme, container, false);
        setHasOptionsMenu(false);

        viewContainerPDF = (RelativeLayout) viewRoot.findViewById(R.id.view_pdf);

        // Each row of the single section is one entry of settings.getColors().colors, so five
        // colors give rows 0 to 4. Swiping and reordering are turned off, so the swipe and drop
        // callbacks do nothing.
        gridColors = new ICVRecyclerView(getActivity()) {
            @Override
            public boolean hideParentView(int section, int row, int viewType) {
                return true;
            }

            @Override
            public boolean showHeaderAsMessage(int section) {
                return false;
            }

            @Override
            public View getView(LayoutInflater inflater, int viewType) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.purchase_color, null);

                ICVTextView label = (ICVTextView) view.findViewById(R.id.label);
                label.setTextSize(ICVTextView.ICVTextSize.SMALL);
                label.setPadding(0, 0, 0, 0);

                return view;
            }

            @Override
            public void setupView(View view, int section, int row, int viewType) {
                // The row index maps directly into the colors array, so the row count below must
                // come from the same array.
                final Colors.ThemeColor color = settings.getColors().colors[row];

                ICVTextView label = (ICVTextView) view.findViewById(R.id.label);
                label.setText(color.name);

                PurchaseingColorView imageColor = (PurchaseingColorView) view.findViewById(R.id.image_color);
                imageColor.setColor(color.getColor());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showColor(color);
                    }
                });

                View viewSelected = view.findViewById(R.id.view_selected);
                // The comparison is by reference, so the mark appears only when selectedColor is
                // the same object taken from the colors array.
                if (color == selectedColor) {
                    viewSelected.setVisibility(View.VISIBLE);
                } else {
                    viewSelected.setVisibility(View.GONE);
                }
            }

            @Override
            public int getSectionsCount() {
                return 1;
            }

            @Override
            public int getRowsCountForSection(int section) {
                return settings.getColors().colors.length;
            }

            @Override
            public String getTitleForSection(int section) {
                return null;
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
            public void onDismissedBySwipeLeft(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener) {
            }

            @Override
            public void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener) {
            }

            @Override
            public void onDrop(int section, int rowFrom, int rowTo) {
            }
        };
        gridColors.setVerticalScrollBarEnabled(false);
        gridColors.setHorizontalScrollBarEnabled(false);
        gridColors.setBackgroundColor(Color.WHITE);

        // A horizontal LinearLayoutManager lays the colors out in one row; the strip is inserted
        // as the first child, and its height is then fixed from a dimension.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        gridColors.setLayoutManager(layoutManager);
        gridColors.setHasFixedSize(true);

        viewRoot.addView(gridColors, 0);
        gridColors.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        gridColors.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.purchaseing_color_height);

        // The select button and summary label from the layout are hidden, so a chosen color
        // reaches the caller only through the listener.
        ICVButton buttonSelect = (ICVButton) viewRoot.findViewById(R.id.button_selected);
        buttonSelect.setTextColor(Color.WHITE);
        buttonSelect.setTextSize(ICVTextView.ICVTextSize.XBIG);
        buttonSelect.setText(R.string.ui_select);
        buttonSelect.setBackgroundResource(R.drawable.selector_button_green);
        buttonSelect.setVisibility(View.GONE);

        ICVTextView labelSummary = (ICVTextView) viewRoot.findViewById(R.id.label_summary);
        labelSummary.setVisibility(View.GONE);

        // Shows the color passed to setModel, or hides the strip when none was given.
        showColor(selectedColor);

        return viewRoot;
    }

    /**
     * The listener is notified before anything loads, even for a null color. The strip is disabled
     * until the preview is ready, so a new pick cannot start while one is pending. The PDF view is
     * replaced by a fresh one on each call.
     */
    private void showColor(final Colors.ThemeColor color) {
        selectedColor = color;

        listener.onColorSelected(selectedColor);

        gridColors.setVisibility(selectedColor == null ? View.GONE : View.VISIBLE);
        gridColors.getAdapter().notifyDataSetChanged();
        gridColors.setEnabled(false);

        viewContainerPDF.removeAllViews();
        final PDFView viewPDF = new PDFView(getActivity(), null);
        viewContainerPDF.addView(viewPDF);
        viewPDF.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewPDF.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        gridColors.getAdapter().notifyDataSetChanged();
        Theme theme = new Theme(selectedModel, selectedColor);
        final ICVActivity parentActivity = (ICVActivity) getActivity();
        parentActivity.showLoader(true);
        // The callback's view work is posted with runOnUiThread so that it runs on the UI thread.
        ThemePreviewManager manager = new ThemePreviewManager(getActivity(), new ThemePreviewManager.OnPreviewDownloaded() {
            @Override
            public void onPreviewDownloaded(final File file) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or missing file shows a system error and re-enables the strip at
                        // once; otherwise loadComplete re-enables it. In both cases the loader is
                        // hidden right after loading is started.
                        if (file != null && file.exists()) {
                            PDFView.Configurator configuratorPDF = viewPDF.fromFile(file);
                            configuratorPDF.onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbPages) {
                                    gridColors.setEnabled(true);
                                }
                            });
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
        manager.get(theme);
    }

    /**
     * Receives every color passed to showColor, including null.
     */
    public interface SettingsSelectThemeColorFragmentListener {
        void onColorSelected(Colors.ThemeColor themeColor);
    }
}
