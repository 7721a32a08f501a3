/*
 * App-wide feature switches read from the bundled metadata; missing keys read false.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
}
