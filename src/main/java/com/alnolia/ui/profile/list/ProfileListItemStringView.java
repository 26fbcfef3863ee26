/*
 * List item that edits free text in an EditText found in the layout. setup finds the field and
 * attaches a watcher that runs after each edit. The watcher may pass the text through
 * Utility.validateString, cuts it to maxLength, writes back any change, and reports the edit
 * unless a load is running. initialize sets the field's text with isResetting raised, so loading a
 * value does not fire onValueChanged. getValue reads the field's current text.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;

import com.alnolia.R;
import com.alnolia.ui.views.ICVEditText;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Utility;

public class ProfileListItemStringView extends ProfileListItemView<String>
{

    /**
     * May be null when the layout has no field view; each use in this class checks for that.
     */
    protected ICVEditText field;
    /**
     * Zero or less means no length limit.
     */
    private int maxLength = 0;
    /**
     * When true, each edit goes through Utility.validateString before the length check.
     */
    public boolean validateString;
    /**
     * Raised only inside initialize, so loading text does not count as a user change.
     */
    private boolean isResetting = false;
    
    public ProfileListItemStringView(Context context)
    {
        super(context);
    }

    public ProfileListItemStringView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProfileListItemStringView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ICVEditText getField()
    {
        return field;
    }

    @Override
    public void setup(FragmentManager fm, String title)
    {
        super.setup(fm, title);

        field = (ICVEditText)findViewById(R.id.field);
        if(field != null)
        {
            field.setHint("----");
            field.setGravity(Gravity.TOP);
            field.setTextSize(ICVTextView.ICVTextSize.NORMAL);

            int p = getResources().getDimensionPixelSize(R.dimen.padding);
            field.setPadding(p, 0, p, p);

            field.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Kept unchanged so it can be compared with the final text to decide whether
                    // the field must be rewritten.
                    String initialText = s == null ? "" : s.toString();
                    String text = initialText;
                    
                    if(validateString)
                    	text = Utility.validateString(text);

                    // Longer text is cut to maxLength characters and an error is shown. With a
                    // limit of 10, typing 12 characters keeps the first 10.
                    if(maxLength > 0 && text.length() > maxLength)
                    {
                        text = text.substring(0, maxLength);
                        if(listener != null)
                            listener.showError(getResources().getString(R.string.message_alert_data_tooLong));
                    	
                    }
                    
                    // Rewrite the field without re-triggering this watcher
                    if(!text.equals(initialText))
                    {
                        field.removeTextChangedListener(this);
                        field.setText(text);
                        // Moves the cursor to the end of the rewritten text so typing continues
                        // there.
                        field.setSelection(text.length());
                        field.addTextChangedListener(this);
                    }
                    
                    // Loaded text also passes through validation and trimming, but it is not
                    // reported as a change.
                    if(!isResetting)
                        onValueChanged();
                }
            });
        }
    }

    @Override
    public void initialize(String name, String value)
    {
        super.initialize(name, value);

        // Raised around setText because setText runs the watcher synchronously, before this method
        // continues.
        this.isResetting = true;
        if(field != null)
            field.setText(value == null ? null : value);
        this.isResetting = false;
    }

    @Override
    public String getValue()
    {
        // Returns the live text, not initialValue; needToBeSaved compares the two.
        return field != null ? field.getText().toString() : null;
    }

    @Override
    public boolean isValueNull(String value)
    {
        return TextUtils.isEmpty(value);
    }
    
    public void setMaxLength(int maxLength)
    {
    	this.maxLength = maxLength;
    }
}
