/*
 * Picks M or F with a segmented selector. setup shows the title in the label at medium size and
 * finds the selector. initialize checks the matching segment with the listener detached.
 * onCheckedChanged maps the checked id back to a Gender and calls onValueChanged.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alnolia.R;
import com.alnolia.model.descriptor.schema.SchemaAttribute.Gender;
import com.alnolia.ui.views.ICVTextView.ICVTextSize;
import com.alnolia.ui.views.SegmentedGroup;

public class ProfileListItemGenderView extends ProfileListItemView<Gender> implements RadioGroup.OnCheckedChangeListener {

    private SegmentedGroup viewSelectorGender;

    private Gender value;

    public ProfileListItemGenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileListItemGenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListItemGenderView(Context context) {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title) {
        super.setup(fm, title);

        label.setTextSize(ICVTextSize.MEDIUM);
        // Unlike the date-type item, the label here shows the setup title.
        label.setText(title);

        // Only vertical layouts get this padding, which leaves no top gap between label and
        // selector.
        if (getOrientation() == LinearLayout.VERTICAL) {
            int p = getResources().getDimensionPixelSize(R.dimen.padding);
            label.setPadding(p, 0, p, p);
        }
        
        viewSelectorGender = (SegmentedGroup) findViewById(R.id.selector);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the two known segments falls back to M.
        if (checkedId == R.id.segmente_male) {
            value = Gender.M;
        } else if (checkedId == R.id.segmente_famale) {
            value = Gender.F;
        } else {
            value = Gender.M;
        }
        onValueChanged();
    }

    @Override
    public void initialize(String name, Gender initialValue) {
        super.initialize(name, initialValue);

        // Detached so that restoring the stored value with check() does not report a change.
        viewSelectorGender.setOnCheckedChangeListener(null);

        // A missing value defaults to M, so getValue is non-null after initialize.
        value = initialValue == null ? Gender.M : initialValue;

        switch (value) {
        case M:
            viewSelectorGender.check(R.id.segmente_male);
            break;
        case F:
            viewSelectorGender.check(R.id.segmente_famale);
            break;
        default:
            break;
        }

        viewSelectorGender.setOnCheckedChangeListener(this);
    }

    @Override
    public Gender getValue() {
        return value;
    }

    @Override
    public boolean isValueNull(Gender value) {
        return value == null;
    }

}
