// Stand-in: the guide-bubble library the app was built with is not served here. This builder keeps
// just the members the app calls; show() draws the bubble (BubbleShowCase) over the screen.
package com.elconfidencial.bubbleshowcase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One guide bubble, set up field by field and shown next to its target view.
 */
public class BubbleShowCaseBuilder {

    final Activity activity;
    String title;
    String description;
    int backgroundColor;
    int textColor;
    int titleTextSize;
    int descriptionTextSize;
    Drawable image;
    View targetView;
    BubbleShowCaseListener listener;
    /** Run once the bubble is gone; BubbleShowCaseSequence uses it to show the next one. */
    Runnable onGone;

    public BubbleShowCaseBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * These setters return nothing, so calls can't be chained as they can on the library's
     * builder, whose setters return the builder.
     */
    public void title(String title) {
        this.title = title;
    }

    public void description(String description) {
        this.description = description;
    }

    public void backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void textColor(int textColor) {
        this.textColor = textColor;
    }

    /** In sp. */
    public void titleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    /** In sp. */
    public void descriptionTextSize(int descriptionTextSize) {
        this.descriptionTextSize = descriptionTextSize;
    }

    public void image(Drawable image) {
        this.image = image;
    }

    public void listener(BubbleShowCaseListener listener) {
        this.listener = listener;
    }

    public void targetView(View targetView) {
        this.targetView = targetView;
    }

    /**
     * Puts the bubble over the activity's content.
     */
    public void show() {
        new BubbleShowCase(this).attach();
    }
}
