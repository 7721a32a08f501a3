/*
 * Plain data holder for one app module as the rest of the app sees it: database id, Guid, type,
 * display name, layout, raw JSON settings and an active flag. FeedCache matches this Guid against
 * the bundled metadata modules to find a module's query.
 */
package com.appyet.data;

public class Module {
    private Long moduleId;
    private String guid;
    private String type;
    private String name;
    private String layout;
    private String jsonData;
    private boolean isActive;

    /**
     * Every reference field starts null and isActive false, so callers must set each value they
     * need.
     */
    public Module() {
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    // "Feed", "Media", "FeedGroup" or "FeedQuery".
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
