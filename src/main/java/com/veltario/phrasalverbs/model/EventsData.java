/*
 * Holds event progress, namely four milestone flag maps, day and week counters, the date of the
 * last event and two active-day counts, in one static EventsData object. load replaces that object
 * with the one stored by Java serialization in phrasalVerbsEventsData.ser, and save writes the
 * current object back. Callers change it through setters or by editing the maps the getters
 * return, then call save to keep the change.
 */
package com.veltario.phrasalverbs.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;

public class EventsData implements Serializable {

    /** The saved file's version: fixed, so renamed accessors don't make saved files unreadable. */
    private static final long serialVersionUID = 3873395540694760186L;

    /**
     * Arguments bind by position: the three maps keyed 10 to 500 become milestonesA, milestonesB
     * and milestonesC, the map keyed 5 to 50 becomes shortMilestones, and every counter starts at
     * 0. lastEventDate starts null, so getLastEventDate returns null until setLastEventDate is
     * called or a saved file holds a date.
     */
    public static EventsData instance = new EventsData(new HashMap<Integer, Boolean>() {
        {
            put(10, false);
            put(30, false);
            put(60, false);
            put(100, false);
            put(150, false);
            put(200, false);
            put(500, false);
        }
    }, new HashMap<Integer, Boolean>() {
        {
            put(10, false);
            put(30, false);
            put(60, false);
            put(100, false);
            put(150, false);
            put(200, false);
            put(500, false);
        }
    }, new HashMap<Integer, Boolean>() {
        {
            put(10, false);
            put(30, false);
            put(60, false);
            put(100, false);
            put(150, false);
            put(200, false);
            put(500, false);
        }
    }, new HashMap<Integer, Boolean>() {
        {
            put(5, false);
            put(10, false);
            put(20, false);
            put(50, false);
        }
    }, 0, 0, null, 0, 0);

    /**
     * The field names are part of the saved file, so they keep their stored names; the accessors
     * say what each holds: milestonesA learned words, milestonesB mastered words, shortMilestones
     * passed tests, pendingCount and shownCount the active days and active days in a row.
     */
    private HashMap<Integer, Boolean> milestonesA;
    private HashMap<Integer, Boolean> milestonesB;
    private HashMap<Integer, Boolean> milestonesC;
    private HashMap<Integer, Boolean> shortMilestones;
    private int dayCount;
    private int weekCount;
    private Calendar lastEventDate;
    private int pendingCount;
    private int shownCount;

    public EventsData(HashMap<Integer, Boolean> milestonesA,
                      HashMap<Integer, Boolean> milestonesB,
                      HashMap<Integer, Boolean> milestonesC,
                      HashMap<Integer, Boolean> shortMilestones,
                      int dayCount,
                      int weekCount,
                      Calendar lastEventDate,
                      int pendingCount,
                      int shownCount) {
        this.milestonesA = milestonesA;
        this.milestonesB = milestonesB;
        this.milestonesC = milestonesC;
        this.shortMilestones = shortMilestones;
        this.dayCount = dayCount;
        this.weekCount = weekCount;
        this.lastEventDate = lastEventDate;
        this.pendingCount = pendingCount;
        this.shownCount = shownCount;
    }

    /**
     * Reads the saved object and makes it the static instance. A missing file or an unknown class
     * is printed and the current instance is returned as it was, so a first run gets the defaults
     * above; references taken before a successful load keep the old object.
     */
    public static EventsData load(Context context) {
        try {
            FileInputStream fileIn = context.openFileInput("phrasalVerbsEventsData.ser");
            ObjectInputStream in = new ObjectInputStream(fileIn);
            instance = (EventsData) in.readObject();
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
        return instance;
    }

    /**
     * Overwrites the file with the current instance, milestone maps included as they stand; an
     * IOException is printed and not passed on.
     */
    public static void save(Context context) {
        try {
            FileOutputStream fileOut = context.openFileOutput("phrasalVerbsEventsData.ser", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(instance);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    public int getActiveDays() {
        return pendingCount;
    }

    public int getActiveDaysInRow() {
        return shownCount;
    }

    public Calendar getLastEventDate() {
        return lastEventDate;
    }

    /**
     * Returns the live map, not a copy, so a put on the returned map changes the instance directly
     * and reaches the file with the next save.
     */
    public HashMap<Integer, Boolean> getLearnedMilestones() {
        return milestonesA;
    }

    public HashMap<Integer, Boolean> getMasteredMilestones() {
        return milestonesB;
    }

    public int getDayCount() {
        return dayCount;
    }

    public HashMap<Integer, Boolean> getMilestonesC() {
        return milestonesC;
    }

    public int getWeekCount() {
        return weekCount;
    }

    /**
     * Returns the live test milestone map, keyed 5, 10, 20 and 50 in the defaults; a saved file
     * may hold other keys.
     */
    public HashMap<Integer, Boolean> getTestMilestones() {
        return shortMilestones;
    }

    public void setActiveDays(int activeDays) {
        this.pendingCount = activeDays;
    }

    public void setActiveDaysInRow(int activeDaysInRow) {
        this.shownCount = activeDaysInRow;
    }

    public void setLastEventDate(Calendar lastEventDate) {
        this.lastEventDate = lastEventDate;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public void setWeekCount(int weekCount) {
        this.weekCount = weekCount;
    }
}
