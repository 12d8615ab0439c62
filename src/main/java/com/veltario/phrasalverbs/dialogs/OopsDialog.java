/*
 * Shows a small cancelable message dialog built on an inner Dialog with the oops layout. The
 * constructor sets it up at once, and show forwards to it. Only typeId 3 changes the message and
 * button text and sets a click handler here; any other typeId leaves the layout's own text.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;

public class OopsDialog extends Dialog {
    private Context context;
    private Dialog dialog;

    public OopsDialog(Context context, int typeId) {
        super(context);
        dialog = new Dialog(context);
        this.context = context;
        setUpDialog(typeId);
    }

    private void setUpDialog(int typeId) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_oops);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Cancelable, so back presses or outside touches can close it.
        dialog.setCancelable(true);

        TextView oopsMessageView = dialog.findViewById(R.id.oops_message);
        Button goSettingsButton = dialog.findViewById(R.id.go_settings_button);

        if (typeId == 3) {
            oopsMessageView.setText(context.getResources().getString(R.string.dialog_go_to_vocabulary));
            goSettingsButton.setText(context.getResources().getString(R.string.go_to_vocs));
            goSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab switch below casts the context to MainActivity, so with any other
                    // context the click throws ClassCastException after the dialog is cancelled.
                    dialog.cancel();
                    ((MainActivity) context).selectTab(2);
                }
            });
        }

    }

    @Override
    public void show() {
        dialog.show();
    }
}
