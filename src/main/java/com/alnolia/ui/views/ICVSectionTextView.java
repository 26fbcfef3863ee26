/*
 * Section header text: ICVTextView's padding and size, with the header colour.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.alnolia.R;

public class ICVSectionTextView extends ICVTextView
{
    public ICVSectionTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setup();
    }

    public ICVSectionTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setup();
    }

    public ICVSectionTextView(Context context)
    {
        super(context);

        setup();
    }

    /**
     * ICVTextView's constructor already calls this override and each constructor here calls it
     * again, so it runs twice per instance.
     */
    @Override
    protected void setup()
    {
        super.setup();

        setTextColor(getResources().getColor(R.color.header));
    }
}
