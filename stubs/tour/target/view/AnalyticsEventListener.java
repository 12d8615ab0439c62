// Stand-in: listener of the guide-bubble library the app was built with (not served here).
package tour.target.view;

/**
 * Told how a shown bubble was closed; the bubble is gone by then.
 */
public interface AnalyticsEventListener {

    /** The bubble was tapped. */
    void onClick(AnalyticsEventResult analyticsEventResult);

    /** The bubble was long-pressed. */
    void onLongClick(AnalyticsEventResult analyticsEventResult);

    /** The dimmed screen around the bubble was tapped. */
    void onCancel(AnalyticsEventResult analyticsEventResult);

    /** The bubble's close mark was tapped. */
    void onDismiss(AnalyticsEventResult analyticsEventResult);
}
