/*
 * Base for dashboard tabs that show a list. It adds a centred label, hidden at first, that shows
 * whenever getCount returns 0. Subclasses override getCount and getLabelNoItems, change their data
 * and then call super.update. Service responses hide the loader, and errors go to the activity
 * first.
 */
package com.alnolia.ui.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.alnolia.R;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.ui.views.ICVTextView;

public class DashboardTabList extends DashboardTabView implements ICVServiceTask.ServiceListener {
	
	//
	// Properties
	//
	private ICVTextView labelNoItems;

	//
	// Constructors
	//
	public DashboardTabList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DashboardTabList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DashboardTabList(Context context) {
		super(context);
	}

	//
	// Initialization
	//
	@Override
	public void init(DashboardActivity.DashboardTab tab, DashboardActivity parentActivity, Bundle savedInstanceState) {
		super.init(tab, parentActivity, savedInstanceState);		
		
		labelNoItems = new ICVTextView(getContext());
		labelNoItems.setGravity(Gravity.CENTER);
		labelNoItems.setTextSize(ICVTextView.ICVTextSize.BIG);
		labelNoItems.setTextColor(getResources().getColor(R.color.no_items));
		// Read once at init, so a subclass's label text cannot depend on state set after init.
		labelNoItems.setText(getLabelNoItems());
		// Hidden until the first update decides from the count.
		labelNoItems.setVisibility(View.GONE);
		addView(labelNoItems);
		labelNoItems.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		labelNoItems.getLayoutParams().height = LayoutParams.MATCH_PARENT;
	}
	
	public String getLabelNoItems() {
		return null;
	}

	@Override
	public void update() {
		// Posted to the UI thread so update can be called from any thread; the count is read when
		// the runnable runs, not when update is called.
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				labelNoItems.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	public int getCount() {
		// A subclass that does not override this counts as empty and shows the label on every
		// update.
		return 0;
	}
	
	@Override
	public void onResponseReceived(Response response) {
		showLoader(false);
	}

	@Override
	public void onResponseError(Response response) {
		parentActivity.onResponseError(response);
		showLoader(false);
	}

}
