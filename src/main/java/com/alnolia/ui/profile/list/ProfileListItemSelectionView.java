/*
 * String list item whose value is picked from a fixed array through a single-choice dialog. Call
 * setup first, because it finds labelValue and makes a tap open the dialog. Then call setItems
 * before initialize, because initialize maps the value to an index and shows either the display
 * label or the raw value in labelValue. In the dialog, selected changes on every tap. OK keeps the
 * choice, updates the text and fires onValueChanged, while Close or cancel puts the earlier index
 * back.
 */
package com.alnolia.ui.profile.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.alnolia.R;
import com.alnolia.ui.views.ICVTextView;

public class ProfileListItemSelectionView extends
        ProfileListItemStringView
{
    /**
     * Stored values; the item's value is items[selected].
     */
    private String[] items;
    /**
     * Display labels, parallel to items by index; they are shown in the dialog and, by default, in
     * labelValue.
     */
    private String[] itemsLabel;
    /**
     * One index that reads both arrays.
     */
    private int selected;

    protected ICVTextView labelValue;
    /**
     * When true, initialize shows items[selected] in labelValue instead of itemsLabel[selected];
     * the OK button writes the display label either way.
     */
    private boolean useValueDescriptionInButton = false;
    
    public ProfileListItemSelectionView(Context context)
    {
        super(context);
    }

    public ProfileListItemSelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProfileListItemSelectionView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setup(FragmentManager fm, String title)
    {

        super.setup(fm, title);

        // A missing label_value view makes the setPadding call below fail.
        labelValue = (ICVTextView)findViewById(R.id.label_value);

        int p = getResources().getDimensionPixelSize(R.dimen.padding);

        // The label gets no bottom padding and the value no top padding, so the two read as one
        // stacked block.
        label.setPadding(p, p, p, 0);
        labelValue.setPadding(p, 0, p, p);
        
        this.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialogSelection();
            }
        });
    }

    @Override
    public void initialize(String name, String value)
    {
        super.initialize(name, value);

        // A null or unmatched value gives index 0, so the first entry is shown and later returned
        // by getValue.
        this.selected = this.getIndex(value);
        if(!useValueDescriptionInButton)
            labelValue.setText(selected != -1 && itemsLabel != null ? itemsLabel[selected] : null);
        else
            labelValue.setText(selected != -1 && items != null ? items[selected] : null);
    }

    @Override
    public String getValue()
    {
        // Needs setItems with a non-empty array beforehand; otherwise this indexing throws.
        return items[selected];
    }

    @Override
    public boolean isValueNull(String value)
    {
        // An empty string counts as no value, the same result the parent's TextUtils check gives.
        return value == null || value.isEmpty();
    }

    /**
     * Linear search for the first equal entry. For example, items {"m","f"} with value "f" gives
     * 1, while null items, a null value or no match all give 0.
     */
    private int getIndex(String value)
    {
        int idx = 0;
        if(items != null && value != null)
            for(String item : items)
            {
                if(item.equals(value))
                    return idx;
                idx++;
            }

        return 0;
    }

    private void showDialogSelection()
    {
        // Tapping an entry changes selected at once, so this copy lets Close, or cancelling the
        // dialog, restore the earlier choice.
        final int current = selected;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(label.getText());

        // Preselects the current index; each tap overwrites selected before the user confirms
        // anything.
        builder.setSingleChoiceItems(itemsLabel, selected, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selected = which;
            }
        });

        builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Shows the display label, then onValueChanged reports getValue,
                                // which is items[selected].
                                labelValue.setText(itemsLabel[selected]);
                                onValueChanged();
                                dialog.dismiss();
                            }
                        });

        builder.setNegativeButton(R.string.ui_close,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                selected = current;
                                dialog.dismiss();
                            }
                        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                selected = current;
                            }
                        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both arrays must share order and length, since one index reads both. Call this before
     * initialize so the value can be matched.
     */
    public void setItems(String[] items, String[] itemsLabel)
    {
        this.itemsLabel = itemsLabel;
        this.items = items;
    }

    public void setUseValueDescriptionInButton(boolean useValueDescriptionInButton)
    {
        this.useValueDescriptionInButton = useValueDescriptionInButton;
    }
}
