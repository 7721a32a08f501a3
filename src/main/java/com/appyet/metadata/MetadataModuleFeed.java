/*
 * One bundled feed, tied to its module by ModuleId matching MetadataModule.Id.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Link;
    public String Title;
    public boolean IsAllowDelete;
}
