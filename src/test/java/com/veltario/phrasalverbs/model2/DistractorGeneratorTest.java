/*
 * Checks the two DistractorGenerator methods that build wrong quiz choices: generateOptions
 * returns other verbs for a given verb, and generatePhraseOptions returns other particles with the
 * same number of words. The verb case repeats 50 times because the choices vary between calls.
 */
package com.veltario.phrasalverbs.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The wrong choices of the quiz: other verbs for a particles test, other particles for a verbs test.
 */
public class DistractorGeneratorTest {

    @Test
    public void verbChoicesLeaveOutTheRightVerbWhateverItsCaseAndTakeItsInitialFirst() {
        // the quiz passes the lowercase base form of the card ("turn"), the list holds "Turn"
        for (int run = 0; run < 50; run++) {
            // Five choices for the verb turn, with an empty second list.
            ArrayList<String> options = DistractorGenerator.generateOptions("turn", new ArrayList<>(), 5);
            // The set has size 5 only when all five choices are distinct.
            assertEquals(5, new HashSet<>(options).size());
            for (String option : options) {
                assertFalse(option, option.equalsIgnoreCase("turn"));
            }
            // Take and Talk share the right verb's initial and must be in every run, so verbs with
            // the same initial are picked before the others.
            assertTrue(options.toString(), options.containsAll(Arrays.asList("Take", "Talk")));
        }
    }

    @Test
    public void particleChoicesAreOtherParticlesOfTheSameWordCount() {
        ArrayList<String> single = DistractorGenerator.generatePhraseOptions("up", 4);
        assertEquals(4, new HashSet<>(single).size());
        for (String option : single) {
            // Containment also rejects any choice that has up inside it, not just an exact match.
            assertFalse(option, option.contains("up"));
        }
        ArrayList<String> twoWords = DistractorGenerator.generatePhraseOptions("out of", 3);
        assertEquals(3, new HashSet<>(twoWords).size());
        for (String option : twoWords) {
            // A two-word answer gets only two-word choices.
            assertEquals(option, 2, option.split(" ").length);
            assertFalse(option.equalsIgnoreCase("out of"));
        }
    }
}
