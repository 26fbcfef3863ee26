package com.alnolia.model.profile.complete;

/**
 * Options whose entries each have a name, a label and a boolean value.
 */
public class ProfileCompletePrintOption extends ProfileCompleteItem {

    public class ProfileCompletePrint {
        public String name;
        public String label;
        public boolean value;
    }

    public ProfileCompletePrint[] printNvlDtoList;

}
