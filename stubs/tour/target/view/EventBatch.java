// Stand-in: sequence of the guide-bubble library the app was built with (not served here).
package tour.target.view;

import java.util.ArrayList;

/**
 * Shows its bubbles one after another: each one once the one before it is closed.
 */
public class EventBatch {

    private final ArrayList<AnalyticsEvent> events = new ArrayList<>();

    public void add(AnalyticsEvent event) {
        events.add(event);
    }

    public void start() {
        if (events.isEmpty()) {
            return;
        }
        AnalyticsEvent event = events.remove(0);
        event.onGone = this::start;
        event.show();
    }
}
