package com.alnolia.model.profile;

import com.alnolia.services.RequestPayload;

import java.io.Serializable;

/** Filled for profile creation request. */
public class ProfileToCreateNotLocalized extends RequestPayload implements Serializable {

  /** Profile name. */
  public String name;

}
