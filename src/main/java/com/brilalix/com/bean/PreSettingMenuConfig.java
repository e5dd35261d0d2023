/*
 * Describes one setting-menu entry: id, title, two URL strings, a level, a section, a path and an
 * enabled flag, all through plain accessors with no checks. Unlike PreMainMenuConfig, it neither
 * nests children nor implements Comparator or Serializable, so any ordering must come from
 * elsewhere.
 */
package com.brilalix.com.bean;

public class PreSettingMenuConfig {
    private String id;
    private String aosUrl;
    private String title;
    private String iosUrl;
    /**
     * level is held as a String here, whereas PreMainMenuConfig uses an int, so the two values are
     * not interchangeable without parsing.
     */
    private String level;
    private String section;
    private String path;
    private boolean enabled;

    public String getAosUrl() {
        return aosUrl;
    }

    public String getId() {
        return id;
    }

    public String getIosUrl() {
        return iosUrl;
    }

    public String getLevel() {
        return level;
    }

    public String getPath() {
        return path;
    }

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAosUrl(String aosUrl) {
        this.aosUrl = aosUrl;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIosUrl(String iosUrl) {
        this.iosUrl = iosUrl;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
