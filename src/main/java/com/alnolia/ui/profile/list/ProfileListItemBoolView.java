/*
 * Edits a boolean with a Switch. setup finds the switch and disables it, and initialize sets its
 * state without reporting a change, then hooks the listener and enables it. getValue reads the
 * switch directly.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alnolia.R;

public class ProfileListItemBoolView extends ProfileListItemView<Boolean> {

    private Switch buttonSwitch;

    public ProfileListItemBoolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileListItemBoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListItemBoolView(Context context) {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title) {
        super.setup(fm, title);
        buttonSwitch = (Switch) findViewById(R.id.button_switch);
        // Stays disabled until initialize has given it a state.
        buttonSwitch.setEnabled(false);
    }

    @Override
    public void initialize(String name, Boolean value) {
        super.initialize(name, value);
        // Detaching the listener first keeps the setChecked below from calling onValueChanged
        // during setup of the value.
        buttonSwitch.setOnCheckedChangeListener(null);
        // No stored value yet shows the switch off.
        buttonSwitch.setChecked(value != null && value);
        buttonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onValueChanged();
            }
        });
        buttonSwitch.setEnabled(true);
    }

    @Override
    public Boolean getValue() {
        // Reads the live switch state, so this returns false rather than null even when initialize
        // got null.
        return buttonSwitch.isChecked();
    }

    @Override
    public boolean isValueNull(Boolean value) {
        return value == null;
    }

}
