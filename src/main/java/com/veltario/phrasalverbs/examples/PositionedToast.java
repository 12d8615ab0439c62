/*
 * Creates a Toast and, on demand, styles it and offsets it from the screen center so that it lands
 * near an anchor view. The constructors only build the toast, one of them adding an icon to the
 * left of the message. positionToast then applies a color style and an optional text size,
 * computes Gravity.CENTER offsets from the anchor's visible rectangle, and returns the toast
 * without showing it.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;

public class PositionedToast {

    private Context context;
    private View anchor;
    private ImageView image;
    private Toast toast;
    /**
     * 0 keeps the default look, 1 applies green colors and 2 applies blue. Any other value is
     * treated like 0.
     */
    private int style = 0;
    /**
     * 0 keeps the toast's default text size.
     */
    private float textSize = 0;

    public PositionedToast(Context context, View anchor, String text, float textSize, int duration, int style) {
        this.context = context;
        this.anchor = anchor;
        this.textSize = textSize;
        this.style = style;
        toast = makeText(context, text, duration);
    }

    public PositionedToast(Context context, View anchor, int iconRes, String text, float textSize, int duration, int style) {
        this.context = context;
        this.anchor = anchor;
        this.image = image;
        this.textSize = textSize;
        this.style = style;
        toast = makeText(context, text, duration);
        // The icon is drawn to the left of the message text. If no view has the message id, no
        // icon is added.
        TextView textView = toast.getView().findViewById(android.R.id.message);
        if (textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
    }

    /**
     * A text toast whose view holds the message under android.R.id.message. Where the platform
     * gives a text toast no view of its own, a plain TextView is set as its view.
     */
    private static Toast makeText(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        if (toast.getView() == null) {
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
        }
        return toast;
    }

    public Toast positionToast() {
        // makeText ensures the toast has a view holding the message id, so these lookups find it.
        View toastView = toast.getView();
        TextView toastTextView = toastView.findViewById(android.R.id.message);

        switch (style) {
            case 0:
                break;
            case 1:
                toastView.setBackgroundColor(context.getResources().getColor(R.color.green_main));
                toastTextView.setTextColor(context.getResources().getColor(R.color.green_lightest));
                break;
            case 2:
                toastView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
                toastTextView.setTextColor(context.getResources().getColor(R.color.blue_lightest));
                break;
        }

        if (textSize != 0) {
            toastTextView.setTextSize(textSize);
        }

        Rect anchorLocation = new Rect();
        // The anchor's parent must be a View. Its height is subtracted from the vertical offset,
        // which raises the toast by that amount.
        int heightWrap = ((View) anchor.getParent()).getHeight();

        int xAxis = 0;
        int yAxis = 0;

        // If the anchor has no visible area on screen, both offsets stay 0 and the toast is
        // centered.
        if (anchor.getGlobalVisibleRect(anchorLocation)) {
            View root = anchor.getRootView();

            // Offsets are measured from the root view's center. For example, with a 1080x1920 root
            // the center is (540, 960). An anchor spanning left 100, right 300, top 1500 and
            // bottom 1600, whose parent is 200 tall, then gives x = 200 - 540 = -340 and y = 1550
            // - 960 - 200 = 390.
            int rootX = root.getRight() / 2;
            int rootY = root.getBottom() / 2;

            int anchorX = anchorLocation.right - anchorLocation.left;
            anchorX = anchorX / 2;
            anchorX += anchorLocation.left;

            int anchorY = anchorLocation.bottom - anchorLocation.top;
            anchorY = anchorY / 2;
            anchorY += anchorLocation.top;

            // Both branches compute anchorY - rootY - heightWrap, and a negative result moves the
            // toast up.
            if (anchorY <= rootY) {
                yAxis = -(rootY - anchorY) - heightWrap;
            } else {
                yAxis = anchorY - rootY - heightWrap;
            }

            // Together these two checks give anchorX - rootX, so anchors left of center produce
            // negative offsets.
            if (anchorX < rootX) {
                xAxis = -(rootX - anchorX);
            }
            if (anchorX >= rootX) {
                xAxis = anchorX - rootX;
            }
        }
        toast.setGravity(Gravity.CENTER, xAxis, yAxis);

        return toast;
    }

}
