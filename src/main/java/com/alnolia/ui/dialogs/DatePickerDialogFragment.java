/*
 * Wraps a platform DatePickerDialog in a DialogFragment. It opens on a given date, or on the
 * current date when none is given, and reports the chosen day to the caller's OnDateSetListener.
 * onCreateDialog builds the dialog and its buttons; onCreateView then sets the title on it.
 */
package com.alnolia.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.alnolia.R;
import com.alnolia.model.ICVDate;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

	private Calendar date;
	private DatePickerDialog.OnDateSetListener listenerDateSet;
	
	/**
	 * A null date leaves the Calendar at the current date and time.
	 */
	public DatePickerDialogFragment(ICVDate d, DatePickerDialog.OnDateSetListener listener) {
		super();
		listenerDateSet = listener;
		date = Calendar.getInstance();
		if(d != null){
			date.setTime(d);
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        // getDialog() is available here because DialogFragment calls onCreateDialog before
        // onCreateView.
        getDialog().setTitle(getString(R.string.ui_profile_setDate));
        return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        final int year = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, matching what DatePickerDialog expects, so no adjustment
        // is needed.
        final int month = date.get(Calendar.MONTH);
        final int day = date.get(Calendar.DAY_OF_MONTH);
		
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), listenerDateSet, year, month, day);
        // Close does nothing beyond the platform's dismissal, so the listener is not called.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ui_close), new DialogInterface.OnClickListener() {
        	
        	@Override
        	public void onClick(DialogInterface dialogInterface, int which) {
        	}
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	
        	@Override
        	public void onClick(DialogInterface dialogInterface, int which) {
        		// Reports the picker's current year, zero-based month and day to the listener,
        		// only on API 16 and above and only when a listener was given.
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        			
        			if(listenerDateSet != null) {
            			final DatePicker datePicker = dialog.getDatePicker();
            			listenerDateSet.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        			}
                }
        	}
        });
        
        return dialog;
	}
	
}
