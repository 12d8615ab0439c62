// Stand-in: Cloud Firestore (com.google.firebase:firebase-firestore) is not served here. A small
// document store in memory with the members the app calls; answers come as real
// play-services-tasks Tasks.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * The store: documents by their path "collection/document", each holding the fields last set.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final Map<String, Map<String, Object>> documents = new HashMap<>();

    /**
     * Needs no initialized Firebase app here; the real one throws without it.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
