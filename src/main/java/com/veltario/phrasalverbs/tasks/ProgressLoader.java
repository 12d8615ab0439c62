/*
 * Keeps one shared loader and at most one running ProgressLoadTask. The first getInstance call
 * creates both, and later calls start a new task with their own context and toast only once the
 * previous task has finished or was cancelled.
 */
package com.veltario.phrasalverbs.tasks;

import android.content.Context;
import android.widget.Toast;

/**
 * Singleton that starts a new {@link ProgressLoadTask} unless the previous one is still running.
 */
public class ProgressLoader {
    private volatile static ProgressLoader instance;
    private static ProgressLoadTask task;

    public static ProgressLoader getInstance(Context context, Toast toast) {
        if (instance == null) {
            synchronized (ProgressLoader.class) {
                if (instance == null) {
                    instance = new ProgressLoader();
                    task = new ProgressLoadTask(context, toast);
                    task.execute();
                }
            }
        }
        if (task.getStatus().toString().equals("FINISHED") || task.isCancelled()) {
            task = new ProgressLoadTask(context, toast);
            task.execute();
        }
        return instance;
    }

    public void cancelTask() {
        if (task == null) {
            return;
        }
        // cancel(false) lets a running doInBackground finish but marks the task cancelled, which
        // getInstance treats as free to replace.
        task.cancel(false);
    }
}
