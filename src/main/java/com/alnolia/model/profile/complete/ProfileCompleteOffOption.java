package com.alnolia.model.profile.complete;

/**
 * Options whose entries each have a name, a label and a double value.
 */
public class ProfileCompleteOffOption extends ProfileCompleteItem {

    public class ProfileCompleteOff {
        public String name;
        public String label;
        public double value;
    }

    public ProfileCompleteOff[] offNvlDtoList;

}
