/*
 * Text view whose padding, colour and size are applied in setup(), which every constructor calls
 * and subclasses extend. setRed switches between the red and normal colours. ICVTextSize passes
 * its value to TextView.setTextSize(float), which treats it as scaled pixels.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alnolia.R;

public class ICVTextView extends TextView
{
    public enum ICVTextSize
    {
        XBIG(25),
        BIG(22),
        MEDIUM(19),
        NORMAL(17),
        SMALL(13),
        XSMALL(10);

        /**
         * Size in sp, e.g. MEDIUM sets 19sp.
         */
        private int size;

        ICVTextSize(int size)
        {
            this.size = size;
        }

        public void set(TextView textView)
        {
            textView.setTextSize(size);
        }
    }

    public ICVTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setup();
    }

    public ICVTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setup();
    }

    public ICVTextView(Context context)
    {
        super(context);

        setup();
    }

    /**
     * Also runs through subclass overrides during the superclass constructor, before any subclass
     * fields are assigned.
     */
    protected void setup()
    {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        setPadding(padding, padding, padding, padding);

        setRed(false);
        setTextSize(ICVTextSize.NORMAL);
    }

    public void setRed(boolean isRed)
    {
        if (isRed)
        {
            setTextColor(getResources().getColor(R.color.red));
        }
        else
        {
            setTextColor(getResources().getColor(R.color.text_normal));
        }
    }

    public void setTextSize(ICVTextSize sizeType)
    {
        sizeType.set(this);
    }
}
