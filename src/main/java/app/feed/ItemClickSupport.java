/*
 * Sends clicks and long clicks on a RecyclerView's item rows to listeners that take a position.
 * addTo keeps one instance per RecyclerView by storing it as a view tag, so repeated calls reuse
 * it. The instance watches rows as they attach and gives each item row its two shared view
 * listeners. Those listeners turn the tapped view into an adapter position and call whichever item
 * listener is set at that moment.
 */
package app.feed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daily.science.R;

// Click and long-click listeners for the rows of a RecyclerView, kept as a tag on it.
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row that is being removed or is not yet laid out reports NO_POSITION, and clicks
            // on it are dropped.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClicked(recyclerView, position, v);
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Gives false when no listener is set or the position is unknown, so the long click is
            // reported as not consumed.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Rows of view type 0 and below are header and placeholder slots, which are not items.
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder != null && holder.getItemViewType() <= 0)
                return;
            view.setOnClickListener(onClickListener);
            view.setOnLongClickListener(onLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // addTo reads this tag, so a second addTo on the same view returns this instance instead
        // of registering another attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null)
            support = new ItemClickSupport(view);
        return support;
    }

    /**
     * The setters return this so they can be chained after addTo; passing null turns that kind of
     * click off again.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
