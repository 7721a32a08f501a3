/*
 * Gives the Robolectric tests a shared way to seed feed items, launch MainActivity with a launcher
 * intent, and wait until the list fragment's background tasks have finished. start sets up the
 * activity, looks up the fragment in main_content_frame and hands it to awaitIdle. awaitIdle polls
 * through await, then gives the RecyclerView a fixed size so its rows can be found. titles and
 * shownTexts read back what the adapter holds and what the views display. setUpApp must run first,
 * because app stays null until it does.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feed.FeedItemListFragment;

// Starts MainActivity as the launcher does and waits for the fragment's background tasks.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set anew before each test; addItem and every subclass reach the database, settings and
     * metadata through it.
     */
    protected ApplicationContext app;
    /**
     * Set by start; each call to start replaces this controller and activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpApp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    protected FeedItem addItem(long feedId, String title, long time) {
        FeedItem item = new FeedItem();
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        item.setFeed(feed);
        item.setTitle(title);
        item.setLink("http://127.0.0.1/" + title.replace(' ', '-'));
        item.setPubDate(new Date(time));
        item.setEnclosureCurrentPosition(0);
        app.databaseHelper.insertFeedItem(item);
        return item;
    }

    /**
     * With null extras the intent carries no DisplayType or ModuleId. setup() runs the activity
     * through create, start and resume before the fragment is read.
     */
    protected FeedItemListFragment start(Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName());
        if (extras != null)
            intent.putExtras(extras);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        FeedItemListFragment fragment = fragment();
        awaitIdle(fragment);
        return fragment;
    }

    protected static Bundle args(String displayType, long moduleId) {
        Bundle b = new Bundle();
        b.putString("DisplayType", displayType);
        b.putLong("ModuleId", moduleId);
        return b;
    }

    /**
     * The looper is idled before the lookup so pending fragment transactions have committed; the
     * cast fails if the frame holds another fragment type.
     */
    protected FeedItemListFragment fragment() {
        shadowOf(Looper.getMainLooper()).idle();
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(com.daily.science.R.id.main_content_frame);
    }

    /**
     * Each turn idles the main looper first, so results posted by background work are delivered
     * before the condition is checked. It sleeps 10 ms between checks and fails with "timed out"
     * after 15 seconds of wall-clock time.
     */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Waits until no list task of the fragment is pending or running, then lays the list out.
    protected void awaitIdle(FeedItemListFragment f) {
        await(() -> done(f.refreshTask) && done(f.reloadTask) && done(f.loadMoreTask) && f.adapter != null);
        // One second of looper time lets delayed posts run, such as the periodic row refresh.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Gives the list an exact 480 by 800 size and lays it out, so child rows and view holders
        // exist for the lookups that follow.
        f.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        f.recyclerView.layout(0, 0, 480, 800);
    }

    /**
     * A null task counts as done, so a list task that was never started does not hold up
     * awaitIdle.
     */
    private static boolean done(android.os.AsyncTask<?, ?, ?> task) {
        return task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED;
    }

    /**
     * Null entries are placeholder slots (see ListRulesTest), so they are skipped and only real
     * items' titles are kept, in adapter order.
     */
    protected static List<String> titles(FeedItemListFragment f) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : f.adapter.getItems())
            if (item != null)
                titles.add(item.getTitle());
        return titles;
    }

    /**
     * Collects depth-first, parent before children. Only the TextView's own visibility is checked,
     * so a visible TextView inside a hidden group is still collected.
     */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
