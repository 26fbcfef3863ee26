/*
 * Shows a two-column grid of the account's profiles that have a stored PDF CV, each cell with the
 * profile name, a first-page render of the PDF, and preview and delete buttons. init creates the
 * preview manager and the grid, whose adapter callbacks read rows by index from the entities list.
 * update rebuilds that list from the cache database, keeping only profiles whose PDF file exists,
 * then refreshes the adapter and lets the base class toggle the empty label. Deleting a CV removes
 * its stored PDF and calls update again. Preview opens a detail fragment, which navigating up
 * closes.
 */
package com.alnolia.ui.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.managers.CVPreviewManager;
import com.alnolia.model.profile.Profile;
import com.alnolia.services.cv.CVService;
import com.alnolia.ui.profile.PreviewFragment;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;
import com.alnolia.utilities.ICVLog;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DashboardTabCVArchive extends DashboardTabList {
	
	//
	// Properties
	//
	private ICVRecyclerView grid;
	/**
	 * Created in init; update, the cell binding and deleteCV all use it to locate or remove the
	 * stored PDF, so it must exist before the first update.
	 */
	private CVPreviewManager managerCVPreview;
	/**
	 * Rebuilt from scratch on each update; grid row N shows entities.get(N), so this list and the
	 * adapter's row count must change together.
	 */
	private List<Entity> entities = new LinkedList<Entity>();
	
	//
	// Constructors
	//
	public DashboardTabCVArchive(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DashboardTabCVArchive(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DashboardTabCVArchive(Context context) {
		super(context);
	}
	
	//
	// Initialization
	//
	@Override
	public void init(final DashboardActivity.DashboardTab tab, DashboardActivity parentActivity, Bundle savedInstanceState) {
		super.init(tab, parentActivity, savedInstanceState);
		
		managerCVPreview = new CVPreviewManager(parentActivity.getApplicationContext(), parentActivity.settings, parentActivity.serviceOperationsDispatcher);
		
		// A single section with no header or spacing and no swipe or reordering; its rows are the
		// entries of the entities list.
		grid = new ICVRecyclerView(getContext()) {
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

			@Override
			public View getView(LayoutInflater inflater, int viewType) {
				// Runs once per created cell, so the fixed styling and PDF height are set here,
				// while setupView rebinds the row-specific content each time a cell is reused.
				View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_cv_archive_item, null);
				ICVTextView label = (ICVTextView) view.findViewById(R.id.label);
				label.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
				label.setPadding(0, 0, 0, 0);
				PDFView viewPDF = (PDFView) view.findViewById(R.id.view_pdf);
				viewPDF.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tab_cv_archive_item_height);
				return view;
			}

			@Override
			public void setupView(View view, int section, int row, int viewType) {
				final ICVTextView label = (ICVTextView) view.findViewById(R.id.label);
				// Indexes entities directly; this holds only because getRowsCountForSection
				// returns entities.size() through getCount.
				final Entity entityProfile = entities.get(row);
				final Profile profile = (Profile) entityProfile.value;
				label.setText(profile.getName());
				final PDFView viewPDF = (PDFView) view.findViewById(R.id.view_pdf);
				final File file = managerCVPreview.getStored(profile, CVService.Format.PDF);
				// The PDF view stays hidden until loadComplete fires, so a rebound cell shows no
				// stale or half-loaded page while the new file loads.
				viewPDF.setVisibility(View.INVISIBLE);
				PDFView.Configurator configuratorPDF = viewPDF.fromFile(file);
				configuratorPDF.onLoad(new OnLoadCompleteListener() {
					@Override
					public void loadComplete(int nbPages) {
						viewPDF.setVisibility(View.VISIBLE);
					}
				});
				configuratorPDF.defaultPage(1);
				// Renders a static thumbnail: no minimap and no swiping between pages.
				configuratorPDF.showMinimap(false);
				configuratorPDF.enableSwipe(false);
				configuratorPDF.load();
				ICVLog.D("Loading CV: " + file);
				
				// Listeners are set again on every bind so they capture this row's entity and
				// profile, not those of an earlier row in a reused cell.
				view.findViewById(R.id.button_show_preview).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPreview(entityProfile);
					}
				});
				view.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteCV(profile);
					}
				});
			}

			@Override
			public int getSectionsCount() {
				return 1;
			}

			@Override
			public int getRowsCountForSection(int section) {
				// Delegating to getCount keeps the grid and the base class's empty label on the
				// same count.
				return DashboardTabCVArchive.this.getCount();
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
		grid.setVerticalScrollBarEnabled(false);
		grid.setHorizontalScrollBarEnabled(false);
		grid.setBackgroundColor(Color.TRANSPARENT);
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
		grid.setLayoutManager(layoutManager);
		grid.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				// Each cell gets half the padding on its sides, so two neighbouring cells add up
				// to one full padding between them. With a padding of 16 px, cells are 16 px apart
				// and 8 px from the outer edge.
				int space = getResources().getDimensionPixelOffset(R.dimen.padding) / 2;
				outRect.left = space;
				outRect.right = space;
				outRect.bottom = space;

				// Only the first row (adapter positions 0 and 1) gets a top offset. Other cells are
				// spaced by the bottom offset of the row above.
				if (parent.getChildPosition(view) < 2) {
					outRect.top = space;
				}
			}
		});
		addView(grid);
		
		// addView gave the grid default layout params, so they can only be resized after it.
		grid.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        grid.getLayoutParams().height = LayoutParams.MATCH_PARENT;
	}

	@Override
	public void onBindToServiceOperationDispatcher() {
	}

	@Override
	public String getLabelNoItems() {
		return getResources().getString(R.string.ui_archive_empty);
	}

	@Override
	public void update() {
		// For example, with three profiles of which one has no stored PDF (null or missing file),
		// the loop keeps two and getCount returns 2.
		entities.clear();
		Entity[] entitiesProfile = parentActivity.cacheDB.loadProfileEntities(parentActivity.settings.getAccount());
		for (Entity entity : entitiesProfile) {
			Profile profile = (Profile) entity.value;
			final File file = managerCVPreview.getStored(profile, CVService.Format.PDF);
			if (file == null || !file.exists()) {
				continue;
			}
			entities.add(entity);
		}
		grid.getAdapter().notifyDataSetChanged();
		
		// Runs after the list is rebuilt so the empty-label check reads the new count.
		super.update();
	}

	@Override
	public int getCount() {
		return entities.size();
	}
	
	//
	// Delete CV
	//
	private void deleteCV(final Profile profile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		// Not cancelable, so the dialog closes only through one of its buttons; the negative
		// button does nothing else.
		builder.setCancelable(false);
		builder.setMessage(R.string.message_alert_delete_archive).setTitle(R.string.app_name);
		builder.setNegativeButton(R.string.message_alert_delete_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setPositiveButton(R.string.message_alert_delete_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				managerCVPreview.delete(profile, CVService.Format.PDF);
				// Reloads the list so the deleted profile's cell disappears once its PDF no longer
				// exists.
				update();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	//
	// Preview
	//
	private void showPreview(final Entity entityProfile) {
		Bundle bundle = new Bundle();
		// The preview receives only the entity's client key, under "profile_client_key", plus the
		// cache database through setup.
		bundle.putSerializable("profile_client_key", entityProfile.clientKey);
		PreviewFragment fragmentPreview = new PreviewFragment(parentActivity.isTablet(), true);
		fragmentPreview.setup(parentActivity.settings, parentActivity.cacheDB);
		fragmentPreview.setArguments(bundle);
		showFragmentDetail(fragmentPreview);
	}

	@Override
	public boolean navigationUpHandled() {
		// Closes an open detail fragment and clears fragmentDetail, which also makes canNavigateUp
		// false; returns false when no detail is open.
		boolean handled = false;
		if (fragmentDetail != null) {
			parentActivity.removeSublevelFragment(fragmentDetail);
			fragmentDetail = null;
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean canNavigateUp() {
		return fragmentDetail != null;
	}
}
