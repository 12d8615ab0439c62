/*
 * Builds wrong-answer choices for phrasal-verb questions from two fixed pools, a verb list and a
 * particle list, plus a table of irregular past forms. generateOptions strips the given verb to
 * letters and keeps the caller's candidates. It then tops the set up, first with verbs sharing the
 * verb's initial and then with verbs of decreasing length. generatePhraseOptions instead picks
 * particles that match the length or word count of the given phrase. Both verb helpers shuffle the
 * one static verb list in place, so each call changes its order for later callers, and every
 * result is shuffled before being cut to the requested count.
 */
package com.veltario.phrasalverbs.model2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DistractorGenerator {
    /**
     * Keyed by the lower-case base verb; each value is "Past,Participle" with capitals, and
     * getPastTense takes the part before the comma, so "go" gives "Went".
     */
    private static HashMap<String,String> irregularForms = new HashMap<String, String>() {{
        put("get", "Got,Gotten");
        put("go", "Went,Gone");
        put("come", "Came,Come");
        put("give", "Gave,Given");
        put("take", "Took,Taken");
        put("put", "Put,Put");
        put("run", "Ran,Run");
        put("bring", "Brought,Brought");
        put("hold", "Held,Held");
        put("keep", "Kept,Kept");
        put("fall", "Fell,Fallen");
        put("make", "Made,Made");
        put("sit", "Sat,Sat");
        put("hang", "Hung,Hanged");
        put("grow", "Grew,Grown");
        put("have", "Had,Had");
        put("stand", "Stood,Stood");
        put("stick", "Stuck,Stuck");
        put("cut", "Cut,Cut");
        put("set", "Set,Set");
        put("break", "Broke,Broken");
        put("hit", "Hit,Hit");
    }};

    /**
     * Verbs are capitalized; comparisons against them ignore case.
     */
    private static ArrayList<String> verbs = new ArrayList<String>(Arrays.asList((
            "Get;Go;Come;Look;Give;Pull;Take;Put;Run;" +
                    "Bring;Hold;Keep;Fall;Make;Sit;Hang;Grow;" +
                    "Have;Play;Stand;Stick;Turn;Cut;Live;Pass;" +
                    "Stop;Call;Drop;Set;Sign;Start;Talk;Break;" +
                    "Hit;Knock;Stay;Walk;Ask;Kick;Pick;Wait;" +
                    "Check").split(";")));
    private static ArrayList<String> particles = new ArrayList<>(Arrays.asList((
            "up;out;off;on;in;down;" +
                    "for;into;away;over;around;" +
                    "back;to;about;with;through;" +
                    "at;by;out of;up to;up on;" +
                    "from;of;round;together;upon;" +
                    "along;onto;against;forth;in on;" +
                    "out for;out on;after;apart;down on;" +
                    "behind;across;aside;it").split(";")));

    /**
     * Adds shuffled verbs of exactly `originalLength`, except initialForm, until `options` holds
     * `count`; the same set is returned.
     */
    private static Set<String> addWordsOfLength(int originalLength, String initialForm, Set<String> options, int count) {
        Collections.shuffle(verbs);
        for (String word : verbs) {
            if (word.length() == originalLength && !word.equalsIgnoreCase(initialForm)) {
                options.add(word);
            }
            // Checked after each candidate, so the loop stops as soon as the set reaches count; a
            // verb already in the set does not raise its size.
            if (options.size() >= count) {
                break;
            }
        }

        return options;
    }

    /**
     * Matches the first character ignoring case; an empty initialForm throws.
     */
    private static Set<String> addWordsSameInitial(String initialForm, Set<String> options, int count) {
        Collections.shuffle(verbs);
        for (String word : verbs) {
            if (Character.toLowerCase(word.charAt(0)) == Character.toLowerCase(initialForm.charAt(0)) && !word.equalsIgnoreCase(initialForm)) {
                options.add(word);
            }
            if (options.size() >= count) {
                break;
            }
        }

        return options;
    }

    /**
     * A verb absent from the table makes get return null, the split then throws, and the catch
     * turns that into an empty string, so the method returns null, for example for "Look".
     */
    public static String getPastTense(String wordForm) {
        String pastTense;
        try {
            pastTense = irregularForms.get(wordForm.toLowerCase()).split(",")[0];
        } catch (Exception e) {
            e.printStackTrace();
            pastTense = "";
        }

        if (pastTense == null || pastTense.equals("")) {
            return null;
        }

        return pastTense;
    }

    /**
     * Returns exactly count particles other than the given one; each do-while pass widens the
     * match by one step and the loop repeats until enough distinct candidates are gathered. An
     * empty word throws at charAt(0).
     */
    public static ArrayList<String> generatePhraseOptions(String word, int count) {
        //delete a non-letter character at the beginning and at the end
        if (!Character.isLetter(word.charAt(0))) {
            // Only one character is trimmed at each end, so "(up)" becomes "up" but "((up" keeps
            // one bracket.
            word = word.substring(1, word.length());
        }
        if (!Character.isLetter(word.charAt(word.length() - 1))) {
            word = word.substring(0, word.length() - 1);
        }

        Set<String> valid;
        valid = new HashSet<>();
        String[] wordsList = word.split("\\s+");
        ArrayList<String> words = new ArrayList<>(Arrays.asList(wordsList));
        // A leading space in word makes split yield an empty first element; remove drops that one
        // occurrence.
        words.remove("");
        words.remove(" ");
        words.remove("\\s+");

        int wordCount = words.size();

        if (wordCount == 1) {
            int i = 0;
            do {
                // Each pass lowers the wanted length by one: for "up" with count 3, pass 0 already
                // takes two-letter particles such as "on", "in", "to" and "at", which exceeds 3.
                valid.addAll(particlesOfLength(words.get(0), words.get(0).length() - i));
                i++;
            } while (valid.size() < count);
        } else {
            int i = 0;
            do {
                // The whole cleaned phrase is compared, so for "out of" the first pass takes the
                // other two-word particles such as "up to" and "in on" but not "out of" itself.
                valid.addAll(particlesWithWordCount(word, wordCount - i));
                i++;
            } while (valid.size() < count);
        }

        ArrayList<String> validList = new ArrayList<>(valid);
        Collections.shuffle(validList);
        return new ArrayList<>(validList.subList(0, count));
    }

    private static Set<String> particlesWithWordCount(String initialForm, int wordCount) {
        Set<String> acceptable = new HashSet<>();

        for (String entry : particles) {
            String[] entryWords = entry.split("\\s+");

            if (entryWords.length == wordCount && !entry.equalsIgnoreCase(initialForm))
                acceptable.add(entry);
        }

        return acceptable;
    }

    /**
     * A particle of exactly the given length can contain word only when equal to it, so the check
     * drops the given particle itself, matched case-sensitively.
     */
    private static Set<String> particlesOfLength(String word, int length) {
        Set<String> acceptable = new HashSet<>();

        for (String entry: particles) {
            if (entry.length() == length && !entry.contains(word)) {
                acceptable.add(entry);
            }
        }

        return acceptable;
    }



    //picks <count> options other than <initialForm>, topping up <validOptions> from the verb list
    public static ArrayList<String> generateOptions(String initialForm, ArrayList<String> validOptions, int count) {
        Set<String> acceptable = new HashSet<String>();

        // Every non-letter is removed, spaces included, so "Get," becomes "Get" and "look up"
        // becomes "lookup".
        initialForm = initialForm.replaceAll("[^\\p{Alpha}]", "");

        for (String entry: validOptions) {
            // This comparison is case-sensitive, unlike the ones in the verb helpers.
            if (!entry.equals(initialForm)) {
                acceptable.add(entry);
            }
        }

        if (acceptable.size() < count) {
            addWordsSameInitial(initialForm, acceptable, count);
        }
        // Walks lengths downward from the form's own: for "Take" with no given options and count
        // 3, the same-initial pass adds "Turn" and "Talk", then length 4 adds one more such as
        // "Look"; the loop ends at length 0 even if the set is still short.
        int i = initialForm.length();
        while ((acceptable.size() < count) && (i > 0)) {
            addWordsOfLength(i, initialForm, acceptable, count);
            i--;
        }

        ArrayList<String> outputList = new ArrayList<String>(acceptable);
        Collections.shuffle(outputList);

        // Fewer than count entries come back when both pools run out; otherwise the shuffled list
        // is cut to count.
        if (outputList.size() > count) {
            return new ArrayList<String>(outputList.subList(0, count));
        } else return outputList;
    }

}
