/*
 * Sorts words by descending priority, since compare subtracts x's priority from y's.
 */
package com.veltario.phrasalverbs.model2;

import java.util.Comparator;

public class WordPriorityComparator implements Comparator<Word>{

    @Override
    public int compare(Word x, Word y)
    {
        return y.getPriority() - x.getPriority();
    }
}
