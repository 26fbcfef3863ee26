/*
 * Multi-line variant of the string item: after the parent's setup, it gives the field even padding
 * on all sides and a minimum height of three lines.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;

import com.alnolia.R;

public class ProfileListItemTextView extends ProfileListItemStringView
{

    public ProfileListItemTextView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ProfileListItemTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProfileListItemTextView(Context context)
    {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title)
    {
        super.setup(fm, title);

        int p = getResources().getDimensionPixelSize(R.dimen.padding);
        // Replaces the parent's zero top padding. The layout must contain the field view, because
        // this call has no null check like the parent's.
        field.setPadding(p, p, p, p);
        field.setMinLines(3);
    }

    @Override
    public void initialize(String name, String value)
    {
        super.initialize(name, value);
    }

}
