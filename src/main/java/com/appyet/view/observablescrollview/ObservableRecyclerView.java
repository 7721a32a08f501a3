package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

// A RecyclerView that reports its scrolling and the start and end of each touch gesture.
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    // How far the list moved since the down event (positive toward its end). Summed from the
    // scroll deltas, as computeVerticalScrollOffset is only an estimate when rows differ in height.
    private int scrolledSinceDown;
    private boolean firstScroll;
    private boolean dragging;
    // Set when onInterceptTouchEvent saw the down event, so onTouchEvent does not report it again.
    private boolean downSeen;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onDown();
            downSeen = true;
        } else {
            onOtherEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!downSeen)
                onDown();
            downSeen = false;
        } else {
            onOtherEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrolledSinceDown += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, dragging);
            firstScroll = false;
        }
    }

    private void onDown() {
        scrolledSinceDown = 0;
        firstScroll = true;
        dragging = true;
        if (callbacks != null)
            callbacks.onDownMotionEvent();
    }

    private void onOtherEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
            return;
        downSeen = false;
        dragging = false;
        // UP: the list moved toward its end since the down event; DOWN: back toward its start.
        ScrollState state = scrolledSinceDown > 0 ? ScrollState.UP : scrolledSinceDown < 0 ? ScrollState.DOWN : ScrollState.STOP;
        if (callbacks != null)
            callbacks.onUpOrCancelMotionEvent(state);
    }
}
