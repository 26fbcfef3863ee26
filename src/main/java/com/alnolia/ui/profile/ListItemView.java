/*
 * Draws one row of the profile lists. setup fills and styles the title and subtitle, hiding
 * whichever is null or empty. setHidden shows or hides a marker icon, and setImageLogo shows a
 * bitmap or hides the image when it is null. Every call looks its views up by id, so the inflated
 * layout must contain text_title, text_subtitle, image_hidden and image_logo.
 */
package com.alnolia.ui.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.ui.views.ICVTextView;

public class ListItemView extends RelativeLayout
{

    public ListItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ListItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListItemView(Context context)
    {
        super(context);
    }

    public void setup(Spanned title, Spanned subtitle)
    {
        // The padding is applied to the left and right only; top and bottom are set to 0.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        // An empty span counts as missing. For example, a title of length 0 is hidden in the same
        // way as a null one.
        boolean hideTitle = (title == null || title.length() == 0);
        boolean hideSubtitle = (subtitle == null || subtitle.length() == 0);

        ICVTextView textTitle = (ICVTextView) findViewById(R.id.text_title);
        textTitle.setPadding(padding, 0, padding, 0);
        textTitle.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
        textTitle.setTypeface(Typeface.DEFAULT_BOLD);
        textTitle.setText(title);
        textTitle.setVisibility((hideTitle) ? View.GONE : View.VISIBLE);

        ICVTextView textSubtitle = (ICVTextView) findViewById(R.id.text_subtitle);
        textSubtitle.setPadding(padding, 0, padding, 0);
        textSubtitle.setTextSize(ICVTextView.ICVTextSize.NORMAL);
        textSubtitle.setTextColor(Color.GRAY);
        textSubtitle.setText(subtitle);
        textSubtitle.setVisibility((hideSubtitle) ? View.GONE : View.VISIBLE);
    }

    protected void setHidden(boolean hidden)
    {
        ImageView imageView = (ImageView) findViewById(R.id.image_hidden);
        imageView.setVisibility((hidden) ? View.VISIBLE : View.GONE);
    }

    protected void setImageLogo(Bitmap bitmap)
    {
        ImageView imageView = (ImageView) findViewById(R.id.image_logo);
        imageView.setImageBitmap(bitmap);

        // A null bitmap hides the image view so that it takes no space in the row.
        boolean shouldHide = bitmap == null;
        imageView.setVisibility((shouldHide) ? View.GONE : View.VISIBLE);
    }
}
