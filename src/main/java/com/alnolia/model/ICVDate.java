/*
 * Date subclass whose text forms and equality work at the level of a calendar day. formatterJSON
 * gives the yyyy.MM.dd form that DataItem stores, and formatter gives the dd.MM.yyyy display form.
 * Equal instances always hash alike, because hashCode mixes only the year, month and day.
 */
package com.alnolia.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ICVDate extends Date {

    public static final SimpleDateFormat formatterJSON = new SimpleDateFormat("yyyy.MM.dd");
    public static final SimpleDateFormat formatter=  new SimpleDateFormat("dd.MM.yyyy");

    public String getLabel(String fmt) {
        String s;
        if(fmt==null){
            // A null fmt falls back to the shared dd.MM.yyyy pattern; otherwise a new formatter is
            // built on each call.
            s=formatter.format(this);
        }else {
            SimpleDateFormat formatter=  new SimpleDateFormat(fmt);
            s=formatter.format(this);

        }
        return s;
    }

    public String toJSON() {
        return formatterJSON.format(this);
    }

    @Override
    public boolean equals(Object object){
        boolean success=false;
        if(object instanceof ICVDate){
            ICVDate date=(ICVDate)object;

            Calendar calThis= Calendar.getInstance();
            calThis.setTime(this);

            Calendar calObject= Calendar.getInstance();
            calObject.setTime(date);

            // Compares the calendar day in the default time zone, so two times on the same day are
            // equal; an object that is not an ICVDate is never equal.
            success= ( calThis.get(Calendar.DAY_OF_MONTH)==calObject.get(Calendar.DAY_OF_MONTH)
                    && calThis.get(Calendar.MONTH)==calObject.get(Calendar.MONTH)
                        && calThis.get(Calendar.YEAR)==calObject.get(Calendar.YEAR)
            );
        }

        return success;
    }

    @Override
    public int hashCode(){
        // Equal dates share the day, so the hash is taken from the day alone.
        Calendar calThis= Calendar.getInstance();
        calThis.setTime(this);
        return (calThis.get(Calendar.YEAR)*12+calThis.get(Calendar.MONTH))*31+calThis.get(Calendar.DAY_OF_MONTH);
    }
}
