/*
 * Section container whose R.id.label child receives the title. The resource overload resolves the
 * string and delegates to the text setter.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alnolia.R;

public class ICVSectionView extends LinearLayout
{
    public ICVSectionView(Context context)
    {
        super(context);
    }

    public ICVSectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ICVSectionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setSectionInfo(int textResourceId)
    {
        setSectionInfo(getResources().getString(textResourceId));
    }

    public void setSectionInfo(String text)
    {
        // The cast requires the label child to be an ICVSectionTextView.
        ICVSectionTextView label = (ICVSectionTextView)findViewById(R.id.label);
        label.setText(text);
    }

}
