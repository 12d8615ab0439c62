/*
 * Keeps one process-wide, serializable record of per-level word lists, counters, timestamps and
 * test words, and writes it to or reads it from a private app file. Callers update the static
 * instance through setters, which turn Word lists into compact strings, and then call save to
 * persist it. load replaces the instance with the stored copy and keeps the current one when
 * reading fails. The describe methods render each stored list as one line of text.
 */
package com.veltario.phrasalverbs;

import android.content.Context;

import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.tests.TestData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class MyLogs implements Serializable {

    /**
     * Starts as an empty record, with empty lists and zero counts and times, so getters and
     * describe methods work before any load; load and save both act on whatever this field holds
     * at the time.
     */
    public static MyLogs instance = new MyLogs(new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
            0, 0, 0, 0, 0, 0L, 0L, 0L, 0L, 0L,
            new ArrayList<>(), 0, 0L);

    /**
     * Each level list holds strings built by itemsToString rather than Word objects, so the
     * serialized record contains only strings for these fields.
     */
    private ArrayList<String> level0Items;
    private ArrayList<String> level1Items;
    private ArrayList<String> level2Items;
    private ArrayList<String> level4Items;
    private ArrayList<String> level5Items;

    /**
     * The counts and times are plain values that callers set and read back; nothing in this class
     * derives them.
     */
    private int count0;
    private int count1;
    private int count2;
    private int count3;
    private int count4;

    private ArrayList<String> testItems;
    private int testCount;
    private long testTime;

    private long firstTime;
    private long secondTime;
    private long thirdTime;
    private long fourthTime;
    private long fifthTime;

    /**
     * Private, so the only instances are the static one and those that load reads back from the
     * file.
     */
    private MyLogs(ArrayList<String> level0Items, ArrayList<String> level1Items,
                   ArrayList<String> level2Items, ArrayList<String> level4Items,
                   ArrayList<String> level5Items,
                   int count0, int count1, int count2, int count3, int count4,
                   long firstTime, long secondTime, long thirdTime, long fourthTime, long fifthTime,
                   ArrayList<String> testItems, int testCount, long testTime) {
        this.level0Items = level0Items;
        this.level1Items = level1Items;
        this.level2Items = level2Items;
        this.level4Items = level4Items;
        this.level5Items = level5Items;
        this.count0 = count0;
        this.count1 = count1;
        this.count2 = count2;
        this.count3 = count3;
        this.count4 = count4;
        this.firstTime = firstTime;
        this.secondTime = secondTime;
        this.thirdTime = thirdTime;
        this.fourthTime = fourthTime;
        this.fifthTime = fifthTime;
        this.testItems = testItems;
        this.testCount = testCount;
        this.testTime = testTime;
    }

    /**
     * Reads the stored object from phrasalVerbsMyLogs.ser and makes it the shared instance. If the
     * file is missing or unreadable, or its class form no longer matches the current fields, the
     * IOException or ClassNotFoundException is printed and the previous instance is returned
     * unchanged. The method is synchronized on the class, so it cannot run at the same time as
     * save.
     */
    public static synchronized MyLogs load(Context context) {
        try (FileInputStream fis = context.openFileInput("phrasalVerbsMyLogs.ser");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            instance = (MyLogs) is.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Overwrites the file with the current instance in private mode. Serializing walks every list,
     * and if one is changed by another thread during that walk, the
     * ConcurrentModificationException is caught, logged to Crashlytics and printed instead of
     * propagating.
     */
    public static synchronized void save(Context context) {
        try (FileOutputStream fos = context.openFileOutput("phrasalVerbsMyLogs.ser", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(instance);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConcurrentModificationException e) {
            FirebaseCrashlytics.getInstance().log("MyLogs.saveToFileData again produced ConcurrentModificationException");
            e.printStackTrace();
        }
    }

    public void setCount0(int c) {
        count0 = c;
    }

    public void setCount1(int c) {
        count1 = c;
    }

    public void setCount2(int c) {
        count2 = c;
    }

    public void setCount3(int c) {
        count3 = c;
    }

    public void setCount4(int c) {
        count4 = c;
    }

    public void setTestCount(int c) {
        this.testCount = c;
    }

    /**
     * Replaces the stored list with a newly built string list; a null argument stores an empty
     * list, not null.
     */
    public void setLevel0Items(ArrayList<Word> items) {
        this.level0Items = itemsToString(items);
    }

    public void setLevel1Items(ArrayList<Word> items) {
        this.level1Items = itemsToString(items);
    }

    public void setLevel2Items(ArrayList<Word> items) {
        this.level2Items = itemsToString(items);
    }

    public void setLevel4Items(ArrayList<Word> items) {
        this.level4Items = itemsToString(items);
    }

    public void setLevel5Items(ArrayList<Word> items) {
        this.level5Items = itemsToString(items);
    }

    /**
     * testData itself must be non-null; its word list goes through the same conversion as the
     * level lists.
     */
    public void setTestItems(TestData testData) {
        this.testItems = itemsToString(testData.getWords());
    }

    public void setFirstTime(long t) {
        this.firstTime = t;
    }

    public void setSecondTime(long t) {
        this.secondTime = t;
    }

    public void setThirdTime(long t) {
        this.thirdTime = t;
    }

    public void setFourthTime(long t) {
        this.fourthTime = t;
    }

    public void setFifthTime(long t) {
        this.fifthTime = t;
    }

    public void setTestTime(long t) {
        this.testTime = t;
    }


    public int getCount0() {
        return count0;
    }

    public int getCount1() {
        return count1;
    }

    public int getCount2() {
        return count2;
    }

    public int getCount3() {
        return count3;
    }

    public int getCount4() {
        return count4;
    }

    public int getTestCount() {
        return testCount;
    }

    /**
     * Builds "L0: " followed by the items joined with commas, for example "L0: 0~1~5~take
     * off,1~1~8~put on". A null list gives "L0: null" and an empty list gives "L0: ". The comma is
     * skipped for the item whose indexOf equals the last index.
     */
    public String describeLevel0() {
        StringBuilder level0 = new StringBuilder();
        level0.append("L0");
        level0.append(": ");
        if (this.level0Items != null) {
            for (String item : this.level0Items) {
                level0.append(item);
                if (this.level0Items.indexOf(item) != this.level0Items.size() - 1) {
                    level0.append(",");
                }
            }
        } else {
            level0.append("null");
        }
        return level0.toString();
    }

    public String describeLevel1() {
        StringBuilder level1 = new StringBuilder();
        level1.append("L1");
        level1.append(": ");
        if (this.level1Items != null) {
            for (String item : this.level1Items) {
                level1.append(item);
                if (this.level1Items.indexOf(item) != this.level1Items.size() - 1) {
                    level1.append(",");
                }
            }
        } else {
            level1.append("null");
        }
        return level1.toString();
    }

    public String describeLevel2() {
        StringBuilder level2 = new StringBuilder();
        level2.append("L2");
        level2.append(": ");
        if (this.level2Items != null) {
            for (String item : this.level2Items) {
                level2.append(item);
                if (this.level2Items.indexOf(item) != this.level2Items.size() - 1) {
                    level2.append(",");
                }
            }
        } else {
            level2.append("null");
        }
        return level2.toString();
    }

    public String describeLevel4() {
        StringBuilder level4 = new StringBuilder();
        level4.append("L4");
        level4.append(": ");
        if (this.level4Items != null) {
            for (String item : this.level4Items) {
                level4.append(item);
                if (this.level4Items.indexOf(item) != this.level4Items.size() - 1) {
                    level4.append(",");
                }
            }
        } else {
            level4.append("null");
        }
        return level4.toString();
    }

    public String describeLevel5() {
        StringBuilder level5 = new StringBuilder();
        level5.append("L5");
        level5.append(": ");
        if (this.level5Items != null) {
            for (String item : this.level5Items) {
                level5.append(item);
                if (this.level5Items.indexOf(item) != this.level5Items.size() - 1) {
                    level5.append(",");
                }
            }
        } else {
            level5.append("null");
        }
        return level5.toString();
    }

    /**
     * Same format as the level descriptions, with the prefix "T" and the stored test words.
     */
    public String describeTests() {
        StringBuilder tests = new StringBuilder();
        tests.append("T");
        tests.append(": ");
        if (this.testItems != null) {
            for (String item : this.testItems) {
                tests.append(item);
                if (this.testItems.indexOf(item) != this.testItems.size() - 1) {
                    tests.append(",");
                }
            }
        } else {
            tests.append("null");
        }
        return tests.toString();
    }

    public long getFirstTime() {
        return firstTime;
    }

    public long getSecondTime() {
        return secondTime;
    }

    public long getThirdTime() {
        return thirdTime;
    }

    public long getFourthTime() {
        return fourthTime;
    }

    public long getFifthTime() {
        return fifthTime;
    }

    public long getTestTime() {
        return testTime;
    }

    /**
     * Encodes each Word as position~level~id~word, where position comes from indexOf in the given
     * list. For example, a second element with level 2, id 17 and word "give up" yields
     * "1~2~17~give up". Null input returns an empty list.
     */
    private ArrayList<String> itemsToString(List<Word> items) {
        ArrayList<String> result = new ArrayList<>();
        if (items != null) {
            for (Word item : items) {
                result.add(items.indexOf(item) + "~" + item.getLevel() + "~" + item.getId() + "~" + item.getWord());
            }
        }
        return result;
    }
}
