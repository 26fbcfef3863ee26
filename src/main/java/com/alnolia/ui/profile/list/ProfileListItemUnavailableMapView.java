/*
 * Position item that never holds a value: getValue returns null and isValueNull reports true,
 * while the lifecycle hooks and forceReset do nothing. As a result, needToBeSaved is always false
 * for it, and checkForMandatory reports it missing whenever it is marked mandatory.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

public class ProfileListItemUnavailableMapView extends
        ProfileListItemPositionView
{
    public ProfileListItemUnavailableMapView(Context context,
            AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ProfileListItemUnavailableMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProfileListItemUnavailableMapView(Context context)
    {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title)
    {
        super.setup(fm, title);
    }

    @Override
    public void initialize(String name, Position initialValue)
    {
        super.initialize(name, initialValue);
    }

    @Override
    public Position getValue()
    {
        return null;
    }

    @Override
    public boolean isValueNull(Position value)
    {
        // Ignores the argument, so even a non-null initial Position counts as empty.
        return true;
    }

    /**
     * Empty bodies satisfy the abstract hooks declared by the position base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onLowMemory()
    {

    }

    /**
     * No value is kept, so there is nothing to reset.
     */
    @Override
    public void forceReset(Position newValue)
    {
        
    }
}
