/*
 * Calls GameCore's private rules directly through Harness.call, on a game started once for the
 * class, and checks their results for fixed inputs. The tests run in no set order, so each sets
 * the static fields it reads: level builds a fresh word list with cleared found flags and counts.
 * Tests that change shared state, such as the score table or confirmDeclined, put it back before
 * they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the game started with its real data. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        // Answers No to the sound question and reaches the main menu; the game thread keeps
        // running while the rules are called.
        Harness.toMainMenu(false);
    }

    static boolean in(int slot, int range) {
        // Key codes are passed plus 50, so UP (-1) is slot 49 and '2' (code 50) is slot 100.
        return (Boolean) Harness.call("containsShort", slot, range);
    }

    static int[] letters(String s) {
        // Character codes as ints, the form checkWord and scrambledWord use; spaces pad a word to
        // the rack's length, as in "BAG  ".
        int[] a = new int[s.length()];
        for (int i = 0; i < a.length; i++) {
            a[i] = s.charAt(i);
        }
        return a;
    }

    /**
     * Replaces the level's list with these words in a 512-slot array and clears its found flags,
     * per-length counts and collected points.
     */
    static void level(String... words) {
        GameCore.candidateWords = Arrays.copyOf(words, 512);
        GameCore.wordCount = words.length;
        GameCore.foundCount = 0;
        GameCore.foundFlags = new byte[512];
        GameCore.foundPerLength = new int[5];
        GameCore.collected = 0;
    }

    @Test
    public void keySetsHoldMicroEmulatorsKeysAndTheLeftSoftKeyIsNoSubmit() {
        assertTrue(in(-1 + 50, 131072));
        assertTrue(in('2' + 50, 131072));
        assertTrue(in(-6 + 50, 196616));
        assertTrue(in(-6 + 50, 196625));
        assertFalse(in(-6 + 50, 131083));
        // SELECT (-5) is in set 131083 but SOFT1 (-6) is not, so the left soft key does not
        // submit.
        assertTrue(in(-5 + 50, 131083));
        assertTrue(in(GameCore.codeTable[17], 262166));
        assertTrue(in(43, 43));
        assertFalse(in(44, 43));
    }

    @Test
    public void aTextPageMovesOnByThePartlyShownLineAndBackToTheTop() {
        // Lays out stringTable[60] into more than 13 lines, more than the box shows.
        Harness.call("layoutTextBlock", 3, GameCore.stringTable[60], 154, 161, false);
        assertTrue(GameCore.lineCount > 13);
        GameCore.topLine = 0;
        assertTrue((Boolean) Harness.call("navigateLine", 1));
        int top = GameCore.topLine;
        assertTrue(top > 0);
        // The line after the new top ends further below the first line than the box's height, so
        // the new top is the line that was only partly shown.
        assertTrue(GameCore.lineOffsets[top + 1] - GameCore.lineOffsets[0] > GameCore.layoutHeight);
        // navigateLine(3) jumps back to the top; a second call finds nothing to move and returns
        // false.
        assertTrue((Boolean) Harness.call("navigateLine", 3));
        assertEquals(0, GameCore.topLine);
        assertFalse((Boolean) Harness.call("navigateLine", 3));
    }

    @Test
    public void insertScoreRanksStrictlyAboveAndATieGoesBelow() {
        Harness.call("resetScores", 0);
        // 4000 ties the third default row, so TIE goes in below it at index 3. That pushes 1500
        // down and drops the last row.
        assertEquals(3, Harness.call("insertScore", 0, "TIE", 4000, 0, 0, null));
        assertEquals(Arrays.asList(9000, 7000, 4000, 4000, 1500),
                Arrays.asList(GameCore.scoreData[0], GameCore.scoreData[1], GameCore.scoreData[2], GameCore.scoreData[3], GameCore.scoreData[4]));
        assertEquals("TIE", GameCore.labels[3]);
        assertEquals(4, GameCore.scoreData[5 + 3]);
        // 1500 only ties the last row and is not above it, so it gets no rank and no place.
        assertEquals(-1, Harness.call("getRankOf", 0, 1500));
        assertEquals(-1, Harness.call("insertScore", 0, "LOW", 1500, 0, 0, null));
        Harness.call("resetScores", 0);
    }

    @Test
    public void theVolumeSliderWrapsAndSelectTogglesOff() {
        GameCore.options[2] = 64;
        // From 64, one step up wraps to 0 and turns sound off, and one step down from 0 wraps to
        // 64 and turns it on.
        Harness.call("adjustVolume", 0, 1);
        assertEquals(0, GameCore.options[2]);
        assertEquals(0, GameCore.options[0]);
        Harness.call("adjustVolume", 0, -1);
        assertEquals(64, GameCore.options[2]);
        assertEquals(1, GameCore.options[0]);
        // A step of 100 toggles: 64 goes to 0, and 0 goes back to 64.
        Harness.call("adjustVolume", 0, 100);
        assertEquals(0, GameCore.options[2]);
        Harness.call("adjustVolume", 0, 100);
        assertEquals(64, GameCore.options[2]);
    }

    @Test
    public void findWordsGivesEveryDictionaryWordOfTheRackAndNoOther() {
        String[] out = new String[512];
        Harness.call("findWords", out, "GRAB");
        // Alphabetical order, with null after the last word.
        assertArrayEquals(new String[] {"BAG", "BAR", "BRA", "BRAG", "GAB", "GARB", "GRAB", "RAG", null},
                Arrays.copyOf(out, 9));
    }

    @Test
    public void checkWordScoresANewWordOnceAndRejectsOthers() {
        level("BAG", "BAR", "GRAB");
        GameCore.gameMode = 1;
        int words = GameCore.records[2];
        // Words are passed padded to five. BAG adds 3 * 3 = 9, and a repeat gives -1. GBA is off
        // the list and BA is too short, so both give 0. GRAB adds 4 * 4 = 16, making 25, and
        // counts in foundPerLength[1].
        assertEquals(3, Harness.call("checkWord", letters("BAG  ")));
        assertEquals(9, GameCore.collected);
        assertEquals(words + 1, GameCore.records[2]);
        assertEquals(-1, Harness.call("checkWord", letters("BAG  ")));
        assertEquals(0, Harness.call("checkWord", letters("GBA  ")));
        assertEquals(0, Harness.call("checkWord", letters("BA   ")));
        assertEquals(4, Harness.call("checkWord", letters("GRAB ")));
        assertEquals(25, GameCore.collected);
        assertEquals(1, GameCore.foundPerLength[1]);
    }

    @Test
    public void theGoalNeedsMoreThanTheLevelsShareOfTheList() {
        GameCore.targetTotal = 100;
        GameCore.level = 1;
        GameCore.collected = 20;
        // With targetTotal 100 the goal needs strictly more than the level's share: 20 at level 1,
        // rising to 38 at level 7.
        assertFalse((Boolean) Harness.call("isGoalMet"));
        GameCore.collected = 21;
        assertTrue((Boolean) Harness.call("isGoalMet"));
        GameCore.level = 7;
        GameCore.collected = 38;
        assertFalse((Boolean) Harness.call("isGoalMet"));
        GameCore.collected = 39;
        assertTrue((Boolean) Harness.call("isGoalMet"));
    }

    @Test
    public void aLongWordMultipliesByItsLengthLessTwo() {
        GameCore.wordY = 0;
        // Length 3 gives 1, 4 gives 2 and 7 gives 5, the length less two from 4 letters up.
        Harness.call("setMultiplierToken", 3, 5);
        assertEquals(1, GameCore.multiplier);
        Harness.call("setMultiplierToken", 4, 5);
        assertEquals(2, GameCore.multiplier);
        Harness.call("setMultiplierToken", 7, 7);
        assertEquals(5, GameCore.multiplier);
    }

    @Test
    public void aJumbledWordIsNeverOneAlreadyFound() {
        level("BAG", "BAR", "RAG", "BRAG", "GRAB");
        GameCore.wordsPerLength = new int[] {3, 2, 0, 0, 0};
        // Flags leave RAG as the only word not yet found, so all 30 draws must sort to AGR.
        GameCore.foundFlags[0] = GameCore.foundFlags[1] = GameCore.foundFlags[3] = GameCore.foundFlags[4] = 1;
        GameCore.foundCount = 4;
        for (int i = 0; i < 30; i++) {
            char[] c = new String((int[]) Harness.call("pickScrambledWord"), 0, 3).toCharArray();
            Arrays.sort(c);
            assertEquals("AGR", new String(c));
        }
    }

    @Test
    public void theSwapCursorStaysInsideTheWord() {
        GameCore.scrambledWord = letters("WORD");
        GameCore.swapCursor = -1;
        // WORD has 4 letters and a cursor on slot k swaps k with k + 1, so the cursor is kept to 0
        // to 2.
        Harness.call("clampSwapCursor");
        assertEquals(0, GameCore.swapCursor);
        GameCore.swapCursor = 3;
        Harness.call("clampSwapCursor");
        assertEquals(2, GameCore.swapCursor);
    }

    @Test
    public void aRoundIsCompleteWhenEveryWordIsFound() {
        level("BAG", "BAR");
        GameCore.gameMode = 2;
        GameCore.targetTotal = 1000;
        // The goal is kept out of reach, so only finding every word of the list sets
        // advancePending; both flags are cleared afterwards for other tests.
        GameCore.confirmDeclined = true;
        GameCore.advancePending = false;
        GameCore.foundCount = 1;
        Harness.call("checkRoundComplete");
        assertFalse(GameCore.advancePending);
        GameCore.foundCount = 2;
        Harness.call("checkRoundComplete");
        assertTrue(GameCore.advancePending);
        GameCore.advancePending = false;
        GameCore.confirmDeclined = false;
    }
}
