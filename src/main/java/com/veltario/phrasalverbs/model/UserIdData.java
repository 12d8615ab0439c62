/*
 * Keeps the user id and the times of the last Firestore read and write in one static instance that
 * callers read and change in place. load swaps in the copy saved in the app's private files, and
 * save writes the current instance back under the same name. Both are synchronized on the class,
 * so a load and a save never run at the same time.
 */
package com.veltario.phrasalverbs.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The cloud user id and the times of the last Firestore read and write, held in the static
 * instance and persisted with Java serialization. The id is "" until a user is signed in.
 */
public class UserIdData implements Serializable {

    /**
     * Starts empty with zero times, so the getters return usable values before load has found a
     * saved file.
     */
    public static UserIdData instance = new UserIdData("", 0L, 0L);

    private String id;
    private long lastFirestoreRead;
    private long lastFirestoreWrite;

    public UserIdData(String id, long lastFirestoreRead, long lastFirestoreWrite) {
        this.id = id;
        this.lastFirestoreRead = lastFirestoreRead;
        this.lastFirestoreWrite = lastFirestoreWrite;
    }

    /**
     * Replaces the static instance with the saved copy and returns it. On a missing or unreadable
     * file the error is printed and the current instance is kept.
     */
    public static synchronized UserIdData load(Context context) {
        try {
            FileInputStream fileIn = context.openFileInput("phrasalVerbsUserIdData.ser");
            ObjectInputStream in = new ObjectInputStream(fileIn);
            // The saved object replaces instance as a new object, so a reference taken before load
            // still points to the old one.
            instance = (UserIdData) in.readObject();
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
     * Writes the static instance under the file name load reads. MODE_PRIVATE replaces the
     * previous file.
     */
    public static synchronized void save(Context context) {
        try {
            FileOutputStream fileOut = context.openFileOutput("phrasalVerbsUserIdData.ser", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Serializes the fields as they are now; the next load returns an object with these
            // values.
            out.writeObject(instance);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public long getLastFirestoreRead() {
        return lastFirestoreRead;
    }

    public long getLastFirestoreWrite() {
        return lastFirestoreWrite;
    }

    /**
     * There is no setter for id: it changes only by construction or by load.
     */
    public void setLastFirestoreRead(long lastFirestoreRead) {
        this.lastFirestoreRead = lastFirestoreRead;
    }

    public void setLastFirestoreWrite(long lastFirestoreWrite) {
        this.lastFirestoreWrite = lastFirestoreWrite;
    }
}
