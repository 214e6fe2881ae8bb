package com.example.ycblesdkdemo;

/**
 * Polls progress visibility; rescheduled by refreshVisibility itself.
 */
final class VisibilityWatchdog implements Runnable {
    @Override
    public void run() {
        SyncProgressDialog.refreshVisibility();
    }
}
