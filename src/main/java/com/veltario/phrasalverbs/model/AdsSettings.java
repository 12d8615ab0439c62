/*
 * Keeps a set of app settings (ad counters and limits, four thresholds, premium and tutorial
 * flags, a token and per-app flags) in one static AdsSettings object that the rest of the app
 * reads and changes through getters and setters. load replaces that object with one read by Java
 * serialization from the private file phrasalVerbsAdsData.ser, and save writes the current object
 * back to the same file. The defaults built in the static initializer stay in force until a load
 * succeeds. Setter changes stay in memory until save is called, so the usual order is load,
 * change, then save.
 */
package com.veltario.phrasalverbs.model;

import android.content.Context;

import com.veltario.phrasalverbs.moreapps.MoreApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class AdsSettings implements Serializable {

    private boolean enabled;
    private long timestamp;
    private float ratio;
    private int count;
    private int mode;
    /**
     * interval is not a constructor argument and has no initializer, so it is 0 in the default
     * instance and stays 0 until setInterval is called or a saved file holds another value.
     */
    private int interval;
    private int limit = 0;
    private int adCount;
    private int thresholdOne = 20;
    private int thresholdTwo = 30;
    private int thresholdThree = 40;
    private int thresholdFour = 50;
    private boolean premium;
    private boolean tutorialDone;
    private String token;
    /**
     * Maps an app package id to a flag; hasUserFlag reads an id with no entry as false, and
     * putUserFlag can add any id, so the map is not limited to the ids set up in the default
     * instance.
     */
    private HashMap<String, Boolean> userFlags;

    /**
     * These are the defaults until load reads a saved file. Arguments bind by position: mode is
     * 20, limit is 41, adCount is 70, and the four thresholds are 10, 50, 80 and 100, which
     * replace the field initializers of 20 to 50.
     */
    public static AdsSettings instance = new AdsSettings(false, 0L, 0f, 0,
            20,
            41, false, 70,
            10,
            50,
            80,
            100, false, "", "", "", false, "", new HashMap<String, Boolean>() {
        {
            // Each package id taken from MoreApp starts as false. The map is an anonymous HashMap
            // subclass, so a saved file records that subclass, and reading the file back needs
            // that class to still exist.
            put(MoreApp.IELTS.getPackageId(), false);
            put(MoreApp.TOEFL.getPackageId(), false);
            put(MoreApp.ENGLISH_3000.getPackageId(), false);
            put(MoreApp.IDIOMS.getPackageId(), false);
            put(MoreApp.FOR_KIDS_ENGLISH.getPackageId(), false);
            put(MoreApp.FOR_KIDS_RUSSIAN.getPackageId(), false);
            put(MoreApp.FOR_KIDS_UKRAINIAN.getPackageId(), false);
            put(MoreApp.FOR_KIDS_SPANISH.getPackageId(), false);
            put(MoreApp.FOR_KIDS_PORTUGUESE.getPackageId(), false);
            put(MoreApp.FOR_KIDS_GERMAN.getPackageId(), false);
            put(MoreApp.FOR_KIDS_FRENCH.getPackageId(), false);
            put(MoreApp.FOR_KIDS_ARABIC.getPackageId(), false);
            put(MoreApp.IRR.getPackageId(), false);
            put(MoreApp.SLANG.getPackageId(), false);
            put(MoreApp.BUSINESS.getPackageId(), false);
        }
    });

    /**
     * Stores the arguments as given; the userFlags map is kept by reference, so later putUserFlag
     * calls change the same map the caller passed in.
     */
    public AdsSettings(boolean enabled, long timestamp, float ratio, int count, int mode, int limit, boolean premium, int adCount, int thresholdOne, int thresholdTwo, int thresholdThree, int thresholdFour, boolean tutorialDone, String token, String letterOne, String letterTwo, boolean premiumLetter, String market, HashMap<String, Boolean> userFlags) {
        this.enabled = enabled;
        this.timestamp = timestamp;
        this.ratio = ratio;
        this.count = count;
        this.mode = mode;
        this.limit = limit;
        this.premium = premium;
        this.adCount = adCount;
        this.thresholdOne = thresholdOne;
        this.thresholdTwo = thresholdTwo;
        this.thresholdThree = thresholdThree;
        this.thresholdFour = thresholdFour;
        this.tutorialDone = tutorialDone;
        this.token = token;
        this.userFlags = userFlags;
    }

    //Get APP name
    public static String getAppName() {
        return "phrasalverbs";
    }

    /**
     * Reads the saved object and makes it the static instance; try-with-resources closes both
     * streams whether or not the read succeeds. A missing file (FileNotFoundException is an
     * IOException) or an unknown class only prints the stack trace and returns the current
     * instance unchanged, so a first run gets the defaults. Because the static field is
     * reassigned, a reference taken before load still points at the old object.
     */
    public static AdsSettings load(Context context) {
        try (FileInputStream fileIn = context.openFileInput("phrasalVerbsAdsData.ser");
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            instance = (AdsSettings) in.readObject();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
        return instance;
    }

    /**
     * Overwrites the file with the current static instance; MODE_PRIVATE keeps the file private to
     * the app and replaces any earlier content. An IOException is printed and not passed on, so
     * the caller gets no sign that the write failed.
     */
    public static void save(Context context) {
        try {
            FileOutputStream fileOut = context.openFileOutput("phrasalVerbsAdsData.ser", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(instance);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    public void setThresholdOne(int thresholdOne) {
        this.thresholdOne = thresholdOne;
    }

    public void setThresholdTwo(int thresholdTwo) {
        this.thresholdTwo = thresholdTwo;
    }

    public void setThresholdThree(int thresholdThree) {
        this.thresholdThree = thresholdThree;
    }

    public void setThresholdFour(int thresholdFour) {
        this.thresholdFour = thresholdFour;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSpareOne(String spareOne) {
    }

    public void setSpareTwo(String spareTwo) {
    }

    public void setTutorialDone(boolean tutorialDone) {
        this.tutorialDone = tutorialDone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSpareThree(String spareThree) {
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getAdCount() {
        return adCount;
    }

    public int getLimit() {
        return limit;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * The map returns null for an absent id, and unboxing that null would throw, so it is checked
     * first; for example an id never put into the map gives false instead of an exception.
     */
    public boolean hasUserFlag(String packageId) {
        if (userFlags.get(packageId) == null) {
            return false;
        } else {
            return userFlags.get(packageId);
        }
    }

    /**
     * Fixed at 100 and not a field, so it is neither stored nor saved with the settings.
     */
    public int getMaxPercent() {
        return 100;
    }

    public int getThresholdOne() {
        return thresholdOne;
    }

    public int getThresholdTwo() {
        return thresholdTwo;
    }

    public int getThresholdThree() {
        return thresholdThree;
    }

    public int getThresholdFour() {
        return thresholdFour;
    }

    public int getMaxScore() {
        return 100;
    }

    public int getMode() {
        return mode;
    }

    public int getInterval() {
        return interval;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isTutorialDone() {
        return tutorialDone;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    /**
     * Adds the id or replaces its value in the shared map; the change reaches the file only with
     * the next save.
     */
    public void putUserFlag(String packageId, boolean value) {
        userFlags.put(packageId, value);
    }
}
