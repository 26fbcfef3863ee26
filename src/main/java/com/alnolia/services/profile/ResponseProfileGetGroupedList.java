/*
 * Reads a grouped list whose data is a list of maps, each from a group id to that group's items.
 * getGroups turns each map into a Group in list order. A Group splits its id at the first
 * underscore into a numeric id and a name.
 */
package com.alnolia.services.profile;

import com.alnolia.model.DataItem;
import com.alnolia.services.Response;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ResponseProfileGetGroupedList extends Response {

    /**
     * Each map is read as one group; only its first key is used.
     */
    public List<HashMap<String, List<DataItem>>> data;

    public int getGroupsCount() {
        // Null data counts as zero groups.
        return data == null ? 0 : data.size();
    }

    public List<Group> getGroups() {
        // An empty list is returned when data is null, never null.
        List<Group> sections = new LinkedList<>();
        if (data != null) {
            Group section;
            for (HashMap<String, List<DataItem>> sectionData : data) {
                section = new Group();
                // An empty map makes next() throw NoSuchElementException; with several keys,
                // whichever the HashMap iterates first is used.
                section.groupId = sectionData.keySet().iterator().next();
                section.items = sectionData.get(section.groupId);
                sections.add(section);
            }
            return sections;
        } else {
            return sections;
        }
    }

    public class Group {

        public String groupId;
        public List<DataItem> items;

        public String getName() {
            // For "12_Skills" this returns "Skills"; with no underscore, indexOf gives -1 and the
            // whole id is returned.
            int index = groupId.indexOf("_");
            return groupId.substring(index + 1);
        }

        public int getId() {
            int index = groupId.indexOf("_");
            // For "12_Skills" this returns 12. With no underscore, substring(0, -1) throws, and a
            // non-numeric prefix makes parseInt throw NumberFormatException.
            String id = groupId.substring(0, index);
            return Integer.parseInt(id);
        }

        public Group copy() {
            Group group = new Group();
            group.groupId = groupId;
            // The copy gets a new list holding the same DataItem objects, so adding or removing
            // items in it leaves the original list unchanged.
            group.items = new LinkedList<>();
            group.items.addAll(items);
            return group;
        }
    }
}
