/*
 * One bundled module; feeds and queries point to it through ModuleId.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Type;
    public String Name;
    public String Layout;
    public String JsonData;
}
