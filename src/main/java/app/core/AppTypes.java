/*
 * Declares two enums naming the kinds of list content and screens.
 */
package app.core;

public class AppTypes {
    public enum DisplayType {
        Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
    }

    public enum ScreenType {
        FeedArticleView
    }
}
