/*
 * Server entity for one label, holding a code, its value and a custom flag.
 */
package com.alnolia.model.profile.complete;

public class ProfileCompleteCustomLabel extends ProfileCompleteItem {

    public String code;
    public String value;
    public boolean custom;

}
