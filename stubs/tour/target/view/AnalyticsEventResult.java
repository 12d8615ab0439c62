// Stand-in: the shown bubble of the guide-bubble library the app was built with (not served here).
// Built in code: a dimmed layer over the activity's content holding the bubble.
package tour.target.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A shown bubble: its image, title and message in its colours, just below its target view, or
 * just above it when there is no room below. Any touch closes it and tells the listener how.
 */
public class AnalyticsEventResult extends FrameLayout {

    private static final int CLICK = 0, LONG_CLICK = 1, CANCEL = 2, DISMISS = 3;

    private final AnalyticsEvent event;
    private final LinearLayout bubble;

    AnalyticsEventResult(AnalyticsEvent event) {
        super(event.activity);
        this.event = event;
        setBackgroundColor(0x99000000);
        setOnClickListener(v -> close(CANCEL));

        bubble = new LinearLayout(getContext());
        bubble.setOrientation(LinearLayout.HORIZONTAL);
        bubble.setGravity(Gravity.CENTER_VERTICAL);
        bubble.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(event.backgroundColor);
        shape.setCornerRadius(dp(8));
        bubble.setBackground(shape);
        bubble.setOnClickListener(v -> close(CLICK));
        bubble.setOnLongClickListener(v -> {
            close(LONG_CLICK);
            return true;
        });

        if (event.image != null) {
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(event.image);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            imageParams.rightMargin = dp(12);
            bubble.addView(image, imageParams);
        }
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(event.title, event.titleTextSize, Typeface.BOLD));
        texts.addView(text(event.message, event.messageTextSize, Typeface.NORMAL));
        bubble.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView closeMark = text("\u00d7", 22, Typeface.BOLD);
        closeMark.setPadding(dp(12), 0, 0, 0);
        closeMark.setOnClickListener(v -> close(DISMISS));
        bubble.addView(closeMark);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(16);
        params.rightMargin = dp(16);
        addView(bubble, params);
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeNextToTarget());
    }

    void attach() {
        ViewGroup content = event.activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void placeNextToTarget() {
        if (event.target == null) {
            bubble.setY((getHeight() - bubble.getHeight()) / 2f);
            return;
        }
        int[] own = new int[2];
        int[] target = new int[2];
        getLocationInWindow(own);
        event.target.getLocationInWindow(target);
        int top = target[1] - own[1];
        int bottom = top + event.target.getHeight();
        if (bottom + bubble.getHeight() <= getHeight()) {
            bubble.setY(bottom);
        } else {
            bubble.setY(Math.max(0, top - bubble.getHeight()));
        }
    }

    private void close(int how) {
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        AnalyticsEventListener listener = event.listener;
        if (listener != null) {
            if (how == CLICK) {
                listener.onClick(this);
            } else if (how == LONG_CLICK) {
                listener.onLongClick(this);
            } else if (how == CANCEL) {
                listener.onCancel(this);
            } else {
                listener.onDismiss(this);
            }
        }
        if (event.onGone != null) {
            event.onGone.run();
        }
    }

    private TextView text(String value, int sizeSp, int style) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(event.textColor != 0 ? event.textColor : Color.WHITE);
        view.setTypeface(null, style);
        if (sizeSp > 0) {
            view.setTextSize(sizeSp);
        }
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
