/*
 * Lets the user pick whether a date attribute is a single date, ongoing, or a start and end pair,
 * using a segmented selector. It also uses the item's label to show the matching date text. setup
 * styles the label and finds the selector. initialize checks the right segment with the listener
 * detached, and onCheckedChanged maps the checked id back to a DateType and reports it. The label
 * text is refreshed only by updateDates or setDateFormat, which reuses the cached dates.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alnolia.R;
import com.alnolia.model.ICVDate;
import com.alnolia.model.descriptor.schema.SchemaAttribute.DateType;
import com.alnolia.ui.views.ICVTextView.ICVTextSize;
import com.alnolia.ui.views.SegmentedGroup;

public class ProfileListItemDateTypeView extends ProfileListItemView<DateType> implements RadioGroup.OnCheckedChangeListener {

    private SegmentedGroup viewSelectorDateType;

    private ICVDate startDate;

    private ICVDate endDate;

    /**
     * Current choice. After initialize it is never null.
     */
    private DateType value;

    /**
     * Format passed to ICVDate.getLabel. It is null until setDateFormat is called.
     */
    private String dateFormat;

    public ProfileListItemDateTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileListItemDateTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListItemDateTypeView(Context context) {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title) {
        super.setup(fm, title);

        label.setTextSize(ICVTextSize.SMALL);
        label.setTypeface(Typeface.DEFAULT);
        if (getOrientation() == LinearLayout.VERTICAL) {
            int p = getResources().getDimensionPixelSize(R.dimen.padding);
            label.setPadding(p, 0, p, p);
        }

        viewSelectorDateType = (SegmentedGroup) findViewById(R.id.selector);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the three known segments falls back to ONE.
        if (checkedId == R.id.segmente_one) {
            value = DateType.ONE;
        } else if (checkedId == R.id.segmente_on_going) {
            value = DateType.ONGOING;
        } else if (checkedId == R.id.segmente_both) {
            value = DateType.BOTH;
        } else {
            value = DateType.ONE;
        }
        onValueChanged();
    }

    @Override
    public void initialize(String name, DateType initialValue) {
        super.initialize(name, initialValue);

        // Detached so that check() below does not fire onCheckedChanged and report a change while
        // only restoring the stored value.
        viewSelectorDateType.setOnCheckedChangeListener(null);

        // A missing value defaults to BOTH, which differs from the ONE fallback for an unknown
        // segment id.
        value = initialValue == null ? DateType.BOTH : initialValue;

        switch (value) {
        case ONE:
            viewSelectorDateType.check(R.id.segmente_one);
            break;
        case BOTH:
            viewSelectorDateType.check(R.id.segmente_both);
            break;
        case ONGOING:
            viewSelectorDateType.check(R.id.segmente_on_going);
            break;
        default:
            break;
        }

        viewSelectorDateType.setOnCheckedChangeListener(this);
    }

    @Override
    public DateType getValue() {
        return value;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        // Re-renders the label with the cached dates so the new format shows at once.
        updateDates(startDate, endDate);
    }

    @Override
    public boolean isValueNull(DateType value) {
        return value == null;
    }

    public void updateDates(ICVDate startDate, ICVDate endDate) {
        // Cached so that a later setDateFormat can rebuild the text.
        this.startDate = startDate;
        this.endDate = endDate;

        String s = startDate != null ? startDate.getLabel(dateFormat) : null;
        String e = endDate != null ? endDate.getLabel(dateFormat) : null;

        // ONE, or a null value, shows the start label alone. BOTH gives "start - end" and ONGOING
        // gives "start - " plus the ongoing string.
        String text = s;

        if (value != null) {
            switch (value) {
            case BOTH:
                text = new StringBuilder().append(s).append(" - ").append(e).toString();
                break;
            case ONGOING:
                text = new StringBuilder().append(s).append(" - ").append(getResources().getString(R.string.attribute_statusDate_ongoing)).toString();
                break;
            default:
                break;
            }
        }

        label.setText(text);
    }

}
