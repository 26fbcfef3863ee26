package com.alnolia.model.profile;

import com.alnolia.services.RequestPayload;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Filled for profile creation request. */
public class ProfileToCreate extends RequestPayload implements Serializable {

  /** Locale. */
  public String langCode;

  /** Profile name. */
  public String name;


  /** Filled with current date and time. */
  public ProfileToCreate() {
    // The default name is the current time: day without padding, month abbreviated in the default
    // locale, two-digit year, then 24-hour hours and minutes.
    SimpleDateFormat formatter = new SimpleDateFormat("dMMMyy_HHmm");
    name = formatter.format(Calendar.getInstance().getTime());
  }
}
