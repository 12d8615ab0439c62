/*
 * Turns the three buttons into billing calls and records their results. onCreate may run a restore
 * at once; buy and restore both write orders through AppData.setPurchase and then share
 * onPurchased, which shows a toast and closes the screen.
 */
package com.veltario.phrasalverbs;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.billing.BillingService;
import com.veltario.phrasalverbs.model.AppData;

import java.util.Map;

/**
 * The premium screen every go-premium button opens. It lists what premium unlocks, buys it or
 * restores earlier purchases through the store's billing service, and stores every purchase the
 * store reports with AppData.setPurchase, where the has...Purchase checks read it. Every extra is
 * optional, and only isRestore (restore at once) changes anything: after a purchase the screen
 * closes, back to whichever screen opened it, and that screen reads the purchase again.
 */
public class PremiumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        if (getIntent().getBooleanExtra("isRestore", false)) {
            // The view argument is not read by onClickRestore, so null is passed.
            onClickRestore(null);
        }
    }

    public void onClickBuy(View view) {
        // The billing call returns an order id, or null when no purchase was made.
        String orderId = BillingService.purchase("premium");
        if (orderId == null) {
            // The store took no payment: nothing changes.
            Toast.makeText(this, R.string.premium_not_purchased, Toast.LENGTH_LONG).show();
            return;
        }
        // The key "premium" names the column hasPremiumPurchase reads.
        AppData.instance.setPurchase(this, "premium", orderId);
        onPurchased();
    }

    public void onClickRestore(View view) {
        Map<String, String> orders = BillingService.restore();
        // Each key is a purchase name; AppData sends practice and pronunciation keys to the
        // practice database and the rest to the main one.
        for (Map.Entry<String, String> order : orders.entrySet()) {
            AppData.instance.setPurchase(this, order.getKey(), order.getValue());
        }
        // With nothing restored the screen stays open and only a toast is shown.
        if (!orders.isEmpty()) {
            onPurchased();
        } else {
            Toast.makeText(this, R.string.premium_nothing_to_restore, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickClose(View view) {
        finish();
    }

    private void onPurchased() {
        Toast.makeText(this, R.string.premium_purchased, Toast.LENGTH_LONG).show();
        finish();
    }
}
