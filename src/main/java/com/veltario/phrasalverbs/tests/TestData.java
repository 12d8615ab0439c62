/*
 * A serializable holder of one test, filled by its constructor and read through getters. It has no
 * setters, so after construction only the contents of the words list can change.
 */
package com.veltario.phrasalverbs.tests;

import com.veltario.phrasalverbs.model2.Word;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One test as the list hands it to TestActivity in the "test" extra: the _id of its row in
 * phrasal_verbs_tests.db, the category label, the verb or particle it is named after, and its
 * cards.
 */
public class TestData implements Serializable {

    private int id;
    private String category;
    private String title;
    private ArrayList<Word> words;

    public TestData(int id, String category, String title, ArrayList<Word> words) {
        this.id = id;
        this.category = category;
        this.title = title;
        // The list is stored as passed, not copied, so the caller and getWords share one list.
        this.words = words;
    }

    public int getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the live list, the same object on every call, so shuffling it reorders the test.
     */
    public ArrayList<Word> getWords() {
        return words;
    }
}
