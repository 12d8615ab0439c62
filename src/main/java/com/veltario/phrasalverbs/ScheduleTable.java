/*
 * Builds an interactive weekly grid from the schedule stored in AppData: one row per day, one
 * tappable cell per hour slot, and a bottom row of hour labels that switch between 12- and 24-hour
 * text. Tapping a cell flips its boolean in the selections list and enables the save button.
 * Saving hands the list to AppData, persists it, reschedules two notification schedulers and
 * disables the button again. Callers construct the table, call setSaveButton and then show, which
 * inflates the layout and adds it to the container.
 */
package com.veltario.phrasalverbs;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.examples.VibrationHelper;
import com.veltario.phrasalverbs.notifications.NotificationScheduler;

import java.util.ArrayList;
import java.util.Locale;

public class ScheduleTable {

    private Context context;
    private LinearLayout container;
    private LinearLayout table;
    /**
     * Outer index is the day, with 0 as Sunday through 6 as Saturday as dayName maps it; inner
     * index is the hour slot, and true means the slot is on.
     */
    private ArrayList<ArrayList<Boolean>> selections;

    private Button saveButton;

    /**
     * Holds 12 or 24; formatHour produces empty text for any other value. setupHourFormat sets it
     * from the locale, and the two option taps change it later.
     */
    private int hourFormat = 24;
    private TextView hour12View;
    private TextView hour24View;
    /**
     * Kept so updateHourLabels can rewrite the label texts in place when the format changes; it
     * stays null until buildTable finishes.
     */
    LinearLayout hourLabelRow;

    public ScheduleTable(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;

        // Loads before reading the instance so the grid starts from the saved schedule.
        AppData.load(context);

        this.selections = AppData.instance.getSchedule();
    }

    private void disableButton(Button button) {
        if (button != null) {
            button.setTextColor(context.getResources().getColor(R.color.grey_main));
            button.setEnabled(false);
        }
    }

    private void enableButton(Button button) {
        if (button != null) {
            button.setTextColor(context.getResources().getColor(R.color.color_borderless_button_text));
            button.setEnabled(true);
        }
    }

    private void highlightHourOption(TextView textView) {
        textView.setTextColor(context.getResources().getColor(R.color.color_schedule_enable));
        textView.setBackground(context.getResources().getDrawable(R.drawable.button_black_empty_round));
    }

    private void dimHourOption(TextView textView) {
        textView.setTextColor(context.getResources().getColor(R.color.color_schedule_disable));
        textView.setBackground(context.getResources().getDrawable(R.drawable.button_grey_main_empty_round));
    }

    /**
     * In 12-hour mode, 0 becomes "12\nam", 12 becomes "12\npm", 1 to 11 keep their number with am,
     * and 13 to 23 subtract 12 with pm, so 14 gives "2\npm". In 24-hour mode the hour is printed
     * as is, so 14 gives "14".
     */
    private String formatHour(int hour) {
        String cellText = "";
        switch (hourFormat) {
            case 12:
                if (hour == 0) {
                    cellText = "12\nam";
                } else if (hour == 12) {
                    cellText = "12\npm";
                } else if (hour < 13) {
                    cellText = hour + "\nam";
                } else {
                    cellText = (hour - 12) + "\npm";
                }
                break;
            case 24:
                cellText = hour + "";
                break;
        }
        return cellText;
    }

    /**
     * Maps 0 to Sunday through 6 to Saturday using string resources; any other index, such as an
     * eighth row in selections, gets an empty label.
     */
    private String dayName(int day) {
        String result = "";
        switch (day) {
            case 0:
                result = context.getResources().getString(R.string.Sunday);
                break;
            case 1:
                result = context.getResources().getString(R.string.Monday);
                break;
            case 2:
                result = context.getResources().getString(R.string.Tuesday);
                break;
            case 3:
                result = context.getResources().getString(R.string.Wednesday);
                break;
            case 4:
                result = context.getResources().getString(R.string.Thursday);
                break;
            case 5:
                result = context.getResources().getString(R.string.Friday);
                break;
            case 6:
                result = context.getResources().getString(R.string.Saturday);
                break;
        }
        return result;
    }

    private void buildTable() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the whole table joins the container only at the end of
        // buildTable.
        table = (LinearLayout) inflater.inflate(R.layout.schedule_table_layout, null, false);
        // set 12 and 24 options
        setupHourFormat();
        // The hour format was chosen just above, before any label is built, so the labels created
        // below start in the locale default.
        LinearLayout scheduleLayout = table.findViewById(R.id.schedule_layout);
        // parameters for views
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Cells get weight 3 and day names weight 1, each with a 48-pixel base size, so a cell
        // receives three times the day name's share of any extra row width.
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(48,
                48, 3);
        LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(48,
                48, 1);

