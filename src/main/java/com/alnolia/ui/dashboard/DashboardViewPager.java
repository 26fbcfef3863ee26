package com.alnolia.ui.dashboard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager for Dashboard page
 */
public class DashboardViewPager extends ViewPager {

    /**
     * Create instance
     * 
     * @param context Context
     */
    public DashboardViewPager(Context context) {
        // Adds no behaviour over ViewPager; both constructors only forward, so it can be declared
        // in layouts.
        super(context);
    }

    /**
     * Create instance
     * 
     * @param context Context
     * @param attrs Attribute
     */
    public DashboardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
