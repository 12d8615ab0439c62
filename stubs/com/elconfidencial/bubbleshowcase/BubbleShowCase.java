// Stand-in: the shown bubble of the guide-bubble library the app was built with (not served here).
// Built in code: a dimmed layer over the activity's content holding the bubble.
package com.elconfidencial.bubbleshowcase;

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
 * A shown bubble: its image, title and description in its colours, just below its target view, or
 * just above it when there is no room below. Any touch closes it and tells the listener how.
 */
public class BubbleShowCase extends FrameLayout {

    private static final int BUBBLE = 0, TARGET = 1, BACKGROUND_DIM = 2, CLOSE_ACTION_IMAGE = 3;

    private final BubbleShowCaseBuilder builder;
    private final LinearLayout bubble;

    BubbleShowCase(BubbleShowCaseBuilder builder) {
        super(builder.activity);
        this.builder = builder;
        // The whole screen is dimmed here, target included, while the library shows the target
        // highlighted through the dimmed layer.
        setBackgroundColor(0x99000000);
        setOnClickListener(v -> close(BACKGROUND_DIM));

        bubble = new LinearLayout(getContext());
        bubble.setOrientation(LinearLayout.HORIZONTAL);
        bubble.setGravity(Gravity.CENTER_VERTICAL);
        bubble.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(builder.backgroundColor);
        shape.setCornerRadius(dp(8));
        bubble.setBackground(shape);
        bubble.setOnClickListener(v -> close(BUBBLE));
        bubble.setOnLongClickListener(v -> {
            close(TARGET);
            return true;
        });

        if (builder.image != null) {
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(builder.image);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            imageParams.rightMargin = dp(12);
            bubble.addView(image, imageParams);
        }
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(builder.title, builder.titleTextSize, Typeface.BOLD));
        texts.addView(text(builder.description, builder.descriptionTextSize, Typeface.NORMAL));
        bubble.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The close mark is a text character here, while the library shows a close image.
        TextView closeMark = text("\u00d7", 22, Typeface.BOLD);
        closeMark.setPadding(dp(12), 0, 0, 0);
        closeMark.setOnClickListener(v -> close(CLOSE_ACTION_IMAGE));
        bubble.addView(closeMark);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(16);
        params.rightMargin = dp(16);
        addView(bubble, params);
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeNextToTarget());
    }

    void attach() {
        ViewGroup content = builder.activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * No arrow points at the target here, unlike the library's bubble, which draws one on the side
     * facing the target.
     */
    private void placeNextToTarget() {
        if (builder.targetView == null) {
            bubble.setY((getHeight() - bubble.getHeight()) / 2f);
            return;
        }
        int[] own = new int[2];
        int[] target = new int[2];
        getLocationInWindow(own);
        builder.targetView.getLocationInWindow(target);
        int top = target[1] - own[1];
        int bottom = top + builder.targetView.getHeight();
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
        BubbleShowCaseListener listener = builder.listener;
        if (listener != null) {
            if (how == BUBBLE) {
                listener.onBubbleClick(this);
            } else if (how == TARGET) {
                listener.onTargetClick(this);
            } else if (how == BACKGROUND_DIM) {
                listener.onBackgroundDimClick(this);
            } else {
                listener.onCloseActionImageClick(this);
            }
        }
        if (builder.onGone != null) {
            builder.onGone.run();
        }
    }

    private TextView text(String value, int sizeSp, int style) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(builder.textColor != 0 ? builder.textColor : Color.WHITE);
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
