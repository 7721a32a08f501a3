/*
 * Holds one feed entry as stored and as shown in a list row: its text, date, media enclosure,
 * playback position, read, star and deleted marks, and a back reference to its Feed. compare and
 * applyChange work as a pair over the same six fields: title, read, star, deleted, position and
 * duration. A list can test whether a fresh copy would change a row and then copy in only that
 * change. The public download and player fields sit outside both methods, so they never make two
 * items differ.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

public class FeedItem {
    /**
     * Only one value exists, and every new item starts with it.
     */
    public enum FlagEnum {None}

    private Long feedItemId;
    private Feed feed;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration; // seconds
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    // Download and player state shown in the row; never stored.
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /**
     * The media URL is the enclosure link itself, so an item without an enclosure returns null.
     */
    public String getMediaUrl() {
        return enclosureLink;
    }

    // True when what a row shows is the same.
    public boolean compare(FeedItem other, ApplicationContext app) {
        // A null other counts as different. The app argument is not read.
        if (other == null)
            return false;
        // Objects.equals treats two nulls as equal, so two items that both lack a title or
        // position still match.
        return Objects.equals(title, other.title)
                && isRead == other.isRead
                && isStar == other.isStar
                && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, other.enclosureDuration);
    }

    // Copies what compare() looks at.
    public void applyChange(FeedItem other) {
        // A null source leaves this item unchanged.
        if (other == null)
            return;
        // This copies exactly the fields compare checks, so compare(other, app) is true right
        // after; for example, if other is read and this is not, compare is false until this copy
        // sets isRead. The id, link, feed and download fields keep their old values.
        title = other.title;
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        enclosureDuration = other.enclosureDuration;
    }
}
