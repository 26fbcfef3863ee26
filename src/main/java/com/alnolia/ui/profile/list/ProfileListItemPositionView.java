/*
 * Abstract list item whose value is a Position. Its setup and initialize only defer to the base
 * item. Concrete subclasses must give bodies for four lifecycle-named callbacks and for
 * forceReset, which the base class otherwise leaves as a no-op.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

public abstract class ProfileListItemPositionView extends ProfileListItemView<Position>
{
    public ProfileListItemPositionView(Context context,
            AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ProfileListItemPositionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProfileListItemPositionView(Context context)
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

    /**
     * Abstract, so every concrete subclass needs a body here, even an empty one, as the
     * unavailable-map item has.
     */
    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onResume();

    public abstract void onDestroy();

    public abstract void onLowMemory();

    /**
     * Declared abstract again so the base class's empty forceReset no longer counts and each
     * subclass must choose its own reset behavior.
     */
    @Override
    public abstract void forceReset(Position value);
}
