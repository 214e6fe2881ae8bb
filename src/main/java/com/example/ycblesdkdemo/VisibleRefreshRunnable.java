/*
 * Runnable that asks the activity to refresh whichever page is visible after a device update.
 */
package com.example.ycblesdkdemo;

final class VisibleRefreshRunnable implements Runnable {
    private final MainActivity activity;
    public VisibleRefreshRunnable(MainActivity activity) { this.activity = activity; }
    @Override public void run() { activity.refreshCurrentVisiblePageAfterDeviceUpdate(); }
}
