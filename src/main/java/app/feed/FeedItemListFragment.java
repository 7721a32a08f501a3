package app.feed;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.ColorUtils;
import app.common.Logger;
import app.common.ScreenUtils;
import app.core.AppTypes.DisplayType;
import app.core.AppTypes.ScreenType;
import app.feed.adapter.FeedItemAdapter;
import app.helper.LocaleHelper;
import app.model.FeedGroupData;
import app.parser.feed.AtomParser;
import app.parser.feed.ParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;
import app.receiver.RefreshListener;
import app.receiver.RefreshReceiver;
import app.util.DisplayNames;
import app.util.DisplayUtils;
import app.util.MenuItemTinter;
import app.widget.HostCallbacks;
import app.widget.MenuBottomSheetDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.daily.science.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import f.h.a.d.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedItemListFragment extends Fragment
        implements RefreshListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks,
        HostCallbacks, LayoutPickerFragment.Listener {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    public ApplicationContext app;
    public MainActivity mainActivity;
    /**
     * Set in onCreate to 150 dp on tablets or 130 dp otherwise, converted to pixels with the
     * display metrics; for example 130 dp at density 2.0 gives 260 px.
     */
    public int thumbnailWidth;
    /**
     * Pixel padding computed in onCreate; applyLayout and insertPlaceholders add twice this value
     * to their width thresholds (padding*2 + 660 and padding*2 + 980) when they choose one or two
     * base columns.
     */
    public int padding;
    /**
     * Gutter of 2 dp converted to pixels in onCreate.
     */
    public int gutter;
    public ObservableRecyclerView recyclerView;
    /**
     * Created by setupScrollListener for the current GridLayoutManager; RefreshTask resets its
     * state so paging starts over after each refresh.
     */
    public EndlessScrollListener scrollListener;
    public MultiSwipeRefreshLayout swipeRefresh;
    public AppBarLayout appBarLayout;
    public TextView emptyView;
    /**
     * Created with the fragment; onRefresh uses it to switch the pull-to-refresh spinner off one
     * second after a pull.
     */
    public final Handler handler = new Handler();
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Chosen in onActivityCreated from the "DisplayType" argument, with All when there is none;
     * RefreshTask, LoadMoreTask and DeleteAllTask each switch on it to pick the query that loads
     * items.
     */
    public DisplayType displayType;
    /**
     * Stays null for lists opened without a ModuleId; in that case RefreshTask sets module to null
     * and onPrepareOptionsMenu hides the layout action.
     */
    public Long moduleId = null;
    /**
     * Only set for the Search display type; it is the query passed to searchFeedItems and the
     * first choice for the toolbar title in updateTitle.
     */
    public String searchTerm;
    /**
     * Preview-only arguments: previewLink is the feed address RefreshTask parses, previewTitle
     * becomes the preview feed title and toolbar title, and the first entry of previewImages, when
     * present, becomes the preview feed's image link.
     */
    public List<String> previewImages;
    public String previewTitle;
    public String previewLink;
    /**
     * Looked up by RefreshTask from modulesById, or replaced by a new empty Module when a preview
     * parses; applyLayout and insertPlaceholders read its layout, and showItemMenu does nothing
     * while it is null.
     */
    public com.appyet.data.Module module;
    /**
     * Null until the first RefreshTask finishes; showSortDialog sets it back to null so the next
     * refresh builds a new adapter through applyLayout instead of calling setItems.
     */
    public FeedItemAdapter adapter;
    /**
     * Saved layout-manager state from onPause, onSaveInstanceState, onViewStateRestored or a
     * rotation; applyLayout restores it into the next GridLayoutManager it creates and then clears
     * it, so each saved state is applied once.
     */
    public Parcelable listState;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * Host activity, cast in onAttach; openFeedItemList hands it the current items and paging
     * state.
     */
    public FeedItemListListener listener;
    /**
     * Looked up in onResume; until then updateTitle leaves the toolbar title unchanged.
     */
    public TextView appBarSearch;
    /**
     * Saved to and restored from the instance state bundle; no other use in this class.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Counts showRefreshDelayed calls since the last finishRefresh; the delayed spinner only turns
     * on while it is above zero.
     */
    public int refreshCount = 0;
    /**
     * RefreshTask sets it to the number of loaded items before placeholders are added, and
     * LoadMoreTask sets it to the adapter's count, which includes the null entries.
     */
    public int itemCount = 0;
    /**
     * -1 until onActivityCreated records the current orientation; onConfigurationChanged and
     * onResume compare against it to detect a rotation and rebuild the layout.
     */
    public int orientation = -1;
    /**
     * Each task field lets startRefreshTask, startReloadTask and the scroll listener start a new
     * task only when the previous one is absent or finished.
     */
    public RefreshTask refreshTask;
    public ReloadTask reloadTask;
    public LoadMoreTask loadMoreTask = null;
    public RefreshReceiver receiver;
    /**
     * Read from the "HideTabStrip" argument, defaulting to true; when true the activity's tab
     * strip is set to GONE.
     */
    public boolean hideTabStrip = true;
    /**
     * Number of pages appended by LoadMoreTask since the last refresh; RefreshTask resets it to 0.
     */
    public int pageIndex = 0;
    /**
     * Becomes true when a page comes back empty or with fewer than 50 items, after which
     * LoadMoreTask skips the query; RefreshTask clears it.
     */
    public boolean allLoaded = true;
    /**
     * Both tables are filled by RefreshTask from the database and handed to FeedItemAdapter;
     * feedsById is also stored into app.feedCache.feedsById, so other code reads the same table.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    public Hashtable<Long, Feed> feedsById;
    /**
     * Feed item id of the first fully visible row, remembered in onConfigurationChanged;
     * scrollToSavedItem scrolls back to it and always clears it.
     */
    public Long scrollAnchorId;
    /**
     * Size of the first page: 50, or the adapter's current count when that is larger, so a refresh
     * reloads everything already shown. LoadMoreTask starts its offsets at this value.
     */
    public long pageSize;
    /**
     * Set in onPause and cleared in onActivityCreated and onResume; being true when onResume runs
     * starts a ReloadTask to pick up changes made while away.
     */
    public boolean paused = false;
    /**
     * Separate handler so onPause can cancel every pending post on it with
     * removeCallbacksAndMessages(null).
     */
    public Handler delayHandler = new Handler();

    /**
     * Posted from onResume with a one-second delay; updateVisibleItems then re-posts it on the
     * fragment's view every second while the view exists.
     */
    public final Runnable visibleItemsUpdater = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };


    /**
     * Added in onResume and removed in onPause on the activity's bottom_sheet_frame behaviour;
     * when that sheet becomes hidden or collapsed the list is reloaded so changes made from the
     * sheet show up.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                // React to state change
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    startRefreshTask();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    startRefreshTask();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView carry out its default close behaviour.
        return false;
    }

    @Override
    public void onRefresh() {
        // The spinner from the pull is switched off after one second whatever the sync does;
        // RefreshTask's showRefreshDelayed can turn it back on if the local reload is still
        // running after 500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);

        // The local list reloads right away from the database; the network sync below runs
        // alongside it.
        startRefreshTask();

        // Previews never sync. A module of type "Feed" syncs only its own feeds, and any other
        // list asks for a full sync.
        if (displayType != DisplayType.Preview)
            if (module != null && module.getType().equals("Feed"))
                refreshModuleFeeds();
            else {
                // syncAll(true) runs only when no sync is already running, so repeated pulls do
                // not start extra syncs; the same toast appears in both cases.
                if (app.getRunningSyncCount() == 0) {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                    app.syncManager.syncAll(true);
                } else {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
    }

    @Override
    public void onHostAction() {
        // Forwards the host action to the activity.
        mainActivity.handleHostAction();
    }

    @Override
    public void onRefreshRequested(Intent intent) {
        // Reached through the RefreshListener interface that RefreshReceiver is given; the
        // database is only re-queried while this fragment is visible.
        try {
            // refresh screen
            if (isVisible())
                startRefreshTask();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Save recent query
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        // The query is stored in the recent-suggestions provider whose authority is the package
        // name plus ".suggestion.provider", in query-only mode, so the search view can offer it
        // again later.
        suggestions.saveRecentQuery(query, null);

        // Open search results
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Each submitted search opens a new retained list fragment that replaces the main content
        // and goes on the back stack, so Back returns to this list.
        FeedItemListFragment fragment = new FeedItemListFragment();
        Bundle b = new Bundle();
        b.putString("DisplayType", "Search");
        // The All list has no module: moduleId is null there and the search covers all items.
        if (moduleId != null)
            b.putLong("ModuleId", moduleId);
        b.putString("SearchTerm", query);
        b.putBoolean("HideTabStrip", true);
        fragment.setArguments(b);
        // A retained instance keeps its adapter across activity recreation, which lets
        // onActivityCreated reuse it instead of running RefreshTask again.
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        // Collapse action view
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        // Returning true tells SearchView the submit was handled here, so it does not launch its
        // own search.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Do nothing.
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Do nothing.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // setQuery with submit set to true sends the suggestion through onQueryTextSubmit, which
        // saves it and opens the results list.
        String selected = getSuggestionText(position);
        searchView.setQuery(selected, true);
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the host.
        return false;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // An UP scroll state hides the activity's bottom bar and a DOWN state shows it again; the
        // media manager is told in both cases, and nothing happens when the bar is already in the
        // wanted state.
        if (scrollState == ScrollState.UP) {
            // Scroll Up
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                app.mediaManager.onBarsHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            // Scroll Down
            if (!mainActivity.isBottomBarShown()) {
                mainActivity.showBottomBar(null);
                app.mediaManager.onBarsShown();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the view exists: it wires views, reads arguments and either starts the first
        // load or reattaches an adapter kept from a retained instance.
        super.onActivityCreated(savedInstanceState);

        try {
            View rootView = getView();
            // App bar, tab layout and tab frame belong to the activity layout, so they are found
            // through the activity and not the fragment view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = rootView.findViewById(R.id.empty);
            if (app.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            // RecyclerView
            recyclerView = rootView.findViewById(R.id.feeditem_recycler);
            // Fixed size lets RecyclerView skip measuring itself again when items change.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // setup shared recyclerview pool
            recyclerView.setRecycledViewPool(app.recycledViewPool);


            // Initialize Swipe Refresh layout
            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            // Swipe gestures go to onRefresh.
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // Specify that swipe-to-refresh should be allowed when certain
            // child views are visible, to avoid conflicting with other
            // touch handling by this view's children.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);


            // Get extras
            Bundle extras = getArguments();
            // An argument bundle without "DisplayType" means the All list. Unknown names leave
            // displayType as it was.
            if (extras != null && extras.containsKey("DisplayType")) {
                // Get Extras
                String displayTypeName = extras.getString("DisplayType");
                // Lists opened without a ModuleId (search from the All list or a search intent)
                // have no module, and moduleId stays null.
                moduleId = extras.containsKey("ModuleId") ? extras.getLong("ModuleId") : null;

                // FeedItem List for Module
                if (displayTypeName.equals("Module")) {
                    displayType = DisplayType.Module;
                }
                // FeedItem List for Search
                else if (displayTypeName.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = extras.getString("SearchTerm");
                }
                // FeedItem List for filtered query
                else if (displayTypeName.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                }
                // FeedItem List for Feeds
                else if (displayTypeName.equals("Feed")) {
                    // "Feed" lists reuse the Module display type, so their items load through
                    // getModuleFeedItems with the given ModuleId.
                    displayType = DisplayType.Module;
                }
                // FeedItem List for Feed Group
                else if (displayTypeName.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                }
                // FeedItem List for Feed Preview
                else if (displayTypeName.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    // Preview lists carry everything RefreshTask needs to fetch and parse the feed
                    // address itself.
                    previewLink = extras.getString("PreviewLink");
                    previewTitle = extras.getString("PreviewTitle");
                    previewImages = extras.getStringArrayList("PreviewImages");
                }
                // Download Item List
                else if (displayTypeName.equals("Download")) {
                    displayType = DisplayType.Download;
                }
                // Media Item List
                else if (displayTypeName.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                displayType = DisplayType.All;
            }

            // Should hide TabStrip
            if (extras != null && extras.containsKey("HideTabStrip"))
                hideTabStrip = extras.getBoolean("HideTabStrip");
            else
                hideTabStrip = true;
            // The tab strip is hidden by default; only callers that pass HideTabStrip false keep
            // it.
            if (hideTabStrip)
                mainActivity.setTabStripVisibility(View.GONE);


            // When hosted inside a TabHostFragment the parent owns the toolbar, so it is reset
            // only for stand-alone lists.
            if (!(getParentFragment() instanceof TabHostFragment))
                mainActivity.resetToolbar();

            // Check pause on scroll or pause on fling
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                // Flags restored from a previous instance; the default values used are false for
                // scroll and true for fling.
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            // Analytics
            app.analytics.trackScreen("FeedArticleList");

            // Record current orientation
            orientation = getActivity().getResources().getConfiguration().orientation;

            // Create Adapter and populate data
            if (adapter == null) {
                // Refresh
                startRefreshTask();
            } else {
                // The adapter survived (retained instance) but the view is new and has no layout
                // manager, so applyLayout creates one without replacing the adapter.
                applyLayout(false, null, false, false);
                // Here an adapter with no rows shows the empty view; RefreshTask and ReloadTask
                // instead treat a single row (the header entry) as empty.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            // Clearing the flag here keeps the onResume that follows creation from starting a
            // ReloadTask right after the first load.
            paused = false;
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement FeedItemListListener; any other host makes
            // attach fail with a ClassCastException naming the activity.
            listener = (FeedItemListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FeedItemListListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the list layout for the new configuration while keeping the user's place.
        super.onConfigurationChanged(newConfig);

        try {
            // Restore locale
            LocaleHelper.applyLocale(getActivity());

            // Remember the first visible item
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // The cast holds because applyLayout only installs GridLayoutManager; the item id,
                // not the position, is kept because placeholder positions shift when the column
                // count changes.
                FeedItem anchor = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (anchor != null)
                    scrollAnchorId = anchor.getFeedItemId();
            }

            // Check if there are any orientation change since previous
            // open.
            if (newConfig.orientation != orientation) {
                // An actual rotation changes how many columns fit, so the layout manager is
                // dropped and placeholders are laid out again for the new width.
                orientation = newConfig.orientation;

                // Save Layout Position
                if (recyclerView != null && recyclerView.getLayoutManager() != null)
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();

                // Remove LayoutManager for not being out of sync
                recyclerView.setLayoutManager(null);

                // Since the new layout change the amount of items on the
                // screen we should change the adapter accordingly. The
                // first item should be extra because it is used for
                // padding
                if (adapter != null && adapter.getItems() != null && !app.placeholdersDisabled) {
                    // Removing placeholders also strips the leading null header entry, which is
                    // why a null is put back at index 0 right after.
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            // update recycler view layout
            applyLayout(false, null, false, false);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only handles menus whose info is an AdapterContextMenuInfo; its position is used
        // directly because mapPosition returns it unchanged.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = mapPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarAsync(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadAsync(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedAsync(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            Logger.error(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context and activity are cast to the app's own classes; other hosts
        // would fail here.
        app = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        // A new fragment starts paging from the beginning with no scroll anchor.
        pageIndex = 0;
        allLoaded = false;
        scrollAnchorId = null;
        // Without this the options menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);

        // Settings are loaded before anything reads sort order, hide-read or default layout.
        app.settings.load();
        // TypedValue converts the dp width to pixels; for example 150 dp at density 3.0 gives 450
        // px.
        thumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, app.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, app.getResources().getDisplayMetrics());
        padding = DisplayUtils.dpToPx(app, 0.0F);
        gutter = DisplayUtils.dpToPx(app, 2.0F);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // Header title and delete visibility come from the item under the long-press; a null
            // item leaves the menu empty.
            FeedItem feedItem = getFeedItemAt(mapPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
            if (feedItem == null)
                return;
            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());

            // Get feed
            MetadataModuleFeed metaFeed = app.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

            // Create the menu from the xml
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);

            //Allow delete
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            // Delete is visible unless this feed's metadata forbids it; feeds with no metadata
            // entry allow deletion.
            if (metaFeed != null)
                deleteItem.setVisible(metaFeed.IsAllowDelete);
            else
                deleteItem.setVisible(true);

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is
        // present.
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            // Search mode 1 shows the toolbar search action; onResume handles mode 2 with the
            // app-bar search field instead.
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (app.appConfig.getSearchMode() == 1)
                searchMenuItem.setVisible(true);
            searchView = (SearchView) searchMenuItem.getActionView();
            configureSearchView();

            // A white contrast color gets a white icon. Any other value gets a grey one.
            if (ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(app, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(app, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters are not taken from the
        // container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter lets the RecyclerView drop its view holders when the fragment is
        // destroyed.
        super.onDestroy();

        try {
            // Detach the adapter
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // The app releases memory before the framework callback runs.
        app.trimMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_sortby:
                // Sort, layout and confirmation actions open dialogs; the hide/show-read actions
                // change the setting and reload straight away.
                showSortDialog();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_hide_read:
                // Hiding read items is a global setting, so the refresh below applies it to this
                // list, and onResume shows a hint while it is on.
                app.settings.setHideRead(true);
                startRefreshTask();
                break;
            case R.id.menu_show_read:
                app.settings.setHideRead(false);
                startRefreshTask();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }

        // super is always called, so the return value is the superclass's even for items handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Undoes what onResume set up; each step here has a matching step there.
        super.onPause();

        // The adapter is told it is inactive while the list is off screen.
        if (adapter != null)
            adapter.setActive(false);
        // Pairs with registerDownloadReceiver in onResume; the receiver is created anew on every
        // resume.
        unregisterDownloadReceiver();

        // Collapse action view
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        // Scroll position is kept so the next layout manager from applyLayout can restore it.
        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            listState = recyclerView.getLayoutManager().onSaveInstanceState();

        // Marks that the list may be stale; onResume then runs ReloadTask.
        paused = true;
        // Cancels pending visible-item updates posted on delayHandler.
        delayHandler.removeCallbacksAndMessages(null);
        // The callback added in onResume is removed so a sheet change while paused does not start
        // a refresh.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Find the MenuItems you want to change
        MenuItem menuShowRead = menu.findItem(R.id.menu_show_read);
        // Menu items are looked up by id; the visibility rules below assume the option menu
        // defines all of them.
        MenuItem menuHideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem menuUnsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        MenuItem menuMarkAllAsRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem menuDeleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem menuDeleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem menuSortBy = menu.findItem(R.id.menu_sortby);
        MenuItem menuLayout = menu.findItem(R.id.menu_layout);

        // Previews come from a feed that is only fetched, so list-wide actions are hidden.
        if (displayType == DisplayType.Preview) {
            // Hide list actions for preview items
            menuShowRead.setVisible(false);
            menuHideRead.setVisible(false);
            menuSearch.setVisible(false);
            menuMarkAllAsRead.setVisible(false);
            menuDeleteAll.setVisible(false);
            menuDeleteAllRead.setVisible(false);
            menuSortBy.setVisible(false);
            menuUnsubscribe.setVisible(false);
        } else {
            menuShowRead.setEnabled(true);
            menuHideRead.setEnabled(true);

            // Only the opposite of the current hide-read setting is offered.
            if (app.settings.isHideRead()) {
                menuShowRead.setVisible(true);
                menuHideRead.setVisible(false);
            } else {
                menuShowRead.setVisible(false);
                menuHideRead.setVisible(true);
            }

            // Metadata settings override the choices above: hide-read toggles, delete actions and
            // layout switching can be turned off for the whole app.
            if (!app.metadata.MetadataSetting.IsAllowHideRead) {
                menuShowRead.setVisible(false);
                menuHideRead.setVisible(false);
            }
            if (!app.metadata.MetadataSetting.IsAllowDelete) {
                menuDeleteAll.setVisible(false);
                menuDeleteAllRead.setVisible(false);
            }
            // Unsubscribe is hidden on this path.
            menuUnsubscribe.setVisible(false);
            // Layout can only be switched for lists tied to a module id.
            menuLayout.setVisible(moduleId != null);
            if (!app.metadata.MetadataSetting.IsAllowSwitchLayout) {
                menuLayout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Marks this fragment as current, restores app bar and search state, re-registers
        // receivers and reloads if the fragment was paused.
        super.onResume();
        // set fragment
        mainActivity.setCurrentFragment(this);

        // Pairs with setActive(false) in onPause.
        if (adapter != null)
            adapter.setActive(true);

        // Show read hint
        if (app.settings.isHideRead()) {
            // Reminds the user that read items are hidden each time the list comes back.
            Toast.makeText(app, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        // Expand title
        appBarLayout.setExpanded(true);

        // Brings the app bar back if scrolling had hidden it.
        if (mainActivity.isAppBarHidden()) {
            mainActivity.showAppBar(null, false);
        }

        // The app-bar search field is part of the activity layout and may be absent, which the
        // null check below allows for.
        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        // Inside a ContainerFragment or for a preview the app-bar search field is hidden;
        // elsewhere it opens the toolbar search action and is shown only in search mode 2.
        if ((getParentFragment() instanceof ContainerFragment) || displayType == DisplayType.Preview) {
            appBarSearch.setVisibility(View.GONE);
        } else {
            // appBarSearch
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (app.appConfig.getSearchMode() == 2)
                    appBarSearch.setVisibility(View.VISIBLE);
                else
                    appBarSearch.setVisibility(View.GONE);
            }
        }

        // Create receiver
        registerDownloadReceiver();

        // Analytics
        app.viewTracker.setCurrentScreen(ScreenType.FeedArticleView);

        // Handle Rotation change
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // A rotation while paused is handled here, since onConfigurationChanged does not run
            // for it; state is saved before applyLayout so the position can carry over.
            if (recyclerView != null && recyclerView.getLayoutManager() != null)
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // Title priority in updateTitle is search term, then preview title, then module name.
        updateTitle();

        // Returning from a pause re-reads the shown items through ReloadTask rather than running a
        // full refresh.
        if (paused) {
            startReloadTask();
            paused = false;
        }

        // Registers bottomSheetCallback so hiding or collapsing the sheet reloads the list;
        // onPause removes it.
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Visible-item download and playback states start updating one second after resume.
        delayHandler.postDelayed(visibleItemsUpdater, 1000L);

        // The spinner's start and end offsets are the dimension margins plus getProgressOffset;
        // for example in portrait with no parent fragment both get 56 dp added.
        int swipe_refresh_progress_bar_start_margin =
                getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipe_refresh_progress_bar_end_margin =
                getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int progressOffset = getProgressOffset();
        final int progressBarStartMargin = swipe_refresh_progress_bar_start_margin +
                progressOffset;

        final int progressBarEndMargin = progressOffset +
                swipe_refresh_progress_bar_end_margin;

        swipeRefresh.setProgressViewOffset(false,
                progressBarStartMargin, progressBarEndMargin);

        // The activity's bottom layout is updated only when placeholders are enabled.
        if (!app.placeholdersDisabled)
            mainActivity.updateBottomLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pause flags and the layout-manager state under keys that onActivityCreated and
        // onViewStateRestored read back.
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        // Save Layout Position
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();

            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The saved state is only stored in listState here; applyLayout applies it when it next
        // creates a layout manager.
        super.onViewStateRestored(savedInstanceState);

        // Restore Layout Position
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    // Load more task
    public class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        /**
         * Page loaded by this task; null when nothing was loaded or the query failed.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The page index increases before the allLoaded check, so it also counts calls
                // that load nothing.
                pageIndex++;
                // Pages are 50 items. The offset is pageSize plus 50 for each earlier load-more;
                // with pageSize 50 the first three calls read offsets 50, 100 and 150, and with
                // pageSize 120 they read 120, 170 and 220.
                if (adapter != null && !allLoaded) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // Media and Module lists share the module query.
                            items = app.databaseHelper.getModuleFeedItems(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            // Feed group membership comes from the module's JSON data; a group
                            // with no feed ids leaves items null, so the page is treated as the
                            // end.
                            FeedGroupData feedGroup = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0)
                                items = app.databaseHelper.getFeedGroupItems(feedGroup, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case All:
                            items = app.databaseHelper.getAllFeedItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = app.databaseHelper.searchFeedItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = app.feedCache.queryFeedItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            // Downloads list items with an enclosure that are not deleted, limited
                            // to ids known to the download tracker.
                            items = app.databaseHelper.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", listDownloadIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                // avoidNullingLast makes the placeholder pattern continue from where the adapter's
                // list ended instead of starting over.
                if (!app.placeholdersDisabled)
                    insertPlaceholders(items, false, true);
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            super.onPostExecute(u);

            try {
                // The fragment may have been detached while the query ran; then the result is
                // dropped.
                if (!isAdded())
                    return;

                // Items are appended and the count updated; a short or empty page marks the end so
                // later scrolls stop querying.
                if (items != null && items.size() != 0) {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    // Fewer items than a page signal the end
                    if (items.size() < 50L) {
                        // With placeholders enabled the page size is counted after nulls were
                        // inserted, so a short page can still reach 50 entries.
                        allLoaded = true;
                    }
                } else {
                    // An empty or missing page also ends paging.
                    allLoaded = true;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    // Refresh task
    public class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Full list for the adapter, built in doInBackground with the header null at index 0.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            // Runs on the main thread before loading, resetting paging and sizing the first page.
            super.onPreExecute();
            // Hide Empty View if any
            emptyView.setVisibility(View.GONE);

            // Show Refresh
            showRefreshDelayed();

            // Reset pageIndex and item load flag
            pageIndex = 0;
            // Paging restarts, so the next load-more reads the page right after the first pageSize
            // items.
            allLoaded = false;

            // Reset the scroll listener
            if (scrollListener != null)
                scrollListener.resetState();

            // Keeps the reloaded list as long as what was already shown; for example 130 shown
            // entries give pageSize 130, while 40 give 50.
            if (adapter != null && adapter.getItemCount() > 50L)
                pageSize = adapter.getItemCount();
            else
                pageSize = 50L;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Rebuilds the module and feed lookup tables before loading, so a module or feed that
            // changed in the database is seen by the adapter.
            try {
                // Get Modules
                List<com.appyet.data.Module> modules = app.databaseHelper.getModules();
                // The table is created once and refilled; when getModules returns null it is
                // emptied instead.
                if (modulesById == null)
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                // Entries are added or replaced but not cleared first when modules exist, so the
                // table object shared with the adapter stays the same.
                if (modules != null) {
                    for (com.appyet.data.Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else
                    modulesById.clear();

                // Get Module if moduleId is not null
                if (moduleId != null)
                    module = modulesById.get(moduleId);
                else
                    module = null;

                // Get Feeds
                List<Feed> feeds = app.databaseHelper.getFeeds();
                // Feeds and their metadata are published to app.feedCache, where delete checks and
                // showItemMenu read metadataFeedsById.
                app.feedCache.feeds = feeds;
                if (feedsById == null)
                    feedsById = new Hashtable<Long, Feed>();
                // The metadata table is cleared and refilled on every refresh, matching each feed
                // to metadata by Guid.
                if (app.feedCache.metadataFeedsById == null)
                    app.feedCache.metadataFeedsById = new Hashtable<>();
                else
                    app.feedCache.metadataFeedsById.clear();

                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedsById.put(f.getFeedId(), f);

                        // Find metadata and set it
                        for (MetadataModuleFeed metaFeed : app.metadata.MetadataModuleFeeds) {
                            // The first metadata entry with a matching Guid wins and the inner
                            // search stops.
                            if (metaFeed.Guid.equals(f.getGuid())) {
                                app.feedCache.metadataFeedsById.put(f.getFeedId(), metaFeed);
                                break;
                            }
                        }
                    }
                } else
                    feedsById.clear();
                // The shared cache gets the same table object this fragment uses.
                app.feedCache.feedsById = feedsById;

                // Preview items get sequential ids starting at 0.
                long fakeId = 0L;
                // ListView Adapter
                switch (displayType) {
                    case Media:
                    case Module:
                        // With pageIndex reset to 0 the limit is just pageSize, read from offset
                        // 0.
                        items = app.databaseHelper.getModuleFeedItems(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup:
                        Gson gson = new Gson();
                        // A group without feed ids leaves items null, which becomes an empty list
                        // below.
                        FeedGroupData feedGroup = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0)
                            items = app.databaseHelper.getFeedGroupItems(feedGroup, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case All:
                        // All items use the same limit of pageSize from offset 0.
                        items = app.databaseHelper.getAllFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = app.databaseHelper.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        items = app.feedCache.queryFeedItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Download:
                        // Downloads are filtered by enclosure, not deleted, and by the ids the
                        // download tracker reports.
                        items = app.databaseHelper.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", listDownloadIds(), (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Preview:
                        // parse xml
                        Feed feed = new Feed();
                        // The preview feed object only carries the link; each parser fetches and
                        // parses it in turn.
                        feed.setLink(previewLink);
                        ParseResult parseResult = null;
                        try {
                            // RSS Feed
                            parseResult = new RssParser(app).parse(feed);
                            // RSS is tried first; on success the feed type is recorded as RSS.
                            if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            // Atom Feed
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                // Atom is tried only when RSS gave no result or failed.
                                parseResult = new AtomParser(app).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            // RDF Feed
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                // RDF is the last format tried, again only after a null or failed
                                // result.
                                parseResult = new RdfParser(app).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // Success needs a non-failed status with a feed and an item list;
                            // otherwise the task returns early and items stays null.
                            if (parseResult != null && parseResult.getStatus() != ParseResult.Status.Failed && parseResult.getFeed() != null && parseResult.getFeed().getFeedItems() != null) {
                                switch (parseResult.getStatus()) {
                                    // NoChange also returns early, before the empty-list and
                                    // header steps below run.
                                    case NoChange:
                                        return null;
                                    default:
                                        break;
                                }
                                // update feed
                                items = parseResult.getFeed().getFeedItems();
                                // A new empty Module gives previews a non-null module, so
                                // applyLayout, insertPlaceholders and the menus have something to
                                // read.
                                module = new com.appyet.data.Module(); // show menu
                                Feed fakeFeed = new Feed();
                                // The preview feed uses id -1 and is put into
                                // app.feedCache.feedsById so lookups by feed id find it.
                                fakeFeed.setFeedId(-1L); // Preview feed ID
                                fakeFeed.setLink(previewLink); // Preview feed link
                                fakeFeed.setTitle(previewTitle); // Preview feed title
                                // Thumbnail
                                if (previewImages != null && previewImages.size() > 0)
                                    fakeFeed.setImageLink(previewImages.get(0));
                                // The preview feed is stored in the shared cache, so adapter
                                // lookups by feed id resolve it.
                                app.feedCache.feedsById.put(fakeFeed.getFeedId(), fakeFeed);
                                for (FeedItem item : items) {
                                    item.setFeed(fakeFeed);
                                    // Ids go 0, 1, 2 and so on in parse order, and each item is
                                    // prepared against the preview feed before the batch is saved.
                                    item.setFeedItemId(fakeId);
                                    app.syncManager.prepareItem(fakeFeed, item);
                                    fakeId++;
                                }

                                // save to db
                                app.syncManager.saveItems(items, false);
                            } else
                                return null;
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                        break;
                    default:
                        break;
                }
                // Null results become an empty list, so the header entry can still be added and
                // the empty view shown.
                if (items == null)
                    items = new ArrayList<FeedItem>();

                // reset item flags
                itemCount = items.size();
                // Every loaded item's flag is reset to None before display.
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Placeholders are inserted into a fresh list, starting the pattern from its first
                // block.
                if (!app.placeholdersDisabled)
                    insertPlaceholders(items, false, false);
                // The leading null is the header entry; with only it present the list counts as
                // empty below.
                items.add(0, null);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                // Results arriving after the fragment was detached are dropped; refreshTask is not
                // cleared in that case, but startRefreshTask can still start a new one because
                // this task is FINISHED.
                if (!isAdded())
                    return;

                // Hide Refresh
                finishRefresh();

                // Inside a TabHostFragment the parent owns the title.
                if (!(getParentFragment() instanceof TabHostFragment))
                    updateTitle();

                // Set Adapter
                if (adapter == null || recyclerView.getAdapter() == null)
                    applyLayout(true, items, false, false);
                else
                    adapter.setItems(items);

                // A count of one means only the header entry exists, so the empty view replaces
                // the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            // Clearing the field lets the next startRefreshTask start at once.
            refreshTask = null;
        }
    }


    // Mark all as read task
    public class MarkAllReadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            // Shows the delayed spinner while marking runs.
            super.onPreExecute();
            // Show Refresh
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules mark every item in the module read.
                // The All and Download lists have no module and mark the current list.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media")
                        || module.getType().equals("FeedGroup")))
                    app.databaseHelper.markModuleRead(moduleId);
                else if (module != null && module.getType().equals("FeedQuery")) {
                    // For a stored query, the module's Guid finds its metadata module, whose Id
                    // must match the SQL entry's ModuleId; that SQL is marked read and the task
                    // stops at the first match.
                    for (MetadataModuleFeedSql m : app.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mm : app.metadata.MetadataModules) {
                            if (mm.Id == m.ModuleId && mm.Guid.equals(module.getGuid())) {
                                app.databaseHelper.markQueryRead(m.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // mark current list as read
                    List<FeedItem> items = adapter.getItems();
                    // Lists without a module mark only the items currently in the adapter, header
                    // and placeholder nulls included.
                    app.databaseHelper.markItemsRead(items);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            super.onPostExecute(u);
            if (!isAdded())
                return;
            // A refresh shows the new read states, and the activity updates its counts.
            startRefreshTask();
            finishRefresh();
            mainActivity.refreshCounts();
        }
    }


    // Delete item task
    public class DeleteItemTask extends AsyncTask<Void, Void, Void> {

        /**
         * Item to delete; the undo action reuses the same object.
         */
        public FeedItem item;

        /**
         * True for a user delete (the row is removed at once and an undo snackbar shown); false
         * for the undo pass, which schedules a refresh instead.
         */
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        /**
         * Runs the task again with showUndo false on the same item.
         */
        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show Refresh
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                //get meta
                MetadataModuleFeed metaFeed = app.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                // Deletion is written only if the feed's metadata allows it or the feed has no
                // metadata entry.
                if (metaFeed == null || metaFeed.IsAllowDelete) {
                    app.databaseHelper.setItemDeleted(item, showUndo);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            super.onPostExecute(u);
            if (!isAdded())
                return;

            // A user delete removes the row without a reload and offers undo for six seconds.
            if (showUndo) {
                // delete from list view
                adapter.removeItem(item);
                // The item is also removed from the adapter's list when the feed cache exists.
                List<FeedItem> existingItems = adapter.getItems();
                if (app.feedCache != null && existingItems != null) {
                    existingItems.remove(item);
                }
                // The message is "1" followed by the localized deleted string, because one item is
                // removed.
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                app.themeManager.styleSnackbar(snackbar);
                // Undo starts a new DeleteItemTask with showUndo false.
                snackbar.setAction(R.string.undo, view -> undoDelete(view));
                snackbar.show();
                mainActivity.updateBottomLayout();
            } else {
                // The undo pass reloads the list after 500 ms, so the restored row appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshTask();
                    }
                }, 500L);
            }

            // The spinner stops and the activity's counts are refreshed in both cases.
            finishRefresh();
            mainActivity.refreshCounts();
        }
    }

    // Delete all task
    public class DeleteAllTask extends AsyncTask<Void, Void, Void> {

        /**
         * Items to delete; starts empty when the constructor receives null and is filled in
         * doInBackground.
         */
        public List<FeedItem> items;

        public final boolean showUndo;

        /**
         * False when built from a delete-all command, so doInBackground queries the items itself;
         * true for the undo pass, which reuses the earlier list.
         */
        public boolean hasItems;

        public int count = 0;

        /**
         * When true, unread items are kept and only read ones are deleted.
         */
        public boolean allReadOnly;

        /**
         * Raw query result before filtering.
         */
        public List<FeedItem> found;

        /**
         * The list passed by the undo action is used as is and not queried again.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean allReadOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.allReadOnly = allReadOnly;
                this.hasItems = false;
            } else {
                this.items = items;
                this.allReadOnly = allReadOnly;
                this.hasItems = true;
            }
        }


        /**
         * Undo passes the same collected list with showUndo false, so the same items are written
         * again without a new query.
         */
        private void undoDelete(View view) {
            new DeleteAllTask(items, false, allReadOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                // Show Refresh
                showRefreshDelayed();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Up to 50000 items are read for the current display type from offset 0, using the
                // same queries as the list.
                if (!hasItems) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            found = app.databaseHelper.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            FeedGroupData feedGroup = gson.fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0)
                                found = app.databaseHelper.getFeedGroupItems(feedGroup, 50000L, 0L);
                            break;
                        case All:
                            found = app.databaseHelper.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            found = app.databaseHelper.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            found = app.feedCache.queryFeedItems(module, 50000L, 0L);
                            break;
                        case Download:
                            found = app.databaseHelper.queryFeedItems("EnclosureLink is not null AND IsDeleted = 0", listDownloadIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }
                    // keep only items that may be deleted
                    for (FeedItem item : found) {
                        // Read-only mode skips unread items; starred items are always kept.
                        if (allReadOnly && !item.getIsRead())
                            continue;
                        if (item.getIsStar())
                            continue;
                        //get meta
                        MetadataModuleFeed metaFeed = app.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                        // Items whose feed metadata forbids deletion are kept; feeds without
                        // metadata allow it.
                        if (metaFeed == null || metaFeed.IsAllowDelete) {
                            items.add(item);
                        }
                    }
                }

                // count is the value returned by setItemsDeleted and is shown in the snackbar.
                if (items != null)
                    count = app.databaseHelper.setItemsDeleted(items, showUndo);

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            super.onPostExecute(u);
            try {
                if (!isAdded())
                    return;

                // The first pass reloads the list and offers undo for six seconds with the number
                // deleted.
                if (showUndo) {
                    startRefreshTask();
                    finishRefresh();
                    mainActivity.refreshCounts();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), count + " " + getResources().getString(R.string.deleted),
                            6000);
                    app.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, view -> undoDelete(view));

                    snackbar.show();
                    mainActivity.updateBottomLayout();
                } else {
                    // The undo pass just reloads the list.
                    startRefreshTask();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    // Toggle play async task
    public class TogglePlayedTask extends AsyncTask<Void, Void, Void> {
        /**
         * Adapter position of the item, resolved on the main thread in onPreExecute.
         */
        public int position;

        public FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show Refresh
            showRefreshDelayed();
            try {
                // The item is read from the adapter before the background work starts.
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // Four cases: fully played (position equals a positive duration) resets to 0 and marks
            // unread; a known non-zero duration jumps to the end and marks read; no duration but a
            // positive position resets to 0 and unread; otherwise position becomes 1 and the item
            // is read. With duration 300 and position 120 the first toggle sets 300, and the next
            // resets to 0.
            try {
                // toggle item
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0
                        && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // If item is read, we will mark it as unread
                    if (item.getIsRead()) {
                        // Fully played items go back to unplayed and unread.
                        item.setIsRead(false);
                        app.databaseHelper.setItemRead(item, false);
                    }
                    // Only this branch writes position 0 directly; the other branches write their
                    // new position at the end.
                    item.setEnclosureCurrentPosition(0);
                    app.databaseHelper.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // A known duration means a position equal to it counts as fully played.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            app.databaseHelper.setItemRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            app.databaseHelper.setItemRead(item, false);
                        }
                    } else {
                        // No duration known: mark as played
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            app.databaseHelper.setItemRead(item, true);
                        }
                    }
                    // The chosen position of the three non-reset cases is written once here.
                    app.databaseHelper.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            if (!isAdded()) {
                return;
            }
            // Hide Refresh
            finishRefresh();
            // Only the changed row is redrawn, and the activity updates its counts.
            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }
    }

    // Toggle read async task
    public class ToggleReadTask extends AsyncTask<Void, Void, Void> {
        public FeedItem item;

        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show Refresh
            showRefreshDelayed();
            try {
                // The item is read on the main thread before the toggle runs in the background.
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // toggle item
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    app.databaseHelper.setItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    app.databaseHelper.setItemRead(item, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            if (!isAdded())
                return;
            // Hide Refresh
            finishRefresh();
            // Only this item's row is redrawn, then counts update.
            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }
    }

    // Toggle star async task
    public class ToggleStarTask extends AsyncTask<Void, Void, Void> {
        public FeedItem item;

        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show Refresh
            showRefreshDelayed();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A missing item skips the toggle.
                if (item == null)
                    return null;
                // toggle item
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    app.databaseHelper.setItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    app.databaseHelper.setItemStar(item.getFeedItemId(), true);

                    // Mark starred item as unread if configured
                    if (app.settings.isMarkUnreadOnStar()) {
                        // With isMarkUnreadOnStar set, starring also marks the item unread;
                        // unstarring leaves the read state alone.
                        item.setIsRead(false);
                        app.databaseHelper.setItemRead(item, false);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            super.onPostExecute(u);
            if (!isAdded())
                return;
            // Hide Refresh
            finishRefresh();
            // Starring does not change counts here, so only the row is redrawn.
            adapter.refreshItem(item);
        }
    }

    /**
     * Implemented by the host activity; it receives the full adapter list, including null entries,
     * plus the paging state and tapped position, so it can show the item and keep paging the same
     * query.
     */
    public interface FeedItemListListener {
        void showFeedItems(List<FeedItem> items, com.appyet.data.Module module, DisplayType displayType, String searchTerm,
                int pageIndex, boolean allLoaded, int position, Long moduleId);
    }

    // open channel async task
    public class OpenChannelTask extends AsyncTask<Void, Void, Void> {
        /**
         * Module that owns the item's feed, found in the background; null leaves nothing to open.
         */
        public com.appyet.data.Module module;

        public final int position;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                // Show Refresh
                showRefreshDelayed();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The path is item, then its feed in feedsById, then the feed's module from the
                // database; any missing link leaves module null.
                FeedItem item = adapter.getItem(position);
                if (item != null) {
                    if (item.getFeed() != null) {
                        Feed f = feedsById.get(item.getFeed().getFeedId());
                        if (f != null)
                            module = app.databaseHelper.getModule(f.getModuleId());
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            super.onPostExecute(u);
            try {
                if (!isAdded())
                    return;

                if (module != null) {
                    // Opens the owning module by type, id and Guid through the activity.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    // Reload task
    public class ReloadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fresh database copies of the items in the adapter.
         */
        public List<FeedItem> items;

        /**
         * Fresh copies keyed by feed item id for matching against adapter rows.
         */
        public Hashtable<Long, FeedItem> itemsById;

        /**
         * Set when any row differed from its database copy, which decides whether the adapter is
         * notified.
         */
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Hide Empty View if any
            emptyView.setVisibility(View.GONE);

            // Show Refresh
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // get all items from the db
                items = app.databaseHelper.reloadFeedItems(adapter.getItems());
                // Items are keyed by id so each adapter row can find its fresh copy.
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                // update each item in list
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    // Header and placeholder nulls, rows without an id and negative ids are
                    // skipped.
                    FeedItem item = adapter.getItem(i);
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                        continue;
                    FeedItem obj = itemsById.get(item.getFeedItemId());
                    if (obj == null)
                        continue;
                    // A row that differs from its database copy takes the changes in place,
                    // keeping the same objects in the adapter.
                    if (!obj.compare(item, app)) {
                        item.applyChange(obj);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void u) {
            super.onPostExecute(u);
            try {
                if (!isAdded())
                    return;

                // Title and visibility are updated as after a full refresh.
                finishRefresh();

                if (!(getParentFragment() instanceof TabHostFragment))
                    updateTitle();

                // Set Adapter
                if (adapter != null && recyclerView.getAdapter() != null && changed)
                    adapter.notifyDataSetChanged();

                // A count of one is the header alone, so the empty view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // update layout and decoration
                applyLayout(false, null, false, false);

            } catch (Exception ex) {
                Logger.error(ex);
            }
            // Clearing the field lets the next startReloadTask run.
            reloadTask = null;
        }
    }

    /**
     * Positions are adapter positions, so header and placeholder slots return null items.
     */
    public final FeedItem getFeedItemAt(int index) {
        return adapter.getItem(index);
    }

    /**
     * startDownload registers downloads with the feed item id as the request id, so this reads
     * those ids back as Longs for the Download query.
     */
    public final List<Long> listDownloadIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    ids.add(Long.valueOf(request.id));
                }
            }
        }
        return ids;
    }

    /**
     * The suggestion at the tapped position is read from column SUGGEST_COLUMN_TEXT_1 of the
     * suggestions cursor.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    // Create search view
    public final void configureSearchView() {
        // Text follows the locale's direction, which matters for right-to-left languages.
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        // The activity's searchable info supplies the suggestions provider; without a
        // SearchManager the view has no suggestions.
        SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Each wrapper starts a new task per call; errors raised while starting are logged.
     */
    public final void toggleStarAsync(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void toggleReadAsync(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void openChannelAsync(int position) {
        new OpenChannelTask(position).execute();
    }

    public final void togglePlayedAsync(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Picking an order saves it, drops the adapter and detaches it from the view so RefreshTask
     * builds a new adapter with the new order.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(items, app.settings.getSortOrder(), (dialog, which) -> {
                app.settings.setSortOrder(which);

                // With a null adapter, RefreshTask's onPostExecute takes the applyLayout path
                // instead of setItems.
                adapter = null;
                recyclerView.setAdapter(null);
                startRefreshTask();
                dialog.dismiss();
            }).show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The picker gets the module and id to edit and this fragment as listener, so onLayoutSelected
     * runs when a layout is chosen.
     */
    public final void showLayoutDialog() {
        LayoutPickerFragment bottomSheetFragment = LayoutPickerFragment.newInstance();
        bottomSheetFragment.moduleId = moduleId;
        bottomSheetFragment.module = module;
        bottomSheetFragment.listener = this;
        bottomSheetFragment.show(getActivity().getSupportFragmentManager(), "layoutPickerFragment");
        bottomSheetFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Starts an "mp4" download of the item's media through the download tracker, using the feed
     * item id as the request id, and only when no download for that media URL exists yet.
     */
    public void startDownload(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null)
            return;

        // Without the download manager nothing happens.
        if (ExoDownLoadManger.getSingle() == null)
            return;

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());

        if (download == null) {
            downloadTracker.download(getFragmentManager(),
                    item.getFeedItemId().toString(),
                    item.getTitle(),
                    item.getMediaUrl(),
                    "mp4",
                    new DefaultRenderersFactory(getContext()));

            String download_toast = getResources().getString(R.string.downloading) + ": " + item.getTitle();
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), download_toast, 6000);
            app.themeManager.styleSnackbar(snackbar);
            snackbar.show();

            // After queuing, a snackbar shows the item title and the activity's bottom layout is
            // updated.
            mainActivity.updateBottomLayout();
        }
    }

    /**
     * Marks the item deleted in memory first, so a second delete on the same item does nothing
     * while the task runs.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null) {
            return;
        }

        if (!item.getIsDeleted()) {
            // set DeletePending
            item.setIsDeleted(true);

            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Marks all read at once, or after an OK/Cancel dialog when the confirm setting is on.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // execute
                            new MarkAllReadTask().execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // do nothing
                            break;
                    }
                }
            };

            if (app.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else
                new MarkAllReadTask().execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * onlyRead chooses between deleting all deletable items and only read ones; confirming starts
     * DeleteAllTask with no list, so it queries the items itself.
     */
    public void confirmDeleteAll(final boolean onlyRead) {
        // confirm first
        try {
            // setup alert
            SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            alert.setContentText(getResources().getString(R.string.confirm_message));
            alert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            alert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            alert.setCancelable(true);
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteAllTask(null, true, onlyRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });

            alert.setCancelButton(getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });

            alert.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Confirming starts UnsubscribeTask; cancelling only closes the dialog.
     */
    public final void confirmUnsubscribe() {
        // confirm first
        try {
            // setup alert
            SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            alert.setContentText(getResources().getString(R.string.confirm_message));
            alert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            alert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            alert.setCancelable(true);
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });

            alert.setCancelButton(getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });

            alert.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }


    // Unsubscribe task
    public class UnsubscribeTask extends AsyncTask<Void, Void, Void> {
        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... voids) {
            // Deactivates the module, then runs database clean-up.
            app.databaseHelper.setModuleActive(moduleId, false);
            app.databaseHelper.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // After unsubscribing, the back stack is popped to leave this list.
            if (!isAdded())
                return;
            // back to main
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Each call raises the counter and checks it again 500 ms later; if finishRefresh ran in the
     * meantime the spinner never appears, so fast tasks show no spinner.
     */
    public final void showRefreshDelayed() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0)
                    swipeRefresh.setRefreshing(true);
            }
        }, 500L);
    }

    /**
     * Resets the counter and stops the spinner 500 ms later, after any pending show from
     * showRefreshDelayed has run.
     */
    public final void finishRefresh() {
        refreshCount = 0;
        swipeRefresh.postDelayed(() -> stopRefreshing(), 500L);
    }

    /**
     * Stops the spinner only if it is showing.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    // Refresh download and playback state of the visible items, then reschedule itself
    public final void updateVisibleItems() {
        // Compares each visible item's stored download and playback fields with live state and
        // redraws only rows that changed.
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // applyLayout always installs a GridLayoutManager, which is also a
            // LinearLayoutManager; without one the method returns before re-posting itself.
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            // Only positions from first to last visible are checked.
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            for (int position = firstVisible; position <= lastVisible; position++) {
                FeedItem item = adapter.getItem(position);
                // Header and placeholder nulls and items without a non-negative id are skipped.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // A change in state or percent is copied onto the item and the row
                            // redrawn with the item as payload.
                            if (item.DownloadState != download.state
                                    || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(position, item);
                                Logger.debug("adapter: " + position);
                            }
                        } else {
                            // With no tracked download, any state other than -2 or -1 is set to -1
                            // and the row redrawn.
                            int downloadState = item.DownloadState;
                            if (downloadState != -2 && downloadState != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(position, item);
                                Logger.debug("adapter: " + position);
                            }
                        }
                    }
                    // Since && binds tighter than ||, this redraws when the item is not marked
                    // playing but is the playing item, or is marked playing but no longer is; the
                    // item's fields are left for the adapter.
                    if (!item.isPlaying && item.getFeedItemId().equals(app.playingFeedItemId)
                            || item.isPlaying && !item.getFeedItemId().equals(app.playingFeedItemId)) {
                        adapter.notifyItemChanged(position, item);
                        Logger.debug("adapter: " + position);
                    }
                    // For the playing item, a change in the app's play state also redraws the row.
                    if (item.isPlaying && item.getFeedItemId().equals(app.playingFeedItemId) && item.playState != app.playState) {
                        adapter.notifyItemChanged(position, item);
                        Logger.debug("adapter: " + position);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        // Re-posts on the fragment's view every second while the view exists.
        if (getView() != null) {
            getView().postDelayed(visibleItemsUpdater, 1000L);
        }
    }

    @Override
    public void onLayoutSelected(String layout) {
        // A layout switch changes placeholder spacing and spans, so the list is re-spaced, and the
        // adapter and layout manager are rebuilt through applyLayout with a reset.
        // A preview whose feed failed to load has no module and keeps the default layout.
        if (module != null)
            module.setLayout(layout);
        // The adapter's current list is re-spaced in place for the new layout; setLayout must run
        // first because insertPlaceholders reads the module's layout.
        List<FeedItem> items = adapter.getItems();
        if (!app.placeholdersDisabled) {
            insertPlaceholders(items, true, false);
            // Removing placeholders also removed the header null, so it is added back.
            items.add(0, null);
        }

        // remove recyclerview adapter and layout
        recyclerView.setAdapter(null);
        // Clearing both forces applyLayout to build a new adapter and layout manager, with
        // resetLayoutManager set.
        recyclerView.setLayoutManager(null);
        applyLayout(true, items, false, true);
        // Here an adapter with no rows shows the empty view.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks item layouts, column count and background from the module's layout name. newAdapter
     * builds a new FeedItemAdapter from items, and a GridLayoutManager is created only when none
     * is set or resetLayoutManager is true; with updateLocalId it then scrolls back to
     * scrollAnchorId.
     */
    public final void applyLayout(boolean newAdapter, List<FeedItem> items, boolean updateLocalId, boolean resetLayoutManager) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The window width in dp decides the base column count.
        float density = getResources().getDisplayMetrics().density;
        float widthDp = outMetrics.widthPixels / density;

        // One base column below padding*2 + 660 dp and two at or above; a 411 dp phone gets 1 and
        // an 800 dp tablet gets 2.
        int columnCount = 1;
        int spanCount = 1;
        if (getActivity() != null) {
            // Calculate ideal column count
            columnCount = 1;
            if (widthDp >= ((padding * 2) + 640 + 20))
                columnCount = 2;
            if (widthDp >= ((padding * 2) + 960 + 20))
                columnCount = 2;
            spanCount = columnCount;
        } else {
            columnCount = 1;
            spanCount = 1;
        }

        // A module with no layout gets the default layout from settings, which is written into the
        // module.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(app.settings.getDefaultLayout());

            // GRID and GRID_COMPACT use three columns per base column and TILE two; spanCount is
            // one more than the column count and goes to the adapter. For example a wide screen
            // gives GRID 6 columns with span 7.
            if (module.getLayout().equals("GRID") ||
                    module.getLayout().equals("GRID_COMPACT") ||
                    module.getLayout().equals("TILE")) {
                // global adjust
                if (app.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                // set num of columns
                int baseColumnCount = columnCount;
                // A base column count of 1 gives 3 grid columns, and 2 gives 6.
                columnCount = columnCount * 3;
                spanCount = columnCount + 1;
                int layout;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    // TILE overrides the grid count: 1 base column gives 2 tile columns, 2 gives
                    // 4.
                    columnCount = baseColumnCount * 2;
                    spanCount = columnCount + 1;
                    layout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layout = R.layout.feeditem_grid_item_classic_simple;
                }

                // Only builds the adapter when asked; otherwise the existing adapter keeps its
                // settings even if the layout changed.
                if (newAdapter) {
                    adapter = new FeedItemAdapter(app,
                            items,
                            module,
                            feedsById,
                            modulesById,
                            layout,
                            -1,
                            DisplayUtils.dpToPx(app, 6.0F),
                            true,
                            false,
                            module.getLayout(),
                            mainActivity.getListOptions(),
                            spanCount);
                    adapter.setHasStableIds(false);
                }
                // An existing layout manager is kept unless reset is asked, so a simple reattach
                // keeps the scroll position.
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final int fColumnCount = columnCount;
                    GridLayoutManager glm = new GridLayoutManager(app, columnCount);
                    // The span lookup reads the adapter field at call time, so it follows a later
                    // adapter swap, and uses the column count captured when it was built.
                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            // header, placeholder and footer rows take the full width
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return fColumnCount;
                                case -1:
                                    return fColumnCount;
                                case 0:
                                    return fColumnCount;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Saved state is applied once to the new manager and then cleared.
                    if (listState != null) {
                        glm.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(glm);

                    // Scroll listener, decorations, spinner offset and click handlers are wired
                    // each time a layout manager is created; getProgressOffset's result is not
                    // used here.
                    setupScrollListener();

                    // Clear previous decoration
                    clearItemDecorations();

                    getProgressOffset();

                    // Register onClick listener.
                    setupItemClickListeners();

                    // update scroll position for rotation
                    if (updateLocalId)
                        scrollToSavedItem(fColumnCount);
                }
                // Each recognised layout returns here, so the default block below applies only
                // when module is null or the layout name is unknown.
                return;
            } else if (module.getLayout().equals("LIST") ||
                    module.getLayout().equals("LIST_RICH")) {
                // global adjust
                if (app.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.card_background_light);

                // set num of columns
                spanCount = columnCount + 1;

                // LIST uses the rich list row and LIST_RICH the extended one; both keep the base
                // column count, with span one more.
                int layout = R.layout.feeditem_list_item_classic_rich;
                if (module.getLayout().equals("LIST_RICH"))
                    layout = R.layout.feeditem_list_item_classic_rich_ex;

                if (newAdapter) {
                    adapter = new FeedItemAdapter(app,
                            items,
                            module,
                            feedsById,
                            modulesById,
                            layout,
                            R.layout.feeditem_list_item_classic_rich_3thumb,
                            DisplayUtils.dpToPx(app, 4.0F),
                            false,
                            true,
                            module.getLayout(),
                            mainActivity.getListOptions(),
                            spanCount);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final int fColumnCount = columnCount;

                    GridLayoutManager glm = new GridLayoutManager(app, columnCount);

                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return fColumnCount;
                                case -1:
                                    return fColumnCount;
                                case 0:
                                    return fColumnCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        glm.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(glm);

                    setupScrollListener();

                    // Clear previous decoration
                    clearItemDecorations();

                    getProgressOffset();

                    // Register onClick listener.
                    setupItemClickListeners();

                    // List layouts scroll straight to the anchor position.
                    if (updateLocalId)
                        scrollToSavedItem(0);
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // global adjust
                if (app.themeManager.isDarkTheme())
                    getView().setBackgroundResource(R.color.main_background_dark);
                else
                    getView().setBackgroundResource(R.color.main_background_light);

                // set num of columns
                int layout = R.layout.feeditem_list_item_classic_mg_card_light;
                int videoLayout = R.layout.feeditem_list_item_classic_mg_card_light;

                // Magazine cards: X2 doubles and X3 triples the base columns, FLAT names pick the
                // flat row layouts, and the plain variants keep the base count; for example
                // CARD_MAGAZINE_X3 on a wide screen gives 6 columns with span 7.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount = columnCount * 2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        videoLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount = columnCount * 3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        videoLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        videoLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount = columnCount * 2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        videoLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount = columnCount * 3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        videoLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        videoLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }
                // spanCount for the adapter is always one more than the column count.
                spanCount = columnCount + 1;

                if (newAdapter) {
                    adapter = new FeedItemAdapter(app,
                            items,
                            module,
                            feedsById,
                            modulesById,
                            layout,
                            videoLayout,
                            DisplayUtils.dpToPx(app, 4.0F),
                            false,
                            false,
                            module.getLayout(),
                            mainActivity.getListOptions(),
                            spanCount);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final int fColumnCount = columnCount;
                    GridLayoutManager glm = new GridLayoutManager(app, columnCount);

                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return fColumnCount;
                                case -1:
                                    return fColumnCount;
                                case 0:
                                    return fColumnCount;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        glm.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(glm);

                    setupScrollListener();

                    // Clear previous decoration
                    clearItemDecorations();

                    getProgressOffset();

                    // Register onClick listener.
                    setupItemClickListeners();

                    // update scroll position for rotation
                    if (updateLocalId)
                        scrollToSavedItem(1);
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT"))
                {
                    // global adjust
                    if (app.themeManager.isDarkTheme())
                        getView().setBackgroundResource(R.color.main_background_dark);
                    else
                        getView().setBackgroundResource(R.color.main_background_light);

                    // set num of columns
                    spanCount = columnCount + 1;

                    if (newAdapter) {
                        adapter = new FeedItemAdapter(app,
                                items,
                                module,
                                feedsById,
                                modulesById,
                                R.layout.feeditem_list_item_classic_nice_flat_stroke,
                                R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                                DisplayUtils.dpToPx(app, 4.0F),
                                false,
                                false,
                                module.getLayout(),
                                mainActivity.getListOptions(),
                                spanCount);
                        adapter.setHasStableIds(false);
                    }
                    if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                        final int fColumnCount = columnCount;
                        GridLayoutManager glm = new GridLayoutManager(app, columnCount);
                        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                if (adapter == null)
                                    return 1;

                                switch (adapter.getItemViewType(position)) {
                                    case -2:
                                        return fColumnCount;
                                    case -1:
                                        return fColumnCount;
                                    case 0:
                                        return fColumnCount;
                                    default:
                                        return 1;
                                }
                            }
                        });

                        if (listState != null) {
                            glm.onRestoreInstanceState(listState);
                            listState = null;
                        }
                        recyclerView.setLayoutManager(glm);

                        setupScrollListener();

                        // Clear previous decoration
                        clearItemDecorations();

                        getProgressOffset();

                        // Register onClick listener.
                        setupItemClickListeners();

                        // update scroll position for rotation
                        if (updateLocalId)
                            scrollToSavedItem(1);
                    }
                    return;
                }
        }


        // global adjust
        if (app.themeManager.isDarkTheme())
            getView().setBackgroundResource(R.color.main_background_dark);
        else
            getView().setBackgroundResource(R.color.main_background_light);

        // set num of columns
        spanCount = columnCount + 1;

        // Builds the default adapter with the classic rows.
        if (newAdapter) {
            adapter = new FeedItemAdapter(app,
                    items,
                    module,
                    feedsById,
                    modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb,
                    DisplayUtils.dpToPx(app, 4.0F),
                    false,
                    true,
                    module != null ? module.getLayout() : "LIST",
                    mainActivity.getListOptions(),
                    spanCount);
            adapter.setHasStableIds(false);
        }
        // Same layout-manager setup as the branches above, scrolling one position before the
        // anchor.
        if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
            final int fColumnCount = columnCount;
            GridLayoutManager glm = new GridLayoutManager(app, columnCount);
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null)
                        return 1;

                    switch (adapter.getItemViewType(position)) {
                        case -2:
                            return fColumnCount;
                        case -1:
                            return fColumnCount;
                        case 0:
                            return fColumnCount;
                        default:
                            return 1;
                    }
                }
            });

            if (listState != null) {
                glm.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(glm);

            setupScrollListener();

            // Clear previous decoration
            clearItemDecorations();

            getProgressOffset();

            // Register onClick listener.
            setupItemClickListeners();

            // update scroll position for rotation
            if (updateLocalId)
                scrollToSavedItem(1);
        }
    }

    /**
     * Removes decorations one by one from index 0 until none are left.
     */
    public final void clearItemDecorations() {
        // remove any existing decoration
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Binds the endless-scroll listener to the current GridLayoutManager and makes it the only
     * scroll listener on the view.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Both branches create a listener that starts a LoadMoreTask only when none is pending
            // or running; the second branch also recomputes pageSize from the adapter's current
            // count.
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Triggered only when new data needs to be appended to the list
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AsyncTask.Status.PENDING || loadMoreTask.getStatus() == AsyncTask.Status.FINISHED) {
                            // A new task object is needed each time because an AsyncTask can run
                            // only once.
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                // Create new scroll listener
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Triggered only when new data needs to be appended to the list
                        if (loadMoreTask == null || loadMoreTask.getStatus() == AsyncTask.Status.PENDING || loadMoreTask.getStatus() == AsyncTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Check page size
                if (adapter != null && adapter.getItemCount() > 50L)
                    pageSize = adapter.getItemCount();
                else
                    pageSize = 50L;
            }
        }

        // Adds the scroll listener to RecyclerView
        recyclerView.clearOnScrollListeners();
        // Earlier listeners were cleared just before, so only this listener triggers paging.
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Taps open the item list at that position; long presses show the item menu bottom sheet.
     */
    public final void setupItemClickListeners() {

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            onItemClicked(recyclerView, position, v);
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            return onItemLongClicked(recyclerView, position, v);
        });
    }

    private void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // FeedItem clicked
        openFeedItemList(position);
    }


    private boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
        // display menu bottom sheet
        showItemMenu(position);

        return true;
    }

    /**
     * Adapter positions are used as they are.
     */
    public final int mapPosition(int position) {
        return position;
    }

    /**
     * The activity receives the full list with its null entries plus the paging state, so it can
     * keep paging the same query.
     */
    public final void openFeedItemList(int position) {
        // set availability to other activities
        listener.showFeedItems(adapter.getItems(), module, displayType, searchTerm, pageIndex, allLoaded, position, moduleId);
    }

    /**
     * Shows a bottom-sheet item menu whose entries are disabled by feed metadata, module type and
     * download state; nothing is shown for previews, lists without a module, or placeholder
     * positions.
     */
    public final void showItemMenu(int position) {
        // Lists without a module get no item menu.
        if (module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }

        FeedItem feedItem = getFeedItemAt(mapPosition(position));
        if (feedItem == null) {
            return;
        }

        // Get feed
        MetadataModuleFeed metaFeed = app.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        // Show context menu bottom sheet
        int dialogTheme = app.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        // Sheet and menu take the dark or light style from the current theme.
        MenuBottomSheetDialog sheet = new MenuBottomSheetDialog(getActivity(), dialogTheme);
        MenuSheetView menu = new MenuSheetView(getActivity(),
                MenuSheetView.MenuType.LIST,
                null,
                new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // dismiss sheet
                        if (sheet.isShowing()) {
                            sheet.dismiss();
                        }

                        // Star, read, channel, played, delete and download actions are handled by
                        // the same methods the context menu uses, after the sheet is dismissed.
                        if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStarAsync(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleReadAsync(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            openChannelAsync(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            togglePlayedAsync(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItem(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_media_download) {
                            startDownload(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_delete) {
                            // Remove the download
                            app.mediaManager.removeDownload(feedItem);

                            // notify change
                            adapter.refreshItem(feedItem);
                        } else if (item.getItemId() == R.id.menu_resume) {
                            // resume item
                            app.mediaManager.resumeDownload(feedItem);

                            // notify change
                            adapter.refreshItem(feedItem);
                        } else if (item.getItemId() == R.id.menu_pause) {
                            // pause item
                            app.mediaManager.pauseDownload(feedItem);

                            // notify change
                            adapter.refreshItem(feedItem);
                        }
                        // Every item click counts as handled.
                        return true;
                    }
                }, app.themeManager.isDarkTheme()
        );

        // Ids collected here are passed to inflateMenu, which receives them as menu ids to
        // disable; an id may be added more than once.
        ArrayList<Integer> disableMenuId = new ArrayList<>();

        // delete
        // setup menu
        if (metaFeed != null && (!metaFeed.IsAllowDelete || !app.metadata.MetadataSetting.IsAllowDelete)) {
            // Delete is blocked when the feed's metadata or the app setting forbids it; feeds
            // without metadata fall back to the later checks only.
            disableMenuId.add(R.id.feeditem_context_menu_delete);
        }

        // go to
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
            disableMenuId.add(R.id.feeditem_context_menu_goto_channel);
        }

        // resume
        // pause
        if (feedItem.getEnclosureLink() != null) {
            ExoDownLoadManger exoDownLoadManger = ExoDownLoadManger.getSingle();
            // Without the download manager the menu is not shown at all.
            if(exoDownLoadManger == null)
                return;

            DownloadTracker downloadTracker = exoDownLoadManger.getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

            // No tracked download: resume, pause and remove are disabled, leaving start download.
            if (download == null) {
                disableMenuId.add(R.id.menu_resume);
                disableMenuId.add(R.id.menu_pause);
                disableMenuId.add(R.id.menu_delete);
            } else {
                disableMenuId.add(R.id.menu_media_download);

                // A running download cannot be resumed.
                if(download.state == Download.STATE_DOWNLOADING)
                    disableMenuId.add(R.id.menu_resume);

                // Failed, stopped or queued downloads cannot be paused.
                if(download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED)
                    disableMenuId.add(R.id.menu_pause);

                // A finished download can neither be resumed nor paused.
                if(download.state == Download.STATE_COMPLETED) {
                    disableMenuId.add(R.id.menu_resume);
                    disableMenuId.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure have no media, so all download actions and toggle-played
            // are disabled.
            disableMenuId.add(R.id.menu_resume);
            disableMenuId.add(R.id.menu_pause);
            disableMenuId.add(R.id.menu_delete);
            disableMenuId.add(R.id.menu_media_download);
            disableMenuId.add(R.id.feeditem_context_menu_toggle_played);
        }

        // Download
        boolean disableDownload = true;
        // The menu_download entry stays enabled only for an enclosure with no tracked download.
        if (feedItem.getEnclosureLink() != null) {
            ExoDownLoadManger exoDownLoadManger = ExoDownLoadManger.getSingle();
            if(exoDownLoadManger == null)
                return;

            DownloadTracker downloadTracker = exoDownLoadManger.getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

            if (download == null) {
                disableDownload = false;
            }
        }
        if (disableDownload) {
            disableMenuId.add(R.id.menu_download);
        }

        // When podcast downloads are not allowed, every download action is disabled.
        if (!app.metadata.MetadataSetting.IsAllowPodcastDownload) {
            disableMenuId.add(R.id.menu_resume);
            disableMenuId.add(R.id.menu_pause);
            disableMenuId.add(R.id.menu_delete);
            disableMenuId.add(R.id.menu_media_download);
        }

        // The context menu resource is inflated with the collected ids; the background follows the
        // theme.
        menu.inflateMenu(R.menu.feeditem_context_menu, disableMenuId);
        if (app.themeManager.isDarkTheme())
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        else
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);

        // On show the sheet opens fully expanded and skips the collapsed state.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheetInternal = d.findViewById(R.id.design_bottom_sheet);
                final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheetInternal);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(menu);
        // Touching outside or pressing back closes the sheet.
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    /**
     * Unregisters the receiver registered in the matching onResume.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * A new receiver, given this fragment as its listener, is registered for the app's refresh
     * action on every resume.
     */
    public final void registerDownloadReceiver() {
        receiver = new RefreshReceiver(FeedItemListFragment.this);
        IntentFilter filter = new IntentFilter(app.refreshAction);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Inserts null placeholder entries: first after firstIndex items, then after every
     * placeholdersPerRow items. removePlaceholders first strips every null (header included), and
     * avoidNullingLast continues the pattern after the adapter's existing list.
     */
    public final void insertPlaceholders(List<FeedItem> items, boolean removePlaceholders, boolean avoidNullingLast) {
        // Check if there are any null items and remove them.
        if (removePlaceholders) {
            // Removes every null, including the header entry, so callers add it back.
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                FeedItem s = iterator.next();
                if (s == null) {
                    iterator.remove();
                }
            }
        }

        // Default one placeholder after each 10 items; layouts below change the count.
        int placeholdersPerRow = 10;

        // Determine how many columns should we use depending on the screen width and the padding.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float widthDp = outMetrics.widthPixels / density;
        int columnCount = 1;
        int firstIndex;

        if (getActivity() != null) {
            // On wide screens the first placeholder comes after two items instead of one.
            if (widthDp >= ((padding * 2) + 640 + 20)) {
                columnCount = 2;
                firstIndex = 2;
            } else {
                firstIndex = 1;
            }
            if (widthDp >= ((padding * 2) + 960 + 20)) {
                columnCount = 2;
                firstIndex = 2;
            }
        } else {
            firstIndex = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(app.settings.getDefaultLayout());

            if (module.getLayout().equals("GRID") ||
                    module.getLayout().equals("GRID_COMPACT") ||
                    module.getLayout().equals("TILE")) {
                // set num of columns
                firstIndex = columnCount * 3;
                // Grids put the first placeholder after one full row (3 or 6 items) and repeat
                // every five rows, 15 or 30 items.
                placeholdersPerRow = firstIndex * 5;

                // TILE: 1 base column gives 2 tile columns, the first placeholder after 2 items
                // and then every 10.
                if (module.getLayout().equals("TILE")) {
                    columnCount = columnCount * 2;
                    placeholdersPerRow = columnCount * 5;
                    firstIndex = columnCount;
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // X2 and X3 magazine cards repeat every five rows of their column count; the other
                // magazine variants keep 10, and all start after one row.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount = columnCount * 2;
                        placeholdersPerRow = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount = columnCount * 3;
                        placeholdersPerRow = columnCount * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount = columnCount * 2;
                        placeholdersPerRow = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount = columnCount * 3;
                        placeholdersPerRow = columnCount * 5;
                    }
                }
                firstIndex = columnCount;
            }
        }

        // Continues from the end of the adapter's list. Example for the default narrow layout:
        // after a refresh of 50 items the adapter holds 56 entries, so (56 - 1 - 2) % 11 = 9
        // trailing items, and the first new null goes at index 10 - 9 = 1 of the page, completing
        // the block of ten.
        if (avoidNullingLast && !removePlaceholders) {
            // Continue the placeholder pattern after the items already in the adapter
            int positionOfLastNonPlaceholder = adapter.getItems().size() - firstIndex - 2;
            int lastItemsCount = (positionOfLastNonPlaceholder) % (placeholdersPerRow + 1);
            if (items != null) {
                // Each step is placeholdersPerRow + 1 because the inserted null itself moves later
                // items forward by one.
                for (int index = placeholdersPerRow - lastItemsCount; index <= items.size(); index += placeholdersPerRow + 1) {
                    items.add(index, null);
                }
            }
        } else {
            // Insert a placeholder after every block of items
            if (items != null) {
                // Example, default narrow layout with 25 items: nulls go in at 1, 12 and 23, and
                // 34 is past the new size of 28, so the loop stops.
                for (int index = firstIndex; index <= items.size(); index += placeholdersPerRow + 1) {
                    items.add(index, null);
                }
            }
        }
    }

    /**
     * A request made while a refresh is pending or running is dropped; the running task's result
     * shows the latest data it read.
     */
    public void startRefreshTask() {
        try {
            // Start Refresh task
            if (refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Same single-run rule as startRefreshTask.
     */
    public void startReloadTask() {
        try {
            // Start Reload task
            if (reloadTask == null || reloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                reloadTask = new ReloadTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Syncs only this module's feeds.
     */
    public final void refreshModuleFeeds() {
        // refresh module feeds
        app.syncManager.syncModule(moduleId, true);
    }

    /**
     * Spinner offset in pixels: 56 dp in portrait, 48 dp in landscape, and 46 dp more in either
     * orientation when nested in a parent fragment (102 and 94).
     */
    public int getProgressOffset() {
        int progressBarStartMargin;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null)
                progressBarStartMargin = ScreenUtils.dpToPx(app, 94.0F);
            else
                progressBarStartMargin = ScreenUtils.dpToPx(app, 48.0F);
        } else {
            if (getParentFragment() != null)
                progressBarStartMargin = ScreenUtils.dpToPx(app, 102.0F);
            else
                progressBarStartMargin = ScreenUtils.dpToPx(app, 56.0F);
        }
        return progressBarStartMargin;
    }

    /**
     * Only changes the title once appBarSearch was found in onResume; a module name goes through
     * DisplayNames.resolve first.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm))
                    mainActivity.setToolbarTitle(searchTerm);
                else if (!TextUtils.isEmpty(previewTitle))
                    mainActivity.setToolbarTitle(previewTitle);
                else if (module != null) {
                    String moduleTitle = DisplayNames.resolve(app, module.getName());
                    mainActivity.setToolbarTitle(moduleTitle);
                }

            }
        } catch (Exception ex) {
            // Only report exceptions that carry a message
            if (ex.getMessage() != null)
                Logger.error(ex);
        }
    }

    // Scroll the list view to the item at previous position.
    public final void scrollToSavedItem(int columnCount) {
        // Scrolls so the remembered item sits columnCount positions below the top; the loop checks
        // every row, so the last match decides.
        try {
            if (scrollAnchorId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        // The offset keeps the anchor below the header or first row; for example
                        // with columnCount 1 an anchor at 20 scrolls to 19.
                        recyclerView.getLayoutManager().scrollToPosition(i - columnCount);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            // The anchor is cleared whether or not it was found, so a later layout does not jump
            // back to it.
            scrollAnchorId = null;
        }
    }
}
