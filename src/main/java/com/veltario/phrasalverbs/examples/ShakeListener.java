/*
 * Animation listener that clears the finished shake from the view and posts a ShakeRestarter 3000
 * ms later, so the panel shakes the view again.
 */
package com.veltario.phrasalverbs.examples;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.ImageView;

class ShakeListener implements Animation.AnimationListener {
    final TipsPanel panel;
    final ImageView view;
    ShakeListener(TipsPanel panel, ImageView view) {
        this.panel = panel;
        this.view = view;
    }
    public void onAnimationEnd(Animation animation) {
        view.clearAnimation();
        new Handler().postDelayed(new ShakeRestarter(this), 3000);
    }
    public void onAnimationRepeat(Animation animation) {}
    public void onAnimationStart(Animation animation) {}
}
