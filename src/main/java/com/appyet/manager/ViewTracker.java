/*
 * Remembers which screen is current; it returns null until setCurrentScreen is first called.
 */
package com.appyet.manager;

import app.core.AppTypes.ScreenType;

public class ViewTracker {
    private ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }

    public ScreenType getCurrentScreen() {
        return currentScreen;
    }
}
