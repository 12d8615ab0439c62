/*
 * Drives the premium screen against BillingService's static paid state, set through setPaid. A buy
 * before payment shows a toast and keeps the screen open. A buy after payment records premium in
 * AppData and finishes. A restore records only what is marked paid. A TipsPanel built after a
 * premium purchase must report every tip unlocked.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.billing.BillingService;
import com.veltario.phrasalverbs.examples.TipsPanel;
import com.veltario.phrasalverbs.model.AppData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    @After
    public void unpay() {
        // Passing null returns each product to unpaid, the state both tests assume at their start.
        BillingService.setPaid("premium", null);
        BillingService.setPaid("hint", null);
    }

    @Test
    public void premiumStaysUnpaidUntilTheStoreTakesPayment() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // Nothing is paid yet, so the buy shows the not-purchased toast, records nothing and
        // leaves the screen open.
        premium.findViewById(R.id.button_buy).performClick();
        assertEquals(premium.getString(R.string.premium_not_purchased), ShadowToast.getTextOfLatestToast());
        assertFalse(AppData.instance.hasPremiumPurchase(premium));
        assertFalse(premium.isFinishing());

        BillingService.setPaid("premium", "GPA.1234-5678");
        // After setPaid, the same button records the purchase and closes the screen.
        premium.findViewById(R.id.button_buy).performClick();
        assertTrue(AppData.instance.hasPremiumPurchase(premium));
        assertTrue(premium.isFinishing());

        // the checks see it: every tip of a new panel is open
        AppCompatActivity lesson = Robolectric.setupActivity(AppCompatActivity.class);
        lesson.setContentView(R.layout.activity_practice);
        assertTrue(new TipsPanel(lesson, (LinearLayout) lesson.findViewById(R.id.tips_area), true, false, false, 6).isUnlocked());
    }

    @Test
    public void restoreStoresWhatTheStoreHoldsAsPaid() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class,
                new Intent().putExtra("isRestore", true)).setup().get();
        assertEquals(premium.getString(R.string.premium_nothing_to_restore), ShadowToast.getTextOfLatestToast());

        // Only the hint product is paid, so the restore must record the hint but not premium, then
        // finish the screen.
        BillingService.setPaid("hint", "GPA.2222-3333");
        premium = Robolectric.buildActivity(PremiumActivity.class,
                new Intent().putExtra("isRestore", true).putExtra("returnToLesson", true)).setup().get();
        assertTrue(AppData.instance.hasHintPurchase(premium));
        assertFalse(AppData.instance.hasPremiumPurchase(premium));
        assertTrue(premium.isFinishing());
    }
}
