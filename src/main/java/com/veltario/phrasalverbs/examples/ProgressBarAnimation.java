/*
 * An Animation that moves a ProgressBar's progress from startProgress to endProgress as the
 * interpolated time runs from 0 to 1.
 */
package com.veltario.phrasalverbs.examples;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private int startProgress; // Starting progress value
    private int endProgress;   // Ending progress value
    private int secondaryProgress;

    public ProgressBarAnimation(ProgressBar progressBar, int startProgress, int endProgress) {
        this.progressBar=progressBar;
        this.startProgress=startProgress;
        this.endProgress=endProgress;
    }

    public ProgressBar getProgressBar(){
        return this.progressBar;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear in interpolated time, e.g. start 20, end 80 at 0.5 gives 50; the int cast
        // truncates toward zero.
        float value = startProgress + (endProgress - startProgress) * interpolatedTime;
        // With no bar the animation still runs and only skips the updates.
        if(progressBar!=null){
            progressBar.setProgress((int) value);
            float secondaryValue = startProgress + (secondaryProgress - startProgress) * interpolatedTime;
            progressBar.setSecondaryProgress((int) secondaryValue);
        }
        if(progressBar!=null){
            progressBar.setProgress((int) value);
        }
    }
}
