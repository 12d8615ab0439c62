// Stand-in: the guide-bubble library the app was built with is not served here. This builder keeps
// just the members the app calls; show() draws the bubble (AnalyticsEventResult) over the screen.
package tour.target.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One guide bubble, set up field by field and shown next to its target view.
 */
public class AnalyticsEvent {

    final Activity activity;
    String title;
    String message;
    int backgroundColor;
    int textColor;
    int titleTextSize;
    int messageTextSize;
    Drawable image;
    View target;
    AnalyticsEventListener listener;
    /** Run once the bubble is gone; EventBatch uses it to show the next one. */
    Runnable onGone;

    public AnalyticsEvent(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** In sp. */
    public void setTitleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    /** In sp. */
    public void setMessageTextSize(int messageTextSize) {
        this.messageTextSize = messageTextSize;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public void setListener(AnalyticsEventListener listener) {
        this.listener = listener;
    }

    public void setTarget(View target) {
        this.target = target;
    }

    /**
     * Puts the bubble over the activity's content.
     */
    public void show() {
        new AnalyticsEventResult(this).attach();
    }
}
