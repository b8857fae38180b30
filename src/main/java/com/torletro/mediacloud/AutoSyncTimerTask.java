/*
 * TimerTask that CloudManager schedules at the user's heartbeat interval; each run starts a new
 * sync, which cancels a running one and reschedules this timer when it ends.
 */
package com.torletro.mediacloud;

import android.util.Log;

import java.util.TimerTask;

final class AutoSyncTimerTask extends TimerTask {
    public AutoSyncTimerTask(CloudManager cloudManager) {
        super();
        this.cloudManager = cloudManager;
    }
    CloudManager cloudManager;

    @Override
    public void run() {
        Log.v(CloudManager.TAG, "syncChanges automatically");
        cloudManager.startSync();
    }
}