        // for every line (day)
        for (int dayIndex = 0; dayIndex < selections.size(); dayIndex++) {
            // create layout for a day with linear orientation
            LinearLayout dayLine = new LinearLayout(context);
            dayLine.setLayoutParams(layoutParams);
            dayLine.setGravity(Gravity.CENTER);
            // add day name at the beginning
            TextView dayName = new TextView(context);
            // set parameters and text
            dayName.setLayoutParams(dayParams);
            dayName.setTextColor(context.getResources().getColor(R.color.textColorMAIN));
            dayName.setText(dayName(dayIndex));
            dayLine.addView(dayName);

            ArrayList<Boolean> day = this.selections.get(dayIndex);
            // for every block
            for (int hourIndex = 0; hourIndex < day.size(); hourIndex++) {
                // create layout for a cell with linear orientation
                LinearLayout cell = new LinearLayout(context);
                // set background
                setCellBackground(cell, day.get(hourIndex));
                // set parameters
                cell.setLayoutParams(cellParams);

                // The loop variables are copied into finals so each listener keeps its own day and
                // hour.
                final int finalDayIndex = dayIndex;
                final int finalHourIndex = hourIndex;
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // saveButton is read below without a null check, so setSaveButton must
                        // have been called before any cell can be tapped.
                        VibrationHelper.vibrate(context,30);
                        // inverse the value in the array list
                        selections.get(finalDayIndex).set(finalHourIndex, !selections.get(finalDayIndex).get(finalHourIndex));
                        // we set the color of the cell depending on the value in the array list
                        setCellBackground(cell, selections.get(finalDayIndex).get(finalHourIndex));
                        // update save button
                        if (!saveButton.isEnabled()) {
                            enableButton(saveButton);
                        }
                    }
                });

                // add a cell to the day line
                dayLine.addView(cell);
            }
            // add a day line (with cells) to the table
            scheduleLayout.addView(dayLine);
        }

        LinearLayout labelLine = new LinearLayout(context);
        labelLine.setLayoutParams(layoutParams);
        labelLine.setGravity(Gravity.CENTER);

        // The blank first entry lines up with the day-name column, which is why updateHourLabels
        // starts at child 1.
        TextView spacer = new TextView(context);
        spacer.setLayoutParams(dayParams);
        spacer.setTextColor(context.getResources().getColor(android.R.color.white));
        labelLine.addView(spacer);

        // Only even hours get a label, so after the spacer the row holds 12 labels, for hours 0,
        // 2, and so on up to 22.
        for (int hourIndex = 0; hourIndex < 24; ++hourIndex) {
            if (hourIndex % 2 == 0) {
                TextView hourName = new TextView(context);
                hourName.setGravity(Gravity.START);
                hourName.setLayoutParams(cellParams);
                hourName.setTextColor(context.getResources().getColor(R.color.textColorMAIN));
                hourName.setText(formatHour(hourIndex));
                // set text size
                float desiredTextSize = context.getResources().getDimension(R.dimen.textSize_description);
                // getDimension returns pixels, while setTextSize with one argument takes scaled
                // pixels; the 0.32 factor scales the resource value before it is applied.
                hourName.setTextSize(desiredTextSize * 0.32f);
                labelLine.addView(hourName);
            }
        }
        scheduleLayout.addView(labelLine);
        // updateHourLabels reads this field, and it becomes available only here.
        hourLabelRow = labelLine;
        // set the table to linear layout
        container.addView(table);
    }

    /**
     * true picks the enabled drawable and false the disabled one; it runs both at build time and
     * after each toggle, so the cell always matches its list value.
     */
    private void setCellBackground(LinearLayout cell, boolean setOn) {
        if (setOn) {
            cell.setBackground(context.getResources().getDrawable(R.drawable.button_schedule_enable));
        } else {
            cell.setBackground(context.getResources().getDrawable(R.drawable.button_schedule_disable));
        }
    }

    private void setupHourFormat() {
        hour12View = table.findViewById(R.id.hour_12);
        hour24View = table.findViewById(R.id.hour_24);
        // set the default view
        Locale locale;
        // From Android N onward the primary locale comes from the locale list; older versions read
        // the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        // The country codes CA, US, AU, PH and NZ start in 12-hour mode; every other country,
        // including an empty country code, starts in 24-hour mode.
        if (locale.getCountry().equals("CA") || locale.getCountry().equals("US")
                || locale.getCountry().equals("AU") || locale.getCountry().equals("PH")
                || locale.getCountry().equals("NZ")) {
            highlightHourOption(hour12View);
            dimHourOption(hour24View);
            hourFormat = 12;
        } else {
            highlightHourOption(hour24View);
            dimHourOption(hour12View);
            hourFormat = 24;
        }
        hour12View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightHourOption(hour12View);
                dimHourOption(hour24View);
                hourFormat = 12;
                updateHourLabels();
            }
        });
        hour24View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightHourOption(hour24View);
                dimHourOption(hour12View);
                hourFormat = 24;
                updateHourLabels();
            }
        });
    }

    /**
     * Child i, counting from 1, maps to hour (i - 1) * 2, so child 3 shows hour 4; this matches
     * the order in which buildTable added the labels.
     */
    private void updateHourLabels() {
        int count = hourLabelRow.getChildCount();
        // start from 1 because pos 0 is empty
        for (int hourIndex = 1; hourIndex < count; ++hourIndex) {
            TextView hourView = (TextView) hourLabelRow.getChildAt(hourIndex);
            // only for even hours
            int hour = (hourIndex - 1) * 2;
            hourView.setText(formatHour(hour));
        }
    }

    /**
     * Does nothing if no button was given. On tap, the schedule is stored and saved before either
     * scheduler runs, and the button is then disabled until the next cell toggle enables it again.
     */
    private void setupSaveButton() {
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppData.instance.setSchedule(selections);
                    AppData.save(context);
                    // The alarms the main screen sets at start follow the new hours.
                    new NotificationScheduler(context, 100).schedule();
                    new NotificationScheduler(context, 400).schedule();

                    disableButton(saveButton);
                }
            });
        }
    }

    /**
     * Each call inflates and appends another table to the container and points hourLabelRow at the
     * newest label row.
     */
    public void show() {
        buildTable();
    }

    /**
     * Starts disabled because nothing has changed yet; the first cell toggle enables it.
     */
    public void setSaveButton(Button saveButton) {
        this.saveButton = saveButton;
        disableButton(saveButton);
        setupSaveButton();
    }

}
