/*
 * Adds time of day to ICVDate's text forms, while equality and hashing stay inherited and
 * day-only.
 */
package com.alnolia.model;

import java.text.SimpleDateFormat;

public class ICVDateTime extends ICVDate{
    public static final SimpleDateFormat formatterJSON=  new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
    public static final SimpleDateFormat formatter=  new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public String getLabel() {
        return  formatter.format(this);
    }

    @Override
    public String toJSON() {
        return  formatterJSON.format(this);

    }


}
