/*
 * Plain data holder for a group's name, size, icon id, title id and display name, stored in public
 * fields with matching getters and setters and no checks on any value.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public class Group {
    public String groupName;
    public int groupSize;
    public int groupIconId;
    public String titleId;
    public String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public int getGroupIconId() {
        return groupIconId;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupSize() {
        return groupSize;
    }

    /**
     * Only icon id, name and size appear; title id and display name are left out, and an unset
     * name prints as null, e.g. "(Group: Icon ID = 7, Name = Manga, Size = 12)".
     */
    public String getLogString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("(Group: ");
        sb.append("Icon ID = ").append(getGroupIconId()).append(", ");
        sb.append("Name = ").append(getGroupName()).append(", ");
        sb.append("Size = ").append(getGroupSize());
        sb.append(")");
        return sb.toString();
    }

    public String getTitleId() {
        return titleId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGroupIconId(int groupIconId) {
        this.groupIconId = groupIconId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }
}
