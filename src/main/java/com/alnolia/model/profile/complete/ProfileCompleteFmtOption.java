/*
 * Server entity holding fmtNvlDtoList, whose entries each carry a name, a label and a string
 * value.
 */
package com.alnolia.model.profile.complete;

public class ProfileCompleteFmtOption extends ProfileCompleteItem {

    public class ProfileCompleteFmt {
        public String name;
        public String label;
        public String value;
    }

    public ProfileCompleteFmt[] fmtNvlDtoList;

}
