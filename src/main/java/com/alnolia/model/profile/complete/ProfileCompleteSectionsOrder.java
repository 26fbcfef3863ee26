package com.alnolia.model.profile.complete;

/**
 * Section entries, each with a name, a label and an integer value.
 */
public class ProfileCompleteSectionsOrder extends ProfileCompleteItem {

    public class ProfileCompleteSectionOrder {

        public ProfileCompleteSectionOrder() {
        }

        public String name;
        public String label;
        public int value;

    }

    public ProfileCompleteSectionOrder[] sectionOrderNvlDtoList;

}
