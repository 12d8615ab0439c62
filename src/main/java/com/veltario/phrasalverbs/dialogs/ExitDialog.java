/*
 * Shows a non-cancelable exit confirmation that can display a preloaded native ad above its
 * buttons. The caller passes the ad view and loader in a map under the keys 'adView' and
 * 'adLoader'. When both are present, the buttons wait behind a progress bar while two delayed
 * checks run; otherwise the buttons show at once. Exit closes the dialog and hands off to
 * ExitActivity.launchExit, while cancel only closes it.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.ExitActivity;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.HashMap;

public class ExitDialog extends Dialog {
  private Dialog exitDialog;
  private Activity activity;
  private UnifiedNativeAdView adView;
  private AdLoader adLoader;

  public ExitDialog(Activity activity, HashMap<String, Object> hashMap) {
    super(activity);
    exitDialog = new Dialog(activity);
    this.activity = activity;

    // A null map or missing keys leave the ad fields null, which selects the no-ad branch in
    // setupViews.
    if (hashMap != null) {
      adView = (UnifiedNativeAdView) hashMap.get("adView");
      adLoader = (AdLoader) hashMap.get("adLoader");
    }

    setupViews();
  }

  /**
   * Delegates to the inner dialog, which is the one built in setupViews.
   */
  @Override
  public void show() {
    exitDialog.show();
  }

  private void setupViews() {
    exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    exitDialog.setContentView(R.layout.dialog_exit);
    if (exitDialog.getWindow()!=null) exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Back presses and outside taps do not close it, so the user has to answer with one of the two
    // buttons.
    exitDialog.setCancelable(false);

    final FrameLayout placeholder = exitDialog.findViewById(R.id.fl_adplaceholder);
    final ProgressBar waitingScreen = exitDialog.findViewById(R.id.waiting_screen);
    final LinearLayout buttonLayout = exitDialog.findViewById(R.id.button_layout);
    TextView cancelButton = exitDialog.findViewById(R.id.cancel_button);
    TextView exitButton = exitDialog.findViewById(R.id.exit_button);

    if ((adView != null) && (adLoader != null)) {
      waitingScreen.setVisibility(View.VISIBLE);
      buttonLayout.setVisibility(View.GONE);

        // Fallback at 4000 ms: whether or not the ad appeared, the spinner is removed and the
        // buttons are revealed.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (waitingScreen.getVisibility() == View.VISIBLE) {
              waitingScreen.setVisibility(View.GONE);
            }
            if (buttonLayout.getVisibility() == View.GONE) {
              buttonLayout.setVisibility(View.VISIBLE);
            }
          }
        }, 4000);

        placeholder.removeAllViews();

        // At 2500 ms the ad is attached only if NativeAdHelper reports it loaded; if it is not,
        // the 4000 ms runnable above still reveals the buttons.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (NativeAdHelper.isAdLoaded()) {
              placeholder.addView(adView);
              placeholder.setVisibility(View.VISIBLE);
              waitingScreen.setVisibility(View.GONE);
              buttonLayout.setVisibility(View.VISIBLE);
            }
          }
        }, 2500);
    } else {
      waitingScreen.setVisibility(View.GONE);
      buttonLayout.setVisibility(View.VISIBLE);
    }

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dialog cancels and nothing happens.
        exitDialog.cancel();
      }
    });

    exitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is closed before the exit activity is launched.
        exitDialog.cancel();
        ExitActivity.launchExit(activity);
      }
    });
  }
}
