/*
 * Keeps one shared loader and at most one running WordsLoadTask. The first getInstance call
 * creates both, and later calls start a new task with their own arguments only once the previous
 * task has finished or was cancelled.
 */
package com.veltario.phrasalverbs.tasks;

import android.content.Context;
import android.widget.Toast;

/**
 * Singleton that starts a new {@link WordsLoadTask} unless the previous one is still running.
 */
public class WordsLoader {
    private volatile static WordsLoader instance;
    private static WordsLoadTask task;

    public static WordsLoader getInstance(Context context, String level, Toast toast) {
        if (instance == null) {
            synchronized (WordsLoader.class) {
                if (instance == null) {
                    instance = new WordsLoader();
                    task = new WordsLoadTask(context, toast);
                    task.execute(level);
                }
            }
        }
        // While a task runs, the level of this call is neither loaded nor queued; it is simply
        // dropped.
        if (task.getStatus().toString().equals("FINISHED") || task.isCancelled()) {
            task = new WordsLoadTask(context, toast);
            task.execute(level);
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
