// Stand-in: listener of the guide-bubble library the app was built with (not served here).
package com.elconfidencial.bubbleshowcase;

/**
 * Told how a shown bubble was closed; the bubble is gone by then.
 */
public interface BubbleShowCaseListener {

    /** The bubble was tapped. */
    void onBubbleClick(BubbleShowCase bubbleShowCase);

    /** The target was tapped; this stand-in reports a long press on the bubble as such. */
    void onTargetClick(BubbleShowCase bubbleShowCase);

    /** The dimmed screen around the bubble was tapped. */
    void onBackgroundDimClick(BubbleShowCase bubbleShowCase);

    /** The bubble's close mark was tapped. */
    void onCloseActionImageClick(BubbleShowCase bubbleShowCase);
}
