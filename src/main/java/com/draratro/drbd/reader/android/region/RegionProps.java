package com.draratro.drbd.reader.android.region;

// stores info for a region contained in multi_region.xml
public class RegionProps {
    /**
     * Only code has an explicit initial value; name and homeAuthUrl default to null anyway and
     * stay null when their XML entries are absent.
     */
    public String code = null;
    public String name;
    public String homeAuthUrl;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getHomeAuthUrl() {
        return homeAuthUrl;
    }
}
