package com.alnolia.ui.dashboard;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alnolia.utilities.social.EngineSocialNetwork;

/**
 * Dashboard tab
 */
public class DashboardTabView extends RelativeLayout {

    /** Tab */
    protected DashboardActivity.DashboardTab tab;

    /** Parent activity */
    protected DashboardActivity parentActivity;

    /** Fragment in detail */
    protected Fragment fragmentDetail;

    /**
     * Initialize tab
     * 
     * @param context Context
     * @param attrs Attributes
     * @param defStyle Default style
     */
    public DashboardTabView(Context context, AttributeSet attrs, int defStyle) {
        // Base for dashboard tabs; every hook is a no-op or returns false, so subclasses override
        // only what they use.
        super(context, attrs, defStyle);
    }

    /**
     * Initialize tab
     * 
     * @param context Context
     * @param attrs Attributes
     */
    public DashboardTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initialize tab
     * 
     * @param context Context
     */
    public DashboardTabView(Context context) {
        super(context);
    }

    /**
     * Initialize tab
     * 
     * @param tab Tab
     * @param parentActivity Parent activity
     * @param savedInstanceState Bundle
     */
    public void init(DashboardActivity.DashboardTab tab, DashboardActivity parentActivity, Bundle savedInstanceState) {
        // Must run before showLoader or showFragmentDetail, which dereference parentActivity.
        this.tab = tab;
        this.parentActivity = parentActivity;
    }

    /**
     * Bind to service and operation dispatcher
     */
    public void onBindToServiceOperationDispatcher() {
        // Default binding simply refreshes the tab.
        this.update();
    }

    /**
     * Update tab
     */
    public void update() {
        // Nothing to do
    }

    /**
     * Create new item
     */
    public void createNew() {
        // Nothing to do
    }

    /**
     * On activity result
     * 
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Data
     * @return Result indicating if activity result was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false so tabs that do not override report the result as unhandled.
        return false;
    }

    /**
     * Import data from social network
     * 
     * @param sn Social network
     */
    public void importFrom(EngineSocialNetwork.SN sn) {
        // Nothing to do
    }

    /**
     * Import data from Europass
     * 
     * @param fileBase64 Europass file in Base64
     */
    public void importFromEuropass(String fileBase64) {
        // Nothing to do
    }

    /**
     * Check if tab is being edited or not. This is usually for case when tab have "Action mode".
     * 
     * @return True if in edit mode, false otherwise
     */
    public boolean isEditing() {
        return false;
    }

    /**
     * Save changes
     */
    public void save() {
        // Nothing to do
    }

    /**
     * Cancel changes
     */
    public void cancelChanges() {
        // Nothing to do
    }

    /**
     * Handle navigation up event
     * 
     * @return True if event was handled, false otherwise
     */
    public boolean navigationUpHandled() {
        // False lets the caller handle up itself.
        return false;
    }

    /**
     * Check if navigate up is supported
     * 
     * @return True if navigate up is supported, false otherwise
     */
    public boolean canNavigateUp() {
        return false;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    protected void showLoader(boolean isLoading) {
        this.parentActivity.showLoader(isLoading);
    }

    /**
     * Show fragment in detail
     * 
     * @param fragment Fragment to present
     */
    public void showFragmentDetail(Fragment fragment) {
        // The fragment is recorded before the activity shows it, so subclasses can check
        // fragmentDetail in their up handling; subclasses clear it on dismissal.
        this.fragmentDetail = fragment;
        this.parentActivity.showFragmentDetail(this.fragmentDetail);
    }
}
