/*
 * Wraps a profile's stored values, reading each field from the underlying DataItem by the name of
 * its Key constant. The source string is compared ignoring case to tell whether the profile was
 * imported from a social network or from Europass. Profiles compare by id.
 */
package com.alnolia.model.profile;

import com.alnolia.model.DataItem;
import com.alnolia.utilities.social.EngineSocialNetwork;

import java.io.Serializable;

/** Definition of single profile (per individual). */
public class Profile extends DataItem implements Serializable, Comparable<Profile> {


  /**
   * For example, the source "LinkedIn" returns LINKEDIN, and any value other than the two network
   * names, including null, returns null.
   */
  public EngineSocialNetwork.SN importedFrom() {

    return EngineSocialNetwork.SN.FACEBOOK.name().equalsIgnoreCase(getSource())
        ? EngineSocialNetwork.SN.FACEBOOK
        : EngineSocialNetwork.SN.LINKEDIN
            .name()
            .equalsIgnoreCase(getSource()) ? EngineSocialNetwork.SN.LINKEDIN : null;
  }

  public boolean isImportedFromEuropass() {

   return "europass".equalsIgnoreCase(getSource());
  }

  /**
   * Orders profiles ascending by id.
   */
  @Override public int compareTo(Profile another) {
   Long id = getId();
   return id.compareTo(another ==null ? null : Long.valueOf(another.getId()));
  }

  public String getLangCode(){
    return getString(Key.langCode.name());
  }


  public String getName(){
    return getString(Key.name.name());
  }

  public boolean isExternal(){
   return getBoolean(Key.external.name());
  }

  public String getSource(){
    return getString(Key.source.name());
  }

  public String getModelExport(){
    return getString(Key.modelExport.name());
  }

  public long getPhotoId(){
   return getLong(Key.photoId.name());
  }
  public boolean isPhotoCircle(){
    return getBoolean(Key.isPhotoCircle.name());
  }

}
