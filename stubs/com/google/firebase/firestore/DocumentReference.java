// Stand-in: Cloud Firestore is not served here (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * Replaces the document with a copy of the given fields, kept as Firestore keeps them.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        synchronized (firestore) {
            // A data object that is not a Map fails this cast, where Firestore maps a plain
            // object's fields.
            firestore.documents.put(path, (Map<String, Object>) stored(data));
        }
        return Tasks.forResult(null);
    }

    /**
     * The document as last set; a document never set has no data.
     */
    @SuppressWarnings("unchecked")
    public Task<DocumentSnapshot> get() {
        Map<String, Object> data;
        synchronized (firestore) {
            data = firestore.documents.get(path);
        }
        return Tasks.forResult(new DocumentSnapshot(data == null ? null : (Map<String, Object>) stored(data)));
    }

    /**
     * A deep copy in Firestore's value types: whole numbers come back as Long, maps as HashMap and
     * lists as ArrayList.
     */
    private static Object stored(Object value) {
        // Only Integer is widened; Firestore also returns Short and Byte as Long and Float as
        // Double.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), stored(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(stored(item));
            }
            return list;
        }
        return value;
    }
}
