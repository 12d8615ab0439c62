// Stand-in: williamchart 2.x (com.db.chart) is not served here in the version the app calls.
// Called members only.
package com.db.chart.animation;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * How a chart's lines rise when it is shown: over duration milliseconds, along the interpolator.
 */
public class Animation {

    private final int duration;
    private TimeInterpolator interpolator = new LinearInterpolator();

    public Animation(int duration) {
        this.duration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public int getDuration() {
        return duration;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }
}
