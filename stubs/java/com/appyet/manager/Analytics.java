// Stand-in for the analytics service, which is not rebuilt here: it only logs the screens it is told of.
package com.appyet.manager;

import app.common.Logger;

public class Analytics {
    public void trackScreen(String screenName) {
        Logger.debug("screen: " + screenName);
    }
}
