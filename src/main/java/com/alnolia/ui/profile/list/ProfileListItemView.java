/*
 * Base for one labeled row of a profile form that holds a value of type V. setup must run first:
 * it finds the label and draws the title, with a red leading asterisk when the item is mandatory.
 * initialize then records the item's name and the starting value that needToBeSaved later compares
 * with getValue. Subclasses supply getValue and isValueNull and call onValueChanged on edits,
 * which passes the current value to the registered listener.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alnolia.R;
import com.alnolia.ui.views.ICVTextView;

public abstract class ProfileListItemView<V> extends LinearLayout
{
    /**
     * Receives value updates and error messages; it may be null, so each call checks first.
     */
    protected OnValueChanged<V> listener;
    /**
     * Baseline for needToBeSaved, set by initialize.
     */
    protected V initialValue;
    
    protected ICVTextView label;
    private  String name;
    private boolean isMandatory = false;
    private String title;
    
    public ProfileListItemView(Context context)
    {
        super(context);
    }

    public ProfileListItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    public ProfileListItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setMandatory(boolean isMandatory)
    {
        // Before setup the label is null and this draws nothing; setup draws the label again
        // later.
        this.isMandatory = isMandatory;
        this.initForMandatory();
    }
    
    public void setup(FragmentManager fm, String title)
    {
        this.title = title;
        label = (ICVTextView)findViewById(R.id.label);
        label.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        
        // Only vertical rows get label padding here; horizontal rows keep whatever padding the
        // label already has.
        if(this.getOrientation() == VERTICAL)
        {
            int p = getResources().getDimensionPixelSize(R.dimen.padding);
            label.setPadding(p, p, p, 0);
        }
        
        initForMandatory();
    }
    
    public void initForMandatory()
    {
        if(label != null)
        {
            // For example, the title "Name" becomes "* Name" when the item is mandatory.
            String sCompleteTitle = (isMandatory ? "* " : "") + title;
            SpannableStringBuilder spannable = new SpannableStringBuilder(sCompleteTitle);
            
            // Color the leading asterisk of mandatory fields
            if(isMandatory)
            {
                ForegroundColorSpan primarySpan = new ForegroundColorSpan(getResources().getColor(R.color.red));
                // The span covers index 0 up to 1, only the asterisk.
                spannable.setSpan(primarySpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            label.setText(spannable);
        }
    }
    
    /**
     * True when the item is mandatory and the subclass's isValueNull calls the current value
     * empty.
     */
    public boolean checkForMandatory()
    {
        return isMandatory && isValueNull(getValue());
    }
    
    public void initialize(String name, V value)
    {
        this.name = name;
        this.initialValue = value;
        checkForMandatory();
    }
    
    /**
     * No-op by default; subclasses may override it.
     */
    public void forceReset(V newValue)
    {
        
    }

    public abstract V getValue();
    public abstract boolean isValueNull(V value);
    
    /**
     * Empty to empty is no change, and a switch between empty and non-empty is a change; otherwise
     * equals decides. For example, initial "Ann" and current "Ann " give true. The emptiness tests
     * come first, so equals runs only when isValueNull called initialValue non-empty.
     */
    public boolean needToBeSaved()
    {
        V value = getValue();
        boolean isValueNull = isValueNull(value);
        boolean isInitialValueNull = isValueNull(initialValue);
        
        if(isInitialValueNull && isValueNull)
            return false;
        
        if((!isInitialValueNull && isValueNull) || (isInitialValueNull && !isValueNull))
            return true;
        
        return !initialValue.equals(value);
    }

    public String getName()
    {
        return name;
    }

    public void setOnValueChangedListener(OnValueChanged<V> listener)
    {
        this.listener = listener;
    }

    protected void onValueChanged()
    {
        checkForMandatory();
        
        if(listener != null)
            listener.onValueChanged(getValue());
    }

    public static interface OnValueChanged<V>
    {
        public void onValueChanged(V newValue);
        public void showError(String error);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Half opacity marks a disabled row, and enabling restores full opacity.
        setAlpha(enabled ? 1.f : 0.5f);
    }
}
