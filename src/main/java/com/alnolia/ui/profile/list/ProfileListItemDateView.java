/*
 * Shows a date and lets the user change it through a picker dialog. setup finds the label and
 * button. A click notifies the editing listener and opens DatePickerDialogFragment seeded with the
 * current value. onDateSet rebuilds the date and checks it against the optional start and end
 * bounds. An in-range date is stored, shown and reported through onValueChanged, and an
 * out-of-range one only shows an error. initialize needs setup first, because it writes to
 * labelSelectedDate.
 */
package com.alnolia.ui.profile.list;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.alnolia.R;
import com.alnolia.model.ICVDate;
import com.alnolia.ui.dialogs.DatePickerDialogFragment;
import com.alnolia.ui.views.ICVTextView;

import java.util.Calendar;

public class ProfileListItemDateView extends ProfileListItemView<ICVDate> {

    private ICVTextView labelSelectedDate;

    private View buttonShowPickerDate;

    private ICVDate value;

    /**
     * Notified on each picker-button click, before the dialog is shown.
     */
    private OnEditingListener listenerEditing;

    public interface OnEditingListener {
        void onEditingListener();
    }

    public void setOnEditingListener(OnEditingListener listener) {
        this.listenerEditing = listener;
    }

    /**
     * Optional lower bound: a picked date after it is rejected in onDateSet. Null means no bound.
     */
    private ICVDate dateStart;

    /**
     * Optional upper bound: a picked date before it is rejected. Null means no bound.
     */
    private ICVDate dateEnd;

    private String dateFormat;

    public ProfileListItemDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileListItemDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListItemDateView(Context context) {
        super(context);
    }

    @Override
    public void setup(final FragmentManager fm, String title) {
        super.setup(fm, title);

        int p = getResources().getDimensionPixelSize(R.dimen.padding);
        label.setPadding(p, p, p, p);

        labelSelectedDate = (ICVTextView) findViewById(R.id.label_selected_date);
        buttonShowPickerDate = findViewById(R.id.button_show_piker_date);
        buttonShowPickerDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listenerEditing != null) {
                    listenerEditing.onEditingListener();
                }
                // The dialog starts at the current value and routes the chosen date to onDateSet
                // below.
                DialogFragment newFragment = new DatePickerDialogFragment(value,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            ProfileListItemDateView.this.onDateSet(year, monthOfYear, dayOfMonth);
                        }
                    });
                newFragment.show(fm, "dialogSetDate");
            }
        });
    }

    @Override
    public void initialize(String name, ICVDate initialValue) {
        // A missing initial value is replaced by the current time before super.initialize sees it.
        // The stored value is therefore non-null after this.
        Calendar calendar = Calendar.getInstance();
        if (initialValue == null) {
            ICVDate now = new ICVDate();
            now.setTime(calendar.getTimeInMillis());
            initialValue = now;
        }
        super.initialize(name, initialValue);

        value = initialValue;

        if (value != null) {
            calendar.setTime(value);
        }

        setSelectedDate();

        checkForMandatory();
    }

    /**
     * Refreshes the date text. It is called after every change to value or dateFormat, and when
     * enabling changes.
     */
    private void setSelectedDate() {
        if (value != null) {
            labelSelectedDate.setText(value.getLabel(dateFormat));
        } else {
            // Placeholder shown when no date is held.
            labelSelectedDate.setText("----");
        }
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        setSelectedDate();
    }

    @Override
    public ICVDate getValue() {
        return value;
    }

    @Override
    public boolean isValueNull(ICVDate value) {
        return value == null;
    }

    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        // getInstance starts at the current moment and only year, month and day are replaced. The
        // stored time of day is therefore when the user picked. monthOfYear is zero-based, as
        // DatePicker supplies it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        ICVDate newValue = new ICVDate();
        newValue.setTime(calendar.getTimeInMillis());

        // Example: with dateStart on 10 March, picking 5 March makes dateStart.after(newValue)
        // true. The error is shown and value keeps its old date.
        boolean isInvalidStart = this.dateStart != null && this.dateStart.after(newValue);
        boolean isInvalidEnd = this.dateEnd != null && this.dateEnd.before(newValue);

        if (isInvalidStart || isInvalidEnd) {
            listener.showError(getResources().getString(R.string.message_error_data_wrongDates));
        } else {
            value = newValue;
            setSelectedDate();
            onValueChanged();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        buttonShowPickerDate.setEnabled(enabled);
        setSelectedDate();
    }

    public void setDateStart(ICVDate dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateEnd(ICVDate dateEnd) {
        this.dateEnd = dateEnd;
    }

}
