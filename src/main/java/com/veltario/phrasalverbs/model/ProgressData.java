/*
 * Holds learning progress in one static ProgressData object: per-level word counts, the word id
 * groups of each level, summed counts, the last seven days' tallies and answer statistics for
 * verbs and particles. load replaces that object with the one stored by Java serialization in
 * phrasalVerbsProgressData.ser, and save writes it back through a temporary file. Both are
 * synchronized on the class, so a load and a save never run at the same time. Getters for lists,
 * maps and arrays return the stored objects themselves, so callers change progress by editing them
 * and then calling save.
 */
package com.veltario.phrasalverbs.model;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class ProgressData implements Serializable {

    /** The saved file's version: fixed, so renamed accessors don't make saved files unreadable. */
    private static final long serialVersionUID = 2857020560956499398L;

    /**
     * These default arrays and maps go by reference into the default instance, so until a saved
     * file is loaded, changing the instance's daily arrays, dates or stats changes these statics
     * too.
     */
    private static int[] defaultDailyLearned = new int[]{0, 0, 0, 0, 0, 0, 0};
    private static int[] defaultDailyMastered = new int[]{0, 0, 0, 0, 0, 0, 0};
    /**
     * Each entry holds the time at which the class was initialised, not a calendar day chosen in
     * advance.
     */
    private static Calendar[] defaultDayDates = new Calendar[]{Calendar.getInstance(),
            Calendar.getInstance(),
            Calendar.getInstance(),
            Calendar.getInstance(),
            Calendar.getInstance(),
            Calendar.getInstance(),
            Calendar.getInstance()};
    /**
     * Seven counters, all starting at 0; the particle map below uses the same keys.
     */
    private static HashMap<String, Integer> defaultVerbStats = new HashMap<String, Integer>() {
        {
            put("score", 0);
            put("questions", 0);
            put("right_answers", 0);
            put("right_answers_in_row", 0);
            put("speed", 0);
            put("passed", 0);
            put("total", 0);
        }
    };
    private static HashMap<String, Integer> defaultParticleStats = new HashMap<String, Integer>() {
        {
            put("score", 0);
            put("questions", 0);
            put("right_answers", 0);
            put("right_answers_in_row", 0);
            put("speed", 0);
            put("passed", 0);
            put("total", 0);
        }
    };
    private static HashMap<String, HashMap<String, Integer>> defaultStatsByType = new HashMap<String, HashMap<String, Integer>>() {
        {
            put("verb", defaultVerbStats);
            put("particle", defaultParticleStats);
        }
    };
    /**
     * Three level rows of [word count, learned, mastered], starting at 200, 500 and 1370 words.
     * The seventh argument, 2070, equals 200 + 500 + 1370. Each list and map here is an anonymous
     * subclass whose class must still exist to read a saved file.
     */
    public static ProgressData instance = new ProgressData(new ArrayList<ArrayList<Integer>>() {
        {
            add(new ArrayList<Integer>() {
                {
                    add(200);
                    add(0);
                    add(0);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(500);
                    add(0);
                    add(0);
                }
            });
            add(new ArrayList<Integer>() {
                {
                    add(1370);
                    add(0);
                    add(0);
                }
            });
        }
    },
            new ArrayList<ArrayList<Integer>>(),
            new ArrayList<ArrayList<Integer>>(),
            new ArrayList<ArrayList<Integer>>(),
            0,
            0,
            2070,
            defaultDailyLearned,
            defaultDailyMastered,
            defaultDayDates,
            defaultStatsByType);
    /**
     * The field names are part of the saved file, so they keep their stored names; the accessors
     * say what each holds. goals: [word count, learned, mastered] per level.
     */
    private ArrayList<ArrayList<Integer>> goals;
    /**
     * The word _id groups of the basic, intermediate and advanced levels.
     */
    private ArrayList<ArrayList<Integer>> weeklyGoals;
    private ArrayList<ArrayList<Integer>> monthlyGoals;
    private ArrayList<ArrayList<Integer>> rewards;
    /**
     * Learned, mastered and all words, summed over the levels.
     */
    private int totalScore;
    private int questionCount;
    private int streak;
    private HashMap<String, HashMap<String, Integer>> statsByType;
    /**
     * Words learned and mastered on each of the last seven days. These initial arrays are
     * replaced in the constructor, so a null argument leaves the field null.
     */
    private int[] dailyCorrect = new int[7];
    private int[] dailyTotal = new int[7];
    private Calendar[] dayDates = new Calendar[7];

    /**
     * Keeps every list, map and array by reference without copying; in order, the parameters fill
     * goals, weeklyGoals, monthlyGoals, rewards, totalScore, questionCount, streak, dailyCorrect,
     * dailyTotal, dayDates and statsByType.
     */
    public ProgressData(ArrayList<ArrayList<Integer>> levelProgress,
                        ArrayList<ArrayList<Integer>> basicWordGroups,
                        ArrayList<ArrayList<Integer>> intermediateWordGroups,
                        ArrayList<ArrayList<Integer>> advancedWordGroups,
                        int learnedCount,
                        int masteredCount,
                        int wordCount,
                        int[] dailyLearned,
                        int[] dailyMastered,
                        Calendar[] dayDates,
                        HashMap<String, HashMap<String, Integer>> statsByType) {
        this.goals = levelProgress;
        this.weeklyGoals = basicWordGroups;
        this.monthlyGoals = intermediateWordGroups;
        this.rewards = advancedWordGroups;
        this.totalScore = learnedCount;
        this.questionCount = masteredCount;
        this.streak = wordCount;
        this.dailyCorrect = dailyLearned;
        this.dailyTotal = dailyMastered;
        this.dayDates = dayDates;
        this.statsByType = statsByType;
    }

    /**
     * With a null context nothing is read and the current instance is returned. A missing file or
     * an unknown class is printed and also leaves the instance as it was, so a first run gets the
     * defaults; a successful read replaces the static field, and references taken before it keep
     * the old object.
     */
    public static synchronized ProgressData load(Context context) {
        if (context != null) {
            try {
                FileInputStream fileIn = context.openFileInput("phrasalVerbsProgressData.ser");
                ObjectInputStream in = new ObjectInputStream(fileIn);
                instance = (ProgressData) in.readObject();
                in.close();
                fileIn.close();
            } catch (IOException i) {
                i.printStackTrace();
            } catch (ClassNotFoundException c) {
                c.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Writes the static instance to a temporary file, then renames it to the file name load
     * reads, so a write that fails midway leaves the previous file whole.
     */
    public static synchronized void save(Context context) {
        // The real file is touched only by the rename after the temporary file is closed; if any
        // earlier step throws, the rename is skipped.
        try {
            FileOutputStream fileOut = context.openFileOutput("phrasalVerbsProgressData.ser.tmp", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(instance);
            out.close();
            fileOut.close();
            context.getFileStreamPath("phrasalVerbsProgressData.ser.tmp").renameTo(context.getFileStreamPath("phrasalVerbsProgressData.ser"));
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ConcurrentModificationException e) {
            // This is thrown when a list or map inside the instance is changed while writeObject
            // walks it; the class lock covers load and save but not edits made through the
            // getters. The error is sent to Crashlytics and printed, and the earlier file stays in
            // place.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public ArrayList<ArrayList<Integer>> getLevelProgress() {
        return goals;
    }

    public int getLearnedCount() {
        return totalScore;
    }

    public int getMasteredCount() {
        return questionCount;
    }

    /**
     * Returns the live statistics map for the category; in the default data only "verb" and
     * "particle" exist, and any other category gives null, so callers must check before reading a
     * counter.
     */
    public HashMap<String, Integer> getStats(String category) {
        return statsByType.get(category);
    }

    /**
     * The seven dates that go with the daily arrays; because the stored array itself is returned,
     * setDayDates is needed only to swap in a different array.
     */
    public Calendar[] getDayDates() {
        return dayDates;
    }

    public int getWordCount() {
        return streak;
    }

    public ArrayList<ArrayList<Integer>> getAdvancedWordGroups() {
        return rewards;
    }

    public ArrayList<ArrayList<Integer>> getBasicWordGroups() {
        return weeklyGoals;
    }

    public ArrayList<ArrayList<Integer>> getIntermediateWordGroups() {
        return monthlyGoals;
    }

    /**
     * Returns the stored array itself, or null if null was passed in; writing an element changes
     * the instance and reaches the file with the next save.
     */
    public int[] getDailyLearned() {
        return dailyCorrect;
    }

    public int[] getDailyMastered() {
        return dailyTotal;
    }

    public void setLevelProgress(ArrayList<ArrayList<Integer>> levelProgress) {
        this.goals = levelProgress;
    }

    public void setLearnedCount(int learnedCount) {
        this.totalScore = learnedCount;
    }

    public void setMasteredCount(int masteredCount) {
        this.questionCount = masteredCount;
    }

    public void setStatsByType(HashMap<String, HashMap<String, Integer>> statsByType) {
        this.statsByType = statsByType;
    }

    public void setDayDates(Calendar[] dayDates) {
        this.dayDates = dayDates;
    }

    public void setWordCount(int wordCount) {
        this.streak = wordCount;
    }

    public void setAdvancedWordGroups(ArrayList<ArrayList<Integer>> advancedWordGroups) {
        this.rewards = advancedWordGroups;
    }

    public void setBasicWordGroups(ArrayList<ArrayList<Integer>> basicWordGroups) {
        this.weeklyGoals = basicWordGroups;
    }

    public void setIntermediateWordGroups(ArrayList<ArrayList<Integer>> intermediateWordGroups) {
        this.monthlyGoals = intermediateWordGroups;
    }

    public void setDailyLearned(int[] dailyLearned) {
        this.dailyCorrect = dailyLearned;
    }

    public void setDailyMastered(int[] dailyMastered) {
        this.dailyTotal = dailyMastered;
    }
}
