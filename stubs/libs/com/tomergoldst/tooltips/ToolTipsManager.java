// Stand-in for com.tomergoldst.tooltips' ToolTipsManager: the served 1.0.6 lacks dismissAll(). The app
// shows no tooltip through it, so there is nothing to dismiss.
package com.tomergoldst.tooltips;

public class ToolTipsManager {

    public void dismissAll() {
    }
}
