/*
 * Plays mode 1 by Harness keys in one MIDlet run: a rack of letters is dealt, RIGHT and UP type a
 * word from it, and SELECT submits it. The tests run in name order and carry one game from test to
 * test. a_ starts it, b_ to f_ play on in it, with e_ leaving open the info dialog that f_ closes,
 * and g_ and h_ each start a new game. Results are read from GameCore's static fields.
 * Harness.waitFor covers each count-up or animation that runs between a key and its result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mode 1, played by keys: words from a rack (one MIDlet run, tests in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Mode1Test {
    /** The count-up of the word and the popup after it end; the goal question stays. */
    static void waitForQuestion() {
        // bonusCountdown of -1 marks the end of the count-up, and since waitFor checks again a
        // step later, a popup that opens right after it is seen. confirmDialogShown still being
        // set shows the question outlived both.
        Harness.waitFor(() -> GameCore.bonusCountdown == -1 && !GameCore.popupActive && Harness.idle(), "the goal question");
        assertTrue(GameCore.confirmDialogShown);
    }

    @Test
    public void a_aLevelIsPlayedByTypingAndSubmittingARealWordOfTheRack() {
        Harness.newGame(1);
        // options[9] is the cell whose 0 made newGame wait for the tutorial; it reads 1 once the
        // game runs.
        assertEquals(1, GameCore.options[9]);
        assertEquals(1, GameCore.level);
        assertEquals(5, GameCore.letterCount);
        String word = Harness.word(3);
        // Copied now to compare after the word: a submitted word leaves the rack holding the same
        // letters, possibly reordered.
        char[] rack = new String(GameCore.letterPool, 0, 5).toCharArray();
        Harness.typeWord(word);
        assertEquals(word, new String(GameCore.typedLetters, 0, 3));
        // DOWN takes back the last typed letter (typedCount goes from 3 to 2), and typing the
        // word's third letter again restores it.
        Harness.key(Harness.DOWN);
        assertEquals(2, GameCore.typedCount);
        Harness.typeWord(word.substring(2));
        Harness.key(Harness.SELECT);
        // A 3-letter word adds 3 * 3 = 9 to collected at once and counts in foundPerLength[0], the
        // slot for length 3. The score counts up over later frames to 10 * 3 = 30, so it is waited
        // for.
        assertEquals(9, GameCore.collected);
        assertEquals(1, GameCore.foundPerLength[0]);
        Harness.waitFor(() -> GameCore.score == 30, "the score");
        char[] after = new String(GameCore.letterPool, 0, 5).toCharArray();
        Arrays.sort(rack);
        Arrays.sort(after);
        // Sorted, the rack before and after holds the same letters.
        assertEquals(new String(rack), new String(after));
    }

    @Test
    public void b_aRepeatedWordOrANonWordShowsItsMessageAndScoresNothing() {
        Harness.waitFor(Harness::idle, "play");
        String word = GameCore.candidateWords[0];
        Harness.typeWord(word);
        // The game clock is held, as pauseApp holds it, so the popup cannot close before it is read.
        GameCore.timerPaused = true;
        Harness.key(Harness.SELECT);
        assertTrue(GameCore.popupActive);
        assertEquals(word + " was already found", GameCore.pendingMessage);
        GameCore.timerPaused = false;
        Harness.key(Harness.SOFT1);
        Harness.key(Harness.SOFT1);
        String rack = new String(GameCore.letterPool, 0, 5);
        // Takes the rack's first letter, then its second, or its third when the second is the same
        // letter as the first. For a rack "EEART" this types "EA". Two letters are never a word,
        // so checkWord answers 0.
        Harness.typeWord("" + rack.charAt(0) + rack.charAt(0 == rack.indexOf(rack.charAt(1)) ? 2 : 1));
        Harness.key(Harness.SELECT);
        assertEquals(0, GameCore.wordResult);
        // A rejected word leaves a_'s 9 collected and 30 score unchanged.
        assertEquals(9, GameCore.collected);
        assertEquals(30, GameCore.score);
    }

    @Test
    public void c_theWordListOpensWithZeroAndScrolls() {
        Harness.waitFor(Harness::idle, "play");
        Harness.key(Harness.SELECT);
        // The '0' key, passed as its character code 48, opens the word list, and a second '0'
        // closes it by a slide, so the close is waited for.
        Harness.key('0');
        assertTrue(GameCore.wordListShown);
        Harness.key(Harness.DOWN);
        Harness.waitFor(Harness::idle, "the list");
        Harness.key('0');
        Harness.waitFor(() -> !GameCore.wordListShown, "the list to close");
    }

    @Test
    public void d_aWordOfAllLettersAsksAndYesClearsTheLevel() {
        Harness.waitFor(Harness::idle, "play");
        int score = GameCore.score;
        // A word of all five letters brings the goal question at once, even before its count-up
        // ends.
        Harness.typeWord(Harness.word(5));
        Harness.key(Harness.SELECT);
        assertTrue(GameCore.confirmDialogShown);
        waitForQuestion();
        // 10 a letter times a multiplier of length less two: 10 * 5 * 3 = 150.
        assertEquals(score + 10 * 5 * 3, GameCore.score);
        // Yes shows the level-cleared banner; OK on it shows the full word list, and OK again
        // leads to level 2's title.
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.levelCleared, "the level cleared banner");
        Harness.waitFor(() -> !GameCore.popupActive && Harness.idle(), "the banner");
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.wordListShown && Harness.idle(), "the full word list");
        Harness.key(Harness.SELECT);
        Harness.startLevel();
        assertEquals(2, GameCore.level);
        // collected starts again from 0 in each level.
        assertEquals(0, GameCore.collected);
    }

    @Test
    public void e_noKeepsPlayingAndOffersNextLevelInThePauseMenu() {
        Harness.typeWord(Harness.word(5));
        Harness.key(Harness.SELECT);
        assertTrue(GameCore.confirmDialogShown);
        waitForQuestion();
        // No sets confirmDeclined and keeps the level, and the third cell of item 22's row in
        // codeTable reads 0.
        Harness.key(Harness.SOFT2);
        assertTrue(GameCore.confirmDeclined);
        assertEquals(0, GameCore.codeTable[364 + 4 * 22 + 2]);
        assertFalse(GameCore.levelCleared);
    }

    @Test
    public void f_endGameAsksRevealsTheWordsTakesANameAndShowsTheTable() {
        // The No in e_ leaves infoDialogShown set, so this test first closes it with SELECT.
        assertTrue(GameCore.infoDialogShown);
        Harness.key(Harness.SELECT);
        assertFalse(GameCore.infoDialogShown);
        Harness.waitFor(Harness::idle, "play");
        // 12345 beats table 0's default top of 9000, so the name goes in first.
        GameCore.score = 12345;
        Harness.key(Harness.SOFT2);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 2, "the pause menu");
        // Entry 38 of the pause menu asks before ending; Yes reveals the words (resultsShown), and
        // OK on them opens name entry.
        Harness.choose(38);
        assertTrue(GameCore.dialogOpen);
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.inGame && GameCore.resultsShown && Harness.idle(), "the revealed list");
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.overlayActive, "the name entry");
        // All in one step: '2' pressed twice within the second gives B, RIGHT moves to the next
        // letter, '2' gives A, SOFT2 takes the A away and '6' gives M. The result is "BM".
        Harness.key('2', '2', Harness.RIGHT, '2', Harness.SOFT2, '6');
        assertEquals("BM", GameCore.enteredName);
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 9, "the high-score panel");
        assertEquals(1, GameCore.panelIndex);
        assertEquals("BM", GameCore.labels[0]);
        assertEquals(12345, GameCore.scoreData[0]);
        // codeTable[366] reads 2 again once the game has ended.
        assertEquals(2, GameCore.codeTable[366]);
    }

    @Test
    public void g_aRecordPassingATierEarnsAnAwardShownInTheAwardsPanel() {
        Harness.newGame(1);
        // checkWord adds one to records[2] for each word, so this one 3-letter word takes it from
        // 19 to 20 and earns the award.
        GameCore.records[2] = 19;
        Harness.typeWord(Harness.word(3));
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.awardShown, "the award");
        assertTrue(GameCore.pendingMessage.contains("Classic wordsmith"));
        assertEquals(1, GameCore.options[4 + 2]);
        Harness.key(Harness.SELECT);
        assertFalse(GameCore.awardShown);
        Harness.key(Harness.SOFT2);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 2, "the pause menu");
        Harness.choose(34);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 0, "the main menu");
        // Entry 15 is Awards; two RIGHTs reach panel 3, which shows awardCategory 2.
        Harness.choose(15);
        Harness.keys(Harness.RIGHT, Harness.RIGHT);
        Harness.frame();
        assertEquals(3, GameCore.panelIndex);
        assertEquals(2, GameCore.awardCategory);
    }

    @Test
    public void h_theGameEndsAfterTheSevenLetterLevel() {
        Harness.newGame(1);
        for (int level = 1; level <= 7; level++) {
            assertEquals(level, GameCore.level);
            // The rack has 5 letters in levels 1 to 3, 6 in levels 4 to 6 and 7 in level 7.
            assertEquals(level < 4 ? 5 : level < 7 ? 6 : 7, GameCore.letterCount);
            // A word of every rack letter each time, so each level reaches its goal question.
            Harness.typeWord(Harness.word(GameCore.letterCount));
            Harness.key(Harness.SELECT);
            Harness.waitFor(() -> GameCore.bonusCountdown == -1 && !GameCore.popupActive && Harness.idle(), "the word");
            if (GameCore.awardShown) {
                // A 7-letter word soon after the title earns the speed award first.
                Harness.key(Harness.SELECT);
                Harness.waitFor(() -> !GameCore.popupActive && Harness.idle(), "the award to close");
            }
            waitForQuestion();
            Harness.key(Harness.SELECT);
            Harness.waitFor(() -> GameCore.levelCleared && !GameCore.popupActive && Harness.idle(), "the banner of level " + level);
            // OK on the banner, and on an award for the level that it may bring, shows the word list.
            Harness.pressUntil(Harness.SELECT, () -> GameCore.wordListShown, "the word list");
            Harness.waitFor(Harness::idle, "the word list");
            Harness.key(Harness.SELECT);
            // Level 7 has no title after its list; the game goes straight to name entry.
            if (level < 7) {
                Harness.startLevel();
            }
        }
        Harness.waitFor(() -> GameCore.overlayActive, "the name entry");
        // One '5' on its own gives the one-letter name J.
        Harness.key('5');
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 9, "the high-score panel");
        assertEquals(2, GameCore.codeTable[366]);
    }
}
