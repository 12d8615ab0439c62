/*
 * Starts MainActivity with native graphics, lets its main-thread work run, then draws each
 * Learn-tab line chart into its own bitmap. The test passes only if each bitmap holds at least one
 * pixel exactly equal to that chart's colour resource.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.db.chart.view.LineChartView;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LearnChartsTest {

    @Test
    public void theLearnTabDrawsTheWeeksChartsInTheirColours() {
        // Without the intro flag, MainActivity starts IntroActivity instead of showing its tabs.
        AppData.instance.setIntroShown(RuntimeEnvironment.getApplication(), true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Advances the main looper two seconds so posted and delayed work has run before the
        // charts are drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(draws(main.findViewById(R.id.lineChartView_learned), main.getColor(R.color.logo_blue)));
        assertTrue(draws(main.findViewById(R.id.lineChartView_mastered), main.getColor(R.color.green_light)));
    }

    private static boolean draws(LineChartView chart, int colour) {
        // The bitmap takes the chart's laid-out size; a width or height of 0 makes createBitmap
        // throw, so the chart must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Exact ARGB equality, so anti-aliased or translucent edge pixels never match; one
                // exact pixel is enough.
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
