/*
 * Builds the learning dashboard screen from two shared singletons, AppData.instance and
 * ProgressData.instance. onStart loads ProgressData, then fills the goal arc and counters, and
 * draws two weekly cumulative charts one second later. Three seconds after start it reloads both
 * stores and redraws if the learned count rose. onStart also sets the start button to either a
 * lesson launcher or a daily-goal dialog, lists bookmarked words sorted by priority, and randomly
 * chooses a promotional message or a native ad. The daily-goal dialog writes lesson and unit
 * indexes back to AppData, saves and reloads it, then refreshes the arc and start button.
 */
package com.veltario.phrasalverbs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.adapters.LearnAdapter;
import com.veltario.phrasalverbs.dialogs.PracticeChooserDialog;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.veltario.phrasalverbs.examples.PositionedToast;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.model2.WordPriorityComparator;
import com.db.chart.view.LineChartView;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LearnFragment extends Fragment {

    // A message or an ad is shown only when there are no bookmarks and no paid level is available
    private void showMessageArea(boolean hasBookmarks) {
        // Needs both an activity and a context. Without them the message area is left exactly as
        // it was.
        if (getActivity() != null && getContext() != null) {
            final RelativeLayout messageArea = getActivity().findViewById(R.id.message_area);
            // Clearing first means a message or ad from an earlier onStart never stays beside the
            // new choice.
            messageArea.removeAllViews();
            // ranNum lies in [0, 1) and picks one branch below. About 35% get the custom message,
            // 15% the blue ad, 20% the green ad and 30% an empty, hidden area. For example, 0.42
            // falls in the blue-ad band.
            double ranNum = Math.random();

            if (hasBookmarks || isLevelUnlocked("intermediate") || isLevelUnlocked("advanced")) {
                messageArea.removeAllViews();
                messageArea.setVisibility(View.INVISIBLE);
            } else {
                // Reached only when the user has no bookmarks and neither paid level counts as
                // unlocked.
                if (ranNum < 0.35) {
                    RelativeLayout customMessageLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.message_layout, null, false);
                    ImageButton buttonClose = customMessageLayout.findViewById(R.id.button_close_message);
                    buttonClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            messageArea.removeAllViews();
                            messageArea.setVisibility(View.INVISIBLE);
                        }
                    });
                    TextView message = customMessageLayout.findViewById(R.id.message_text);
                    message.setText(getContext().getResources().getString(R.string.message_pay_attention));
                    // The message view is attached before the area is made visible, so the area
                    // never shows empty.
                    messageArea.addView(customMessageLayout);
                    messageArea.setVisibility(View.VISIBLE);
                    customMessageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the message body switches the host to tab 2 and then
                            // dismisses the message. The cast requires the host activity to be a
                            // MainActivity.
                            if (getActivity() != null) {
                                ((MainActivity)getActivity()).selectTab(2);
                            }
                            messageArea.removeAllViews();
                            messageArea.setVisibility(View.INVISIBLE);
                        }
                    });

                } else if (ranNum < 0.50) {
                    // The ad arrives asynchronously, and showNativeAd fills and shows the area
                    // only once an ad loads. Until then, or if nothing loads, the area stays
                    // cleared and keeps its earlier visibility.
                    showNativeAd(R.layout.ad_unified_100_blue, messageArea, R.drawable.button_blue);
                } else if (ranNum < 0.70) {
                    showNativeAd(R.layout.ad_unified_100_green, messageArea, R.drawable.button_black);
                } else {
                    messageArea.removeAllViews();
                    messageArea.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Resets the start button to a grey, disabled look. configureLessonButton then at once
     * re-enables it and restyles it for the current goal state.
     */
    private void updateStartButton() {
        if (getActivity() != null && getContext() != null) {
            Button startButton = getActivity().findViewById(R.id.start_new_lesson_button);
            startButton.setBackground(getContext().getResources().getDrawable(R.drawable.button_grey));
            startButton.setTextColor(getContext().getResources().getColor(R.color.textColorLIGHT));
            startButton.setEnabled(false);

            configureLessonButton(startButton);
        }
    }

    /**
     * Returns an empty list for a null or empty set. Otherwise it collapses entries that share the
     * same getWord() text: the entry met later in iteration wins, and null entries are dropped.
     * Two objects both holding "give up" end up as one.
     */
    private ArrayList<Word> prepareVerbList(Set<Word> setOfVerbs) {
        ArrayList<Word> sortedVerbs = new ArrayList<>();
        if (setOfVerbs != null && setOfVerbs.size() > 0) {
            Map<String, Word> verbMap = new HashMap<>();
            for (Word dataWord : setOfVerbs) {
                if (dataWord != null) {
                    verbMap.put(dataWord.getWord(), dataWord);
                }
            }
            // The caller's own set is cleared and refilled, so the deduplication persists in the
            // set passed in, such as AppData's bookmarks.
            setOfVerbs.clear();
            setOfVerbs.addAll(verbMap.values());
            for(Word dataWord : setOfVerbs) {
                // The repeat count becomes the sort priority, and the next repeat date is stored
                // on the word. WordPriorityComparator reads these values when sorting below.
                int repeat = dataWord.getRepeatCalc(getActivity(), dataWord.getId());
                Calendar calendar  = dataWord.getNextRepeatDate(getActivity(), dataWord.getId());

                dataWord.setPriority(repeat);
                dataWord.setCalendar(calendar);
            }
            sortedVerbs.addAll(setOfVerbs);

            Collections.sort(sortedVerbs, new WordPriorityComparator());
        }
        return sortedVerbs;
    }

    private void configureLessonButton(Button button) {
        // The button is enabled even when there is no context. In that case it keeps whatever
        // style and listener it already had.
        button.setEnabled(true);
        if (getContext() != null) {
            // The goal is a count of words learned today, for example unit 3 × lesson 5 = 15.
            int goal = AppData.instance.getUnitIndex() * AppData.instance.getLessonIndex();
            // Element 0 of the daily-learned array is the value this method treats as today's
            // count.
            int todayLearned = ProgressData.instance.getDailyLearned()[0];
            // Shows the boost button when both queues are nearly empty: fewer than 4 test verbs
            // and no practice verbs. In addition, either today's goal must be met, or the current
            // time must be before getPeriodEnd (a negative difference). Example: goal 15, learned
            // 16, 2 test verbs and 0 practice verbs gives the boost button.
            if ((todayLearned >= goal && AppData.instance.getTestVerbs().size() < 4 && AppData.instance.getPracticeVerbs().size() < 1)
              || (Calendar.getInstance().getTimeInMillis() - AppData.instance.getPeriodEnd().getTimeInMillis() < 0 && AppData.instance.getTestVerbs().size() < 4 && AppData.instance.getPracticeVerbs().size() < 1)) {
                button.setBackground(getContext().getResources().getDrawable(R.drawable.button_boost_learning_speed));
                button.setTextColor(getContext().getResources().getColor(R.color.logo_black));
                button.setText(getContext().getResources().getString(R.string.boost_learning_speed));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The boost option opens the goal dialog, where the user can raise the
                        // daily target.
                        showDailyGoalDialog();
                    }
                });
            } else {
                button.setBackground(getContext().getResources().getDrawable(R.drawable.button_start_new_lesson));
                button.setTextColor(getContext().getResources().getColor(R.color.color_button_start_text));
                button.setText(getContext().getResources().getString(R.string.start_new_lesson_text));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showLoadingThenLesson();
                        }
                    }
                });
            }
        }
    }


    /**
     * Returns a color resource id, not a resolved color, and the caller resolves it with getColor.
     * Type 1 and any unknown type give blue, and type 2 gives light green.
     */
    private int getChartColor(int chartType) {
        int resultColor;
        switch (chartType) {
            case 1:
                resultColor = R.color.logo_blue;
                break;

            case 2:
                resultColor = R.color.green_light;
                break;

            default:
                resultColor = R.color.logo_blue;
                break;
        }

        return resultColor;
    }

    /**
     * Copies the first seven entries of the chosen daily array, so that array must hold at least
     * seven values. An unknown type yields seven zeros.
     */
    private float[] getChartValues(int chartType) {
        float[] chartValues = new float[7];
        switch (chartType) {
            case 1:
                for (int i = 0; i < chartValues.length; i++) {
                    chartValues[i] = ProgressData.instance.getDailyLearned()[i];
                }
                // The learned chart also drives the star rating, so the rating is refreshed
                // whenever the learned chart is drawn.
                updateRatingBar(chartValues);
                break;

            case 2:
                for (int i = 0; i < chartValues.length; i++) {
                    chartValues[i] = ProgressData.instance.getDailyMastered()[i];
                }
                break;

            default:
                for (int i = 0; i < chartValues.length; i++) {
                    chartValues[i] = 0;
                }
                break;
        }

        return chartValues;
    }

    /**
     * A level counts only if it was chosen. It must then also have its own purchase, a premium
     * purchase or today's rewarded unlock. An unchosen level returns false even when it was
     * bought.
     */
    private boolean isLevelUnlocked(String levelLanguageType) {
        if (AppData.instance.isLanguageLevelChosen(getActivity(), levelLanguageType)) {
            if (AppData.instance.hasPurchase(getActivity(), levelLanguageType)) {
                return true;
            }
            if (AppData.instance.hasPremiumPurchase(getActivity())) {
                return true;
            }
            if (RewardedBonuses.isUnlockedToday(getActivity(), levelLanguageType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for buyers of no-ads or premium. buttonBackground is a drawable resource handed
     * to NativeAdHelper. Any exception is printed and swallowed, so an ad failure never breaks the
     * screen.
     */
    private void showNativeAd(final int layout, final RelativeLayout rootView, final int buttonBackground) {
        try {
            if (getContext() != null) {
                if (AppData.instance.hasNoAdsPurchase(getActivity()) || AppData.instance.hasPremiumPurchase(getActivity())) {
                } else {
                    AdLoader.Builder builder = new AdLoader.Builder(getContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    // This listener runs later, when the ad arrives. It has its own try block
                    // because the outer one has already returned by then.
                    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            try {
                                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(layout, null);
                                NativeAdHelper.populateAdView(getContext(), unifiedNativeAd, adView, layout, buttonBackground);
                                // Existing children are removed first, so a second ad replaces the
                                // first one instead of stacking below it.
                                rootView.removeAllViews();
                                rootView.addView(adView);
                                rootView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // Video ads inside the native ad start muted.
                    VideoOptions videoOptions = new VideoOptions.Builder()
                      .setStartMuted(true)
                      .build();

                    NativeAdOptions adOptions = new NativeAdOptions.Builder()
                      .setVideoOptions(videoOptions)
                      .build();

                    builder.withNativeAdOptions(adOptions);

                    // The ad listener overrides nothing, so a failed load changes nothing on
                    // screen.
                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                    }).build();

                    adLoader.loadAd(new AdRequest.Builder().build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers four speed options built from paired arrays. Per-day values are lesson × unit (10,
     * 15, 20, 30) and per-month values are that × 30 (300, 450, 600, 900). Options 3 and 4 need
     * premium.
     */
    private void showDailyGoalDialog() {
        if (getActivity() != null) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_daily_goal);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(true);

            TextView perDay1 = dialog.findViewById(R.id.per_day_1);
            TextView perDay2 = dialog.findViewById(R.id.per_day_2);
            TextView perDay3 = dialog.findViewById(R.id.per_day_3);
            TextView perDay4 = dialog.findViewById(R.id.per_day_4);
            TextView[] perDayViews = {perDay1, perDay2, perDay3, perDay4};

            TextView perMonth1 = dialog.findViewById(R.id.per_month_1);
            TextView perMonth2 = dialog.findViewById(R.id.per_month_2);
            TextView perMonth3 = dialog.findViewById(R.id.per_month_3);
            TextView perMonth4 = dialog.findViewById(R.id.per_month_4);
            TextView[] perMonthViews = {perMonth1, perMonth2, perMonth3, perMonth4};

            // lessonNums[i] and unitNums[i] belong together, and index i also selects the matching
            // day, month, checkbox and button views.
            int[] lessonNums = {5, 5, 5, 6};
            int[] unitNums = {2, 3, 4, 5};

            for (int i = 0; i < lessonNums.length; i++) {
                perDayViews[i].setText(lessonNums[i] * unitNums[i] + " " + getContext().getResources().getString(R.string.per_day));
                perMonthViews[i].setText((lessonNums[i] * 30 * unitNums[i]) + " " + getContext().getResources().getString(R.string.per_month));
            }
            CheckBox checkBox1 = dialog.findViewById(R.id.checkbox_1);
            CheckBox checkBox2 = dialog.findViewById(R.id.checkbox_2);
            CheckBox checkBox3 = dialog.findViewById(R.id.checkbox_3);
            CheckBox checkBox4 = dialog.findViewById(R.id.checkbox_4);
            CheckBox[] checkBoxes = {checkBox1, checkBox2, checkBox3, checkBox4};
            for (int i = 0; i < checkBoxes.length; i++) {
                checkBoxes[i].setChecked(false);
                // A box is ticked only when both the current lesson and unit indexes equal that
                // option's pair. A goal outside these pairs leaves all four unticked.
                if (AppData.instance.getLessonIndex() == lessonNums[i] && AppData.instance.getUnitIndex() == unitNums[i]) {
                    checkBoxes[i].setChecked(true);
                }
            }
            LinearLayout buttonLevel1 = dialog.findViewById(R.id.learing_speed_layout_1);
            LinearLayout buttonLevel2 = dialog.findViewById(R.id.learing_speed_layout_2);
            LinearLayout buttonLevel3 = dialog.findViewById(R.id.learing_speed_layout_3);
            LinearLayout buttonLevel4 = dialog.findViewById(R.id.learing_speed_layout_4);
            LinearLayout[] levelButtons = {buttonLevel1, buttonLevel2, buttonLevel3, buttonLevel4};
            for (int i = 0; i < levelButtons.length; i++) {
                final int option = i;
                levelButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selecting an option stores its pair in AppData. The pair is saved and
                        // then reloaded, so memory matches what was stored. The arc and start
                        // button are redrawn before the dialog closes.
                        AppData.instance.setLessonIndex(lessonNums[option]);
                        AppData.instance.setUnitIndex(unitNums[option]);
                        if (getContext() != null) {
                            AppData.save(getContext());
                            AppData.load(getContext());
                        }
                        updateGoalProgress();
                        updateStartButton();
                        dialog.cancel();
                    }
                });
            }
            LinearLayout buttonLevel3Premium = dialog.findViewById(R.id.premium_button_3);
            LinearLayout buttonLevel4Premium = dialog.findViewById(R.id.premium_button_4);
            ImageView tail3Premium = dialog.findViewById(R.id.rocket_03);
            ImageView tail4Premium = dialog.findViewById(R.id.rocket_04);
            // For premium users the premium overlays are hidden and all four checkboxes shown.
            // Otherwise lockOption runs after the loop above, replacing the click listeners of
            // options 3 and 4.
            if (getActivity() != null && ((MainActivity) getActivity()).isPremium) {
                buttonLevel3Premium.setVisibility(View.GONE);
                checkBox3.setVisibility(View.VISIBLE);
                buttonLevel4Premium.setVisibility(View.GONE);
                checkBox4.setVisibility(View.VISIBLE);
            } else {
                lockOption(buttonLevel3, checkBox3, tail3Premium);
                lockOption(buttonLevel4, checkBox4, tail4Premium);
            }

            dialog.show();
        }
    }

    /**
     * Hides the option's checkbox and sends clicks to PremiumActivity with isRestore and isPromo
     * both false. It also draws the option's image in greyscale, because saturation 0 removes all
     * color.
     */
    private void lockOption(LinearLayout button, CheckBox checkBox, ImageView imageViewBot) {
        checkBox.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PremiumActivity.class);
                intent.putExtra("isRestore", false);
                intent.putExtra("isPromo", false);
                startActivity(intent);
            }
        });

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageViewBot.setColorFilter(filter);
    }

    /**
     * Maps each entry of ProgressData's day dates to a localized weekday name. Label i therefore
     * lines up with daily value i in the charts. If there is no context or ProgressData is not
     * loaded, fixed English abbreviations Mo to Su are used instead.
     */
    private String[] getWeekdayLabels() {
        String[] labels = new String[7];

        if (getContext() != null && ProgressData.instance != null) {
            for (int i = 0; i < ProgressData.instance.getDayDates().length; i++) {
                if (ProgressData.instance.getDayDates()[i].get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    if (getContext() != null) {
                        labels[i] = "" + getContext().getResources().getString(R.string.Monday);
                    }
                } else if (ProgressData.instance.getDayDates()[i].get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    if (getContext() != null) {
                        labels[i] = "" + getContext().getResources().getString(R.string.Tuesday);
                    }
                } else if (ProgressData.instance.getDayDates()[i].get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    if (getContext() != null) {
                        labels[i] = "" + getContext().getResources().getString(R.string.Wednesday);
                    }
                } else if (ProgressData.instance.getDayDates()[i].get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    if (getContext() != null) {
                        labels[i] = "" + getContext().getResources().getString(R.string.Thursday);
                    }
                } else if (ProgressData.instance.getDayDates()[i].get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    if (getContext() != null) {
                        labels[i] = "" + getContext().getResources().getString(R.string.Friday);
                    }
                } else if (ProgressData.instance.getDayDates()[i].get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    if (getContext() != null) {
                        labels[i] = "" + getContext().getResources().getString(R.string.Saturday);
                    }
                } else if (ProgressData.instance.getDayDates()[i].get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    if (getContext() != null) {
                        labels[i] = "" + getContext().getResources().getString(R.string.Sunday);
                    }
                }
            }
        } else {
            labels[0] = "Mo";
            labels[1] = "Tu";
            labels[2] = "We";
            labels[3] = "Th";
            labels[4] = "Fr";
            labels[5] = "Sa";
            labels[6] = "Su";
        }

        return labels;
    }

    private void updateGoalProgress() {
        if (getActivity() != null) {
            ArcProgress arcProgress = getActivity().findViewById(R.id.arc_progress);
            // A maximum of 30 equals the largest dialog option (6 × 5). Progress is lesson × unit,
            // so goal 5 × 3 fills 15 of 30.
            arcProgress.setMax(30);
            arcProgress.setProgress(AppData.instance.getLessonIndex() * AppData.instance.getUnitIndex());
            arcProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDailyGoalDialog();
                }
            });

            // The guide bubble appears only when the guide flag is set and the arc is actually on
            // screen. isShown also requires every ancestor to be visible.
            if (AppData.instance.isShowGuide(getActivity()) && getActivity() != null && getContext() != null) {
                GuideData.load(getContext());
                if (arcProgress.isShown() && arcProgress.getVisibility() == View.VISIBLE) {
                    com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder guide = GuideData.showGuide(getActivity(), arcProgress, "Learn_fragment_goal", getContext().getResources().getColor(R.color.logo_green), getContext().getResources().getColor(R.color.logo_black));
                    if (guide != null) {
                        guide.show();
                    }
                }
            }
        }
    }

    /**
     * Returns true exactly when at least one bookmark survives prepareVerbList. onStart passes
     * this result to showMessageArea.
     */
    private boolean loadVerbList() {
        boolean res = false;

        // The bookmarks are deduplicated and sorted before the activity check, so the bookmark set
        // is rewritten even when no list is shown.
        ArrayList<Word> listBookmarks = prepareVerbList(AppData.instance.getBookmarks());

        if (getActivity() != null) {
            RecyclerView rv = getActivity().findViewById(R.id.rv);
            //improve performance if RecyclerView layout size is fixed
            rv.setHasFixedSize(true);

            //set layout manager
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));

            // A new adapter is built on every call, so each onStart shows a fresh, re-sorted list.
            LearnAdapter adapter = new LearnAdapter(getActivity(), listBookmarks);
            rv.setAdapter(adapter);
            ((MainActivity) getActivity()).setRecyclerLayoutAnimation(rv, R.anim.list_view_anim);

            if (listBookmarks.size() > 0) {
                // With bookmarks present, an ad is tried 25% of the time. Within that, 65% use the
                // blue layout and the rest green, about 16% and 9% overall.
                if (Math.random() < 0.25) {
                    final RelativeLayout adsRVArea = getActivity().findViewById(R.id.ads_area);
                    adsRVArea.removeAllViews();
                    if (Math.random() < 0.65) {
                        showNativeAd(R.layout.ad_unified_100_blue, adsRVArea, R.drawable.button_blue);
                    } else {
                        showNativeAd(R.layout.ad_unified_100_green, adsRVArea, R.drawable.button_black);

                    }
                }
            }
        }

        if (listBookmarks.size() > 0) {
            res = true;
        }
        return res;
    }

    /**
     * Gives one star to each of the first five values above the current lesson index. With index 5
     * and values 6, 3, 8, 5, 7, three stars result, because 5 is not above 5. countStars only
     * exceeds 4.3 when it is 5, so that branch gives the same result.
     */
    private void updateRatingBar(float[] chartValues) {
        if (getActivity() != null) {
            final RatingBar ratingBar = getActivity().findViewById(R.id.ratingBar);
            if (ratingBar != null) {
                int countStars = 0;
                for (int i = 0; i < 5; i++) {
                    if (chartValues[i] > AppData.instance.getLessonIndex()) {
                        countStars++;
                    }
                }
                if (countStars > 4.3f) {
                    ratingBar.setRating(5);
                } else {
                    ratingBar.setRating(countStars);
                }
                ratingBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        new PositionedToast(getActivity(), ratingBar,
                          R.drawable.ic_lightning, "" + getContext().getResources().getString(R.string.rating_bar_suggest),
                          0.0f, 1, 0).positionToast().show();
                        // Returning false leaves the touch unconsumed, so the rating bar still
                        // handles it after the toast appears.
                        return false;
                    }
                });
            }
        }

    }

    /**
     * Shows the total, mastered and learned counts from ProgressData, which must be loaded first.
     */
    private void updateCounts() {
        if (getActivity() != null) {
            TextView totalCount = getActivity().findViewById(R.id.total_count);
            TextView masteredCount = getActivity().findViewById(R.id.mastered_count);
            TextView learnedCount = getActivity().findViewById(R.id.learned_count);

            totalCount.setText("" + ProgressData.instance.getWordCount());
            masteredCount.setText("" + ProgressData.instance.getMasteredCount());
            learnedCount.setText("" + ProgressData.instance.getLearnedCount());
        }
    }

    private void drawChart(LineChartView lineChartView, boolean smooth, boolean highlightPoints, boolean labelsVisible, String title, int chartType, int duration) {
        // Clearing the chart first keeps the timed redraws in onStart from stacking line sets.
        lineChartView.reset();
        String[] weekdayLabels = getWeekdayLabels();

        //update data
        float[] dailyValues = getChartValues(chartType);

        com.db.chart.model.LineSet lineSet = new com.db.chart.model.LineSet();
        int runningTotal = 0;

        // the running total is accumulated from the last day backwards
        for (int i = weekdayLabels.length - 1; i >= 0; i--) {
            runningTotal = runningTotal + (int) dailyValues[i];
            lineSet.addPoint(weekdayLabels[i], runningTotal);
        }
        int color = getChartColor(chartType);
        if (getContext() != null) {
            lineSet.setColor(getContext().getResources().getColor(color));
        }
        lineSet.setThickness(4);
        lineSet.beginAt(0);
        lineSet.endAt(lineSet.size());
        // Dots are styled only when highlighting is requested, and both callers in onStart pass
        // false.
        if (highlightPoints) {
            lineSet.setDotsColor(getContext().getResources().getColor(R.color.green_light));
            lineSet.setDotsRadius(6f);
        }
        lineSet.setSmooth(smooth);

        lineChartView.setClickablePointRadius(10);
        lineChartView.setClickable(true);
        lineChartView.addData(lineSet);

        lineChartView.setXAxis(false);
        lineChartView.setYAxis(false);
        lineChartView.setYLabels(com.db.chart.renderer.AxisRenderer.LabelPosition.NONE);
        if (getContext() != null) {
            lineChartView.setLabelsColor(getContext().getResources().getColor(R.color.color_grid_sign));
        }

        // The duration is in milliseconds. The overshoot interpolator makes the line pass its
        // target slightly before settling.
        com.db.chart.animation.Animation anim = new com.db.chart.animation.Animation(duration);
        anim.setInterpolator(new OvershootInterpolator());
        lineChartView.show(anim);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_learn, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loaded before anything reads ProgressData.instance. The learned count kept below is compared
        // in the 3 s refresh.
        ProgressData.load(getContext());
        // Captured once so the 3-second task can tell whether the learned count increased since
        // the screen started.
        final int oldLearnedCount = ProgressData.instance.getLearnedCount();

        updateGoalProgress();
        updateCounts();

        if (getActivity() != null) {
            //find chart's views
            final LineChartView learnedChart = getActivity().findViewById(R.id.lineChartView_learned);
            final LineChartView masteredChart = getActivity().findViewById(R.id.lineChartView_mastered);

            // Both charts are drawn one second after start from the view references found just
            // above. Handler() posts to the main thread's looper, where the views can be changed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String labelLearned;
                    String labelMastered;
                    if (getContext() != null) {
                        labelLearned = getContext().getResources().getString(R.string.learned_words);
                        labelMastered = getContext().getResources().getString(R.string.mastered_words);
                    } else {
                        labelLearned = "Words learned";
                        labelMastered = "Words mastered";
                    }
                    // Type 1 plots learned words and type 2 mastered words, animated over 700 ms
                    // and 1000 ms.
                    drawChart(learnedChart, true, false, true, labelLearned, 1, 700);

                    drawChart(masteredChart, true, false, true, labelMastered, 2, 1000);

                }
            }, 1000);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both stores are reloaded so results saved elsewhere during the 3 s are
                        // picked up. The redraw happens only if the learned count grew.
                        AppData.load(getContext());
                        ProgressData.load(getContext());
                        // A redraw happens only on an increase. An old count of 12 and a new count
                        // of 14 redraw everything, while equal counts change nothing.
                        if (oldLearnedCount < ProgressData.instance.getLearnedCount()) {
                            updateGoalProgress();
                            updateCounts();

                            String labelLearned = "Words learned";
                            String labelMastered = "Words mastered";
                            if (getContext() != null) {
                                labelLearned = getContext().getResources().getString(R.string.learned_words);
                                labelMastered = getContext().getResources().getString(R.string.mastered_words);
                            }

                            drawChart(learnedChart, true, false, true, labelLearned, 1, 700);

                            drawChart(masteredChart, true, false, true, labelMastered, 2, 1000);

                            // The start button is refreshed too, because more learned words can
                            // meet today's goal and switch it to the boost state.
                            updateStartButton();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        }

        // These run in order: the start button first, then the bookmark list, whose result decides
        // whether a message or ad fills the message area.
        updateStartButton();
        boolean hasBookmarks = loadVerbList();
        showMessageArea(hasBookmarks);

        Button practiceButton = getActivity().findViewById(R.id.start_practice_button);
        practiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    // The practice chooser opens with the argument "yesterday" on every click.
                    PracticeChooserDialog dialog = new PracticeChooserDialog(getActivity(), "yesterday");
                    dialog.show();
                }
            }
        });
    }
}
