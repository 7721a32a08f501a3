/*
 * Hosts the item list. It builds a FeedItemListFragment from the launch or search intent and swaps
 * it into the content frame. The fragment then steers the toolbar, tab strip, bottom bar and app
 * bar through the public methods. setCurrentFragment records which fragment gets the first say on
 * the toolbar's up action and the back key, and the activity pops the back stack when that
 * fragment passes. The activity also tracks whether the app bar is fully scrolled away, reads the
 * unread count from the shared database helper, and opens a tapped item's link in an outside
 * viewer.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.daily.science.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

import app.common.Logger;
import app.core.AppTypes.DisplayType;
import app.feed.FeedItemListFragment;
import app.widget.HostCallbacks;

public class MainActivity extends AppCompatActivity implements FeedItemListFragment.FeedItemListListener {
    // Flags of getListOptions: what a list row shows beside the title.
    public static final int LIST_OPTION_FEED = 1;
    public static final int LIST_OPTION_DATE = 2;

    /**
     * The application object, whose database helper refreshCounts reads.
     */
    private ApplicationContext app;
    private AppBarLayout appBarLayout;
    private View tabFrame;
    private View contentFrame;
    private View bottomBar;
    private TextView unreadCount;
    private Fragment currentFragment;
    private boolean appBarHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        // Hidden means scrolled by the full range. With a range of 168 px, an offset of -168
        // counts as hidden and -100 does not. Offset 0 always counts as shown, even when the range
        // is 0.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, offset) ->
                appBarHidden = offset != 0 && -offset >= layout.getTotalScrollRange());
        tabFrame = findViewById(R.id.home_tab_frame);
        contentFrame = findViewById(R.id.main_content_frame);
        bottomBar = findViewById(R.id.bottom_bar);
        unreadCount = findViewById(R.id.unread_count);
        // The bottom sheet starts hidden, so nothing covers the list until something expands it.
        BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_HIDDEN);

        // The launch intent's extras are the list's arguments: none gives the list of all items.
        if (savedInstanceState == null) {
            // This runs only on a fresh start, because a restore brings back the earlier fragment
            // by itself. The first list is kept off the back stack, so back from it leaves the
            // activity.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
                showSearch(getIntent().getStringExtra(SearchManager.QUERY), false);
            else
                showList(getIntent().getExtras(), false);
        }
        // Runs on restore too, so the count is current after a rotation.
        refreshCounts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only searches are handled here, and they go on the back stack so back returns to the
        // list that was showing. Any other new intent is ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            showSearch(intent.getStringExtra(SearchManager.QUERY), true);
    }

    /**
     * Search lists always hide the tab strip. A null query is passed on to the list as it is.
     */
    private void showSearch(String query, boolean addToBackStack) {
        Bundle b = new Bundle();
        b.putString("DisplayType", "Search");
        b.putString("SearchTerm", query);
        b.putBoolean("HideTabStrip", true);
        showList(b, addToBackStack);
    }

    /**
     * replace removes whatever the content frame holds, so only the newest list stays attached
     * there, under one tag.
     */
    private void showList(Bundle args, boolean addToBackStack) {
        FeedItemListFragment fragment = new FeedItemListFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A fragment that implements HostCallbacks takes over the up action entirely, and
        // otherwise the host pops the back stack. Returning true stops the system's own up
        // navigation.
        if (currentFragment instanceof HostCallbacks)
            ((HostCallbacks) currentFragment).onHostAction();
        else
            handleHostAction();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the fragment returns false.
        if (currentFragment instanceof HostCallbacks && ((HostCallbacks) currentFragment).onBackPressed())
            return;
        super.onBackPressed();
    }

    // The toolbar's action when the fragment leaves it to the host: up to the previous list.
    public void handleHostAction() {
        // With an empty back stack this does nothing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
    }

    public boolean isBottomBarShown() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * endAction runs at once, right after the change, because nothing is animated. showBottomBar
     * below works the same way.
     */
    public void hideBottomBar(Runnable endAction) {
        bottomBar.setVisibility(View.GONE);
        // The padding must follow every visibility change, or the list would stay padded or run
        // under the bar.
        updateBottomLayout();
        if (endAction != null)
            endAction.run();
    }

    public void showBottomBar(Runnable endAction) {
        bottomBar.setVisibility(View.VISIBLE);
        updateBottomLayout();
        if (endAction != null)
            endAction.run();
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void resetToolbar() {
        setToolbarTitle(getString(R.string.app_name));
        // The up arrow shows only while the back stack has an entry for handleHostAction to pop.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public boolean isAppBarHidden() {
        return appBarHidden;
    }

    public void showAppBar(Runnable endAction, boolean animate) {
        // The flag is cleared at once instead of waiting for the offset listener, so
        // isAppBarHidden reads false right away. endAction does not wait for the animation.
        appBarLayout.setExpanded(true, animate);
        appBarHidden = false;
        if (endAction != null)
            endAction.run();
    }

    // Keeps the list clear of the bottom bar while the bar shows.
    public void updateBottomLayout() {
        // For example, a shown bar 56 px high gives a bottom padding of 56 and a hidden one gives
        // 0. Before layout getHeight is 0, so the padding stays 0 until this runs again.
        int bottom = isBottomBarShown() ? bottomBar.getHeight() : 0;
        contentFrame.setPadding(contentFrame.getPaddingLeft(), contentFrame.getPaddingTop(), contentFrame.getPaddingRight(), bottom);
    }

    public void refreshCounts() {
        // Queries the database on the calling thread.
        unreadCount.setText(getString(R.string.unread_count, app.databaseHelper.getUnreadCount()));
    }

    public int getListOptions() {
        // Both flags are always set, which gives 3.
        return LIST_OPTION_FEED | LIST_OPTION_DATE;
    }

    /**
     * Builds the list arguments under the same keys showSearch uses, but for one module's list.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        Bundle b = new Bundle();
        b.putString("DisplayType", type);
        b.putLong("ModuleId", moduleId);
        b.putBoolean("HideTabStrip", hideTabStrip);
        showList(b, addToBackStack);
    }

    // Opens the tapped item's link in a viewer that Android offers.
    @Override
    public void showFeedItems(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                              int pageIndex, boolean allLoaded, int position, Long moduleId) {
        // Only the item at position is used, and the other arguments are ignored. An item without
        // a link is skipped, and a link no app can open is only logged.
        FeedItem item = items.get(position);
        if (item == null || item.getLink() == null)
            return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        } catch (ActivityNotFoundException ex) {
            Logger.error(ex);
        }
    }
}
