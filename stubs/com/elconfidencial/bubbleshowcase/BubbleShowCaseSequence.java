// Stand-in: sequence of the guide-bubble library the app was built with (not served here).
package com.elconfidencial.bubbleshowcase;

import java.util.ArrayList;

/**
 * Shows its bubbles one after another: each one once the one before it is closed.
 */
public class BubbleShowCaseSequence {

    private final ArrayList<BubbleShowCaseBuilder> builders = new ArrayList<>();

    /**
     * Returns void, unlike the library's chainable addShowCase.
     */
    public void addShowCase(BubbleShowCaseBuilder builder) {
        builders.add(builder);
    }

    public void show() {
        if (builders.isEmpty()) {
            return;
        }
        BubbleShowCaseBuilder builder = builders.remove(0);
        builder.onGone = this::show;
        builder.show();
    }
}
