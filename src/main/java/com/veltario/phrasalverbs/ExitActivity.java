/*
 * Closes the entire app: launchExit starts this activity as the only one in a new task, and
 * onCreate then finishes that task and ends the process.
 */
package com.veltario.phrasalverbs;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ExitActivity extends androidx.appcompat.app.AppCompatActivity {

    public static void launchExit(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TASK takes effect only together with NEW_TASK; with both set, every other activity
        // in the task is dropped first.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            finishAffinity();
            System.exit(0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
            System.exit(0);
        }

    }
}
