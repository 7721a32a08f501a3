/*
 * Binds a list of feed items to RecyclerView rows in list, grid or card layouts. Null entries
 * become thin coloured bands. Item rows inflate the main layout or, for items with an enclosure,
 * the alternative one. onBindViewHolder then fills whichever text views that layout has and hides
 * the empty ones. The item list is held by reference: setItems replaces it, while addItems,
 * removeItem and refreshItem change it in place and send matching change notices. Binding also
 * writes the current playback state onto each item.
 */
package app.feed.adapter;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.daily.science.R;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

// Rows of the item list. Null entries are slots: the one at index 0 is the header (view type 0),
// the others are placeholders (-1); both show as a thin full-width band.
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ApplicationContext app;
    /**
     * A null list becomes an empty one, so counts and lookups need no null checks; getItems
     * returns this same list.
     */
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    /**
     * altLayout is -1 when there is no alternative, and then every item uses layout.
     */
    private final int layout;
    private final int altLayout;
    /**
     * Pixels used both as the height of slot bands and as the margin around grid tiles and cards.
     */
    private final int spacing;
    private final boolean isGrid;
    private final boolean isList;
    private final String layoutName;
    /**
     * Bit flags tested against LIST_OPTION_FEED and LIST_OPTION_DATE to decide whether the feed
     * title and the date are shown.
     */
    private final int listOptions;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext app, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layout, int altLayout, int spacing, boolean isGrid,
                           boolean isList, String layoutName, int listOptions, int spanCount) {
        this.app = app;
        this.items = items != null ? items : new ArrayList<>();
        this.feedsById = feedsById;
        this.layout = layout;
        this.altLayout = altLayout;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.isList = isList;
        // Empty instead of null, so the equals and contains checks on it never throw.
        this.layoutName = layoutName != null ? layoutName : "";
        this.listOptions = listOptions;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public FeedItem getItem(int position) {
        // An out-of-range position gives null, which getItemViewType and onBindViewHolder treat
        // like a slot.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<FeedItem> items) {
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // The new items are appended to the same list, so only the new range is announced; with 20
        // items, adding 10 inserts positions 20 to 29.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // A null item, or one with no matching row, is ignored.
        int index = indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void refreshItem(FeedItem item) {
        int index = indexOf(item);
        if (index >= 0)
            notifyItemChanged(index);
    }

    // Coming back from a pause binds every row again, so relative dates and marks are current.
    public void setActive(boolean active) {
        // Only a change from inactive to active counts; another true, or any false, just records
        // the flag.
        boolean resumed = active && !this.active;
        this.active = active;
        if (resumed)
            notifyDataSetChanged();
    }

    private int indexOf(FeedItem item) {
        // Matches the same object, or else an entry with the same non-null feedItemId, so a
        // separate copy of an item still finds its row.
        for (int i = 0; item != null && i < items.size(); i++) {
            FeedItem f = items.get(i);
            if (f == item || f != null && f.getFeedItemId() != null && f.getFeedItemId().equals(item.getFeedItemId()))
                return i;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // The view types are 0 for the header slot, -1 for other slots, 1 for a plain item and 2
        // for an item with media; a null entry at position 3, for example, gives -1.
        FeedItem item = getItem(position);
        if (item == null)
            return position == 0 ? 0 : -1;
        // Items with media (an enclosure) take the alternative layout when there is one.
        return altLayout != -1 && item.getEnclosureLink() != null ? 2 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both slot types share one plain band whose height is spacing, so a spacing of 8 px gives
        // an 8 px strip.
        if (viewType <= 0) {
            View band = new View(parent.getContext());
            band.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacing));
            band.setBackgroundResource(R.color.feeditem_placeholder);
            return new Holder(band);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 2 ? altLayout : layout, parent, false);
        // List rows run edge to edge; grid tiles and cards get a margin, and all but flat cards a
        // card colour.
        if (!isList) {
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
            // Matched by substring, so any layout name containing FLAT keeps the inflated layout's
            // own background.
            if (!layoutName.contains("FLAT"))
                v.setBackgroundResource(R.color.feeditem_card);
        }
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        Holder h = (Holder) holder;
        // Slots, and layouts with no title view, are left unbound.
        if (item == null || h.title == null)
            return;
        // GRID_COMPACT hides the feed title and the date whatever listOptions says.
        boolean compact = layoutName.equals("GRID_COMPACT");
        h.title.setText(item.getTitle());
        h.title.setAlpha(item.getIsRead() ? 0.5f : 1f);
        if (h.description != null) {
            // Grids never show a description. Otherwise the HTML becomes plain text,
            // object-replacement characters become spaces and the result is trimmed; an empty
            // result hides the view.
            String text = isGrid || item.getDescription() == null ? null
                    : HtmlCompat.fromHtml(item.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace('\uFFFC', ' ').trim();
            show(h.description, text);
            h.description.setMaxLines(layoutName.equals("LIST_RICH") ? 4 : 2);
        }
        Feed feed = item.getFeed();
        // A feed found by id in feedsById supplies the title, else the item's own feed does; with
        // neither, the view is hidden.
        Feed cached = feed != null && feed.getFeedId() != null && feedsById != null ? feedsById.get(feed.getFeedId()) : null;
        String feedTitle = cached != null ? cached.getTitle() : feed != null ? feed.getTitle() : null;
        show(h.feedTitle, !compact && (listOptions & MainActivity.LIST_OPTION_FEED) != 0 ? feedTitle : null);
        show(h.date, !compact && (listOptions & MainActivity.LIST_OPTION_DATE) != 0 && item.getPubDate() != null
                ? DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : null);
        if (h.star != null)
            h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        String download = null;
        // While downloading, the percent is cut to a whole number and kept at 0 or above, so 42.7
        // shows 42%; other states than downloading or completed hide the view.
        if (item.DownloadState == Download.STATE_DOWNLOADING)
            download = Math.max(0, (int) item.PercentDownloaded) + "%";
        else if (item.DownloadState == Download.STATE_COMPLETED)
            download = app.getString(R.string.feeditem_downloaded);
        show(h.download, download);
        if (h.duration != null) {
            Integer seconds = item.getEnclosureDuration();
            // 3725 seconds prints as 1:02:05; a missing or zero duration shows the generic media
            // label.
            h.duration.setText(seconds != null && seconds > 0 ? DateUtils.formatElapsedTime(seconds) : app.getString(R.string.feeditem_media));
        }
        // Recorded on the item so the list's periodic check rebinds a row only when this changes.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(app.playingFeedItemId);
        item.playState = app.playState;
        if (h.playing != null)
            h.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
    }

    private static void show(TextView view, CharSequence text) {
        // A missing view is skipped; null or empty text hides the view, and any other text shows
        // it.
        if (view == null)
            return;
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    static class Holder extends RecyclerView.ViewHolder {
        /**
         * A field is null when the inflated layout has no view with that id; slot bands have none
         * of them.
         */
        final TextView title, description, feedTitle, date, star, download, duration, playing;

        Holder(View v) {
            super(v);
            title = v.findViewById(R.id.feeditem_title);
            description = v.findViewById(R.id.feeditem_description);
            feedTitle = v.findViewById(R.id.feeditem_feed_title);
            date = v.findViewById(R.id.feeditem_date);
            star = v.findViewById(R.id.feeditem_star);
            download = v.findViewById(R.id.feeditem_download);
            duration = v.findViewById(R.id.feeditem_duration);
            playing = v.findViewById(R.id.feeditem_playing);
        }
    }
}
