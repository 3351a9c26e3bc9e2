import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mode 2, played by keys: one jumbled word at a time (one MIDlet run, tests in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Mode2Test {
    static String shown() {
        // scrambledWord holds code points, one per letter.
        return new String(GameCore.scrambledWord, 0, GameCore.scrambledWord.length);
    }

    static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /** An unfound word of the list that the jumbled letters spell. */
    static String target() {
        for (int i = 0; i < GameCore.wordCount; i++) {
            // Compared by sorted letters, so any unfound anagram of the jumble matches.
            if (GameCore.foundFlags[i] == 0 && sorted(GameCore.candidateWords[i]).equals(sorted(shown()))) {
                return GameCore.candidateWords[i];
            }
        }
        throw new AssertionError("no word for " + shown());
    }

    /** Swaps neighbouring letters by keys (left/right move the cursor, up swaps) until the word reads target. */
    static void spell(String target) {
        for (int i = 0; i < target.length(); i++) {
            // Searched from i, as letters before i are already placed.
            int j = shown().indexOf(target.charAt(i), i);
            // Moves the letter from j down to i; the cursor at k swaps letters k and k + 1.
            for (int k = j - 1; k >= i; k--) {
                // Eight presses bound the cursor's move.
                for (int press = 0; press < 8 && GameCore.swapCursor != k; press++) {
                    Harness.key(GameCore.swapCursor > k ? Harness.LEFT : Harness.RIGHT);
                }
                Harness.key(Harness.UP);
            }
        }
        assertEquals(target, shown());
    }

    static void solveOne() {
        Harness.waitFor(() -> Harness.idle() && !GameCore.popupActive && GameCore.bonusCountdown == -1, "a word");
        // Ten words in a game earn the mode-2 words award: OK closes its message.
        if (GameCore.awardShown) {
            Harness.pressUntil(Harness.SELECT, () -> !GameCore.awardShown, "the award to close");
            Harness.waitFor(() -> Harness.idle() && !GameCore.popupActive, "a word");
            // The goal question is open after the award: nothing is solved, and d_'s loop stops on
            // it.
            if (GameCore.confirmDialogShown) {
                return;
            }
        }
        int found = GameCore.foundCount;
        spell(target());
        Harness.key(Harness.SELECT);
        assertEquals(found + 1, GameCore.foundCount);
    }

    @Test
    public void a_skipBringsTheNextWordAndASecondPressDuringTheSlideDoesNothing() {
        Harness.newGame(2);
        assertEquals(1, GameCore.options[10]);
        Harness.waitFor(Harness::idle, "a word");
        String before = shown();
        // The game clock is held, as pauseApp holds it, so the slide outlasts both keys however late they come.
        GameCore.timerPaused = true;
        Harness.key(Harness.SOFT1);
        String next = shown();
        // A non-zero slideStartTime means the slide still runs when the second SOFT1 comes.
        assertNotEquals(0, GameCore.slideStartTime);
        Harness.key(Harness.SOFT1);
        assertEquals(next, shown());
        // displayedWord keeps the old word while the slide runs.
        assertEquals(before, GameCore.displayedWord);
        GameCore.timerPaused = false;
    }

    @Test
    public void b_aWrongWordShowsItsPopupWhichClosesByItself() {
        Harness.waitFor(Harness::idle, "a word");
        String word = target();
        // A jumble already reading the target is swapped once at the cursor.
        if (shown().equals(word)) {
            Harness.key(Harness.UP);
        }
        // If the swapped letters still spell a list word, the popup is not checked.
        if (Arrays.asList(GameCore.candidateWords).subList(0, GameCore.wordCount).contains(shown())) {
            return;
        }
        // The game clock is held while the popup is read, so it cannot close first.
        GameCore.timerPaused = true;
        Harness.key(Harness.SELECT);
        assertTrue(GameCore.popupActive);
        assertEquals(shown() + " is not a word", GameCore.pendingMessage);
        GameCore.timerPaused = false;
        Harness.waitFor(() -> !GameCore.popupActive, "the popup to close");
    }

    @Test
    public void c_aJumbledWordSwappedIntoAWordScoresAndTheNextSlidesIn() {
        // Scored last of the three: on a level of few words this word alone reaches the goal and the
        // goal question takes the keys, which d_ answers.
        Harness.waitFor(Harness::idle, "a word");
        String first = target();
        spell(first);
        Harness.key(Harness.SELECT);
        // collected grows by the length squared: 4 letters add 16.
        assertEquals(first.length() * first.length(), GameCore.collected);
        assertEquals(1, GameCore.foundPerLength[first.length() - 3]);
        Harness.waitFor(() -> GameCore.score == 10 * first.length(), "the score");
        Harness.waitFor(() -> !shown().equals(first), "the next word");
    }

    @Test
    public void d_passingTheGoalAsksAndYesBringsTheNextLevel() {
        // At most 60 words; each waits for its count-up or for the question.
        for (int i = 0; i < 60 && !GameCore.confirmDialogShown; i++) {
            solveOne();
            Harness.waitFor(() -> GameCore.bonusCountdown == -1 || GameCore.confirmDialogShown, "the count-up");
        }
        Harness.waitFor(() -> !GameCore.popupActive && Harness.idle(), "the question");
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.levelCleared && Harness.idle(), "the level-cleared banner");
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.level == 2 && GameCore.nextLevelShown && Harness.idle(), "the level title");
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> !GameCore.nextLevelShown && Harness.idle(), "level 2");
        assertEquals(5, GameCore.letterCount);
        assertEquals(0, GameCore.foundCount);
    }

    @Test
    public void e_endGameTakesANameAndShowsTheModeTwoTable() {
        GameCore.score = 7777;
        Harness.key(Harness.SOFT2);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 2, "the pause menu");
        Harness.choose(38);
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.overlayActive, "the name entry");
        // One step, so three presses of '9' within the second cycle to one letter, Y.
        Harness.key('9', '9', '9');
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 9, "the high-score panel");
        // Mode 2's table is panel 2.
        assertEquals(2, GameCore.panelIndex);
        assertEquals("Y", GameCore.labels[0]);
        assertEquals(7777, GameCore.scoreData[0]);
    }
}
