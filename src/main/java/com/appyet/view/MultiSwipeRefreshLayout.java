package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// Pull to refresh starts only while one of the listed children is on screen and at its top.
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids != null ? ids : new int[0];
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // A child counts when it is visible and has a size: the empty container wraps its
            // text, so it has no height while the text is hidden.
            if (child != null && child.getVisibility() == View.VISIBLE && child.getHeight() > 0
                    && !child.canScrollVertically(-1))
                return false;
        }
        return true;
    }
}
