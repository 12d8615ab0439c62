/*
 * Keeps one shared updater and at most one running WordUpdateTask. The first getInstance call
 * creates both, and later calls start a new task with their own arguments only once the previous
 * task has finished or was cancelled.
 */
package com.veltario.phrasalverbs.tasks;

import android.content.Context;
import android.widget.Toast;

/**
 * Singleton that starts a new {@link WordUpdateTask} unless the previous one is still running.
 */
public class DbUpdater {
    private volatile static DbUpdater instance;
    private static WordUpdateTask task;

    public static DbUpdater getInstance(Context context, String updateData, Toast toast) {
        if (instance == null) {
            synchronized (DbUpdater.class) {
                if (instance == null) {
                    instance = new DbUpdater();
                    task = new WordUpdateTask(context, toast);
                    task.execute(updateData);
                }
            }
        }
        // While a task runs, the updateData of this call is neither applied nor queued; it is
        // simply dropped.
        if (task.getStatus().toString().equals("FINISHED") || task.isCancelled()) {
            task = new WordUpdateTask(context, toast);
            task.execute(updateData);
        }
        return instance;
    }

    public void cancelTask() {
        if (task == null) {
            return;
        }
        task.cancel(false);
    }
}
