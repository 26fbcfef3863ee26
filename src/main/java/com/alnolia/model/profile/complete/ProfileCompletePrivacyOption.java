package com.alnolia.model.profile.complete;

/**
 * Holds the two privacy strings, privacyDef and privacyModified.
 */
public class ProfileCompletePrivacyOption extends ProfileCompleteItem {

    public String privacyDef;
    public String privacyModified;

}
