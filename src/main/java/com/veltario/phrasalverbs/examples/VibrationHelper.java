/*
 * Vibrates the device for the given number of milliseconds when the stored vibrate setting is on.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.os.Vibrator;

import com.veltario.phrasalverbs.model.AppData;

public class VibrationHelper {

    public static void vibrate(Context context, long milliseconds) {
        // Reads AppData.instance without loading it, so it must already be set.
        if(AppData.instance.isVibrate(context)){
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            // A device without a vibrator service does nothing.
            if (vibrator != null) {
                vibrator.vibrate(milliseconds);
            }
        }
    }

}
