/*
 * Row view filled from an inflated layout, whose children (label, icon, next arrow, divider and
 * hidden marker) it finds by fixed ids on each call. The resource overloads resolve or decode
 * first and then delegate to the bitmap-and-text setter. Every child except the divider is used
 * without a null check, so it must exist in the layout.
 */
package com.alnolia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnolia.R;
import com.alnolia.model.descriptor.Fonts;

public class ICVSectionRowView extends LinearLayout
{
    public ICVSectionRowView(Context context)
    {
        super(context);
    }

    public ICVSectionRowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ICVSectionRowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setFontFile(Fonts.FontFile fontFile)
    {
        ICVTextView label = (ICVTextView)findViewById(R.id.label);

        // A null font file, or one that yields no typeface, falls back to the default typeface.
        Typeface tf = fontFile == null ? null : fontFile.getTypeface(getContext());

        if (tf == null)
        {
            label.setTypeface(Typeface.DEFAULT);
        }
        else
        {
            label.setTypeface(tf);
        }
    }

    public void setSectionInfo(Bitmap icon, String text)
    {
        ImageView imageIcon = (ImageView)findViewById(R.id.image_icon);
        imageIcon.setImageBitmap(icon);
        // A null bitmap hides the icon. decodeResource returns null when a resource cannot be
        // decoded, so that also hides it.
        imageIcon.setVisibility(icon == null ? GONE : VISIBLE);

        ICVTextView label = (ICVTextView)findViewById(R.id.label);
        label.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
        label.setText(text);
    }

    public void setSectionInfo(int iconResourceId, int textResourceId)
    {
        String text = getResources().getString(textResourceId);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconResourceId);

        setSectionInfo(icon, text);
    }

    public void setSectionInfo(int iconResourceId, String text)
    {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconResourceId);

        setSectionInfo(icon, text);
    }

    public void setHighlighted(boolean isHighlighted)
    {
        ICVTextView label = (ICVTextView)findViewById(R.id.label);
        // Highlighted rows use the blue colour, others the normal text colour.
        label.setTextColor(getResources().getColor(isHighlighted ? R.color.blue : R.color.text_normal));
    }

    public void showIcon(boolean show)
    {
        findViewById(R.id.image_icon).setVisibility(show ? VISIBLE : GONE);
    }

    public void showNextArrow(boolean show)
    {
        findViewById(R.id.image_next).setVisibility(show ? VISIBLE : GONE);
    }

    public void hideDivider(boolean hide)
    {
        View view = findViewById(R.id.divider);

        if (view != null)
        {
            view.setVisibility(hide ? GONE : VISIBLE);
        }
    }

    public void setTextColor(int color)
    {
        ICVTextView label = (ICVTextView)findViewById(R.id.label);
        label.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Disabled rows are drawn at half opacity; enabling restores full opacity.
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setHidden(boolean hidden)
    {
        ImageView imageView = (ImageView)findViewById(R.id.image_hidden);
        // hidden shows the image_hidden marker; the row itself stays visible.
        imageView.setVisibility(hidden ? VISIBLE : GONE);
    }

}
