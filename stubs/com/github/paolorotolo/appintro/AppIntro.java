// Stand-in: every served AppIntro is built on the pre-AndroidX support library; this one is an
// AndroidX AppCompatActivity with the members the app calls, its screen built in code.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veltario.phrasalverb.R;

import java.util.ArrayList;

/**
 * Slides in a pager above a bar with Skip, the indicator dots and Next, which turns into Done on
 * the last slide. Subclasses add slides in onCreate and react in the three callbacks.
 */
public class AppIntro extends AppCompatActivity {

    /**
     * A plain ViewPager here, while the library's field is its own pager subclass, which adds
     * swipe control.
     */
    protected ViewPager pager;

    private final ArrayList<Fragment> slides = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private View separator;
    private FrameLayout bar;
    private LinearLayout dots;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private boolean skipButtonEnabled = true;
    private boolean progressButtonEnabled = true;
    private int selectedIndicatorColor = Color.WHITE;
    private int unselectedIndicatorColor = Color.GRAY;
    private int currentPosition = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in code here, while the library inflates its own layout for the
        // pager, separator and bar.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        pager.setId(R.id.appintro_pager);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment oldSlide = currentPosition < slides.size() ? slides.get(currentPosition) : null;
                currentPosition = position;
                updateBar();
                onSlideChanged(oldSlide, slides.get(position));
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        separator = new View(this);
        separator.setBackgroundColor(Color.LTGRAY);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        bar = new FrameLayout(this);
        bar.setBackgroundColor(Color.DKGRAY);
        skipButton = barButton(R.string.appintro_skip, Gravity.START | Gravity.CENTER_VERTICAL);
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        // Next is a text button here, while the library's Next is an arrow image.
        nextButton = barButton(R.string.appintro_next, Gravity.END | Gravity.CENTER_VERTICAL);
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1, true));
        doneButton = barButton(R.string.appintro_done, Gravity.END | Gravity.CENTER_VERTICAL);
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
        dots = new LinearLayout(this);
        bar.addView(dots, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        setContentView(root);
        updateBar();
    }

    public void addSlide(Fragment slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        updateBar();
    }

    /** The current slide's dot takes the first colour, the others the second. */
    public void setIndicatorColor(int selectedColor, int unselectedColor) {
        selectedIndicatorColor = selectedColor;
        unselectedIndicatorColor = unselectedColor;
        updateBar();
    }

    /** Slides fade into each other instead of sliding. */
    public void setFadeAnimation() {
        pager.setPageTransformer(false, (page, position) -> {
            page.setTranslationX(page.getWidth() * -position);
            page.setAlpha(Math.max(0, 1 - Math.abs(position)));
        });
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skipButtonEnabled = show;
        updateBar();
    }

    /** Whether Next and Done show. */
    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateBar();
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setColorSkipButton(int color) {
        skipButton.setTextColor(color);
    }

    public void setNextArrowColor(int color) {
        // Colours the Next text here, since Next has no arrow image to tint as it has in the
        // library.
        nextButton.setTextColor(color);
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(currentPosition);
    }

    /** Shows the buttons that fit the current slide and redraws the dots. */
    private void updateBar() {
        boolean last = currentPosition >= slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
        dots.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == currentPosition ? selectedIndicatorColor : unselectedIndicatorColor);
            View dotView = new View(this);
            dotView.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.setMargins(dp(4), 0, dp(4), 0);
            dots.addView(dotView, params);
        }
    }

    private Button barButton(int textRes, int gravity) {
        Button button = new Button(this);
        button.setText(textRes);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        return button;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
