package app.widget;

// What the host activity hands to its current fragment first: the toolbar's action and back.
public interface HostCallbacks {
    void onHostAction();

    boolean onBackPressed();
}
