/*
 * Drives the game through Harness key presses to check the pause menu, saving and continuing,
 * comparing a one-line snapshot of game fields before and after. The JUnit tests run in name order
 * on one shared MIDlet, so each starts from the screen and game the one before left: a starts a
 * game with one word found, c leaves a level-cleared banner that d dismisses, and f continues on
 * e's level. g instead runs main twice in fresh JVMs that share a temporary home directory, so the
 * second must read back what the first saved. h and i call the save and record methods directly
 * through Harness.call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu, save and continue (one MIDlet run, tests in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Joins gameMode, level, currentLetters, score, foundCount, collected and targetTotal with
     * spaces, so two snapshots compare with one assertEquals and a mismatch shows every field.
     */
    static String state() {
        return GameCore.gameMode + " " + GameCore.level + " " + GameCore.currentLetters + " " + GameCore.score + " "
                + GameCore.foundCount + " " + GameCore.collected + " " + GameCore.targetTotal;
    }

    static void pause() {
        // The wait also needs inGame to drop and menu 2, the pause menu, to be up; a key that did
        // anything else times out here.
        Harness.key(Harness.SOFT2);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 2, "the pause menu");
    }

    static void resume() {
        // From the pause menu the same right soft key leaves the menu and play goes on.
        Harness.key(Harness.SOFT2);
        Harness.waitFor(() -> GameCore.inGame, "the game");
    }

    /** Plays the shortest word that leaves the goal open; a few racks (level 2 of d_ may be one) have none. */
    static void playAWord() {
        // Takes the first unfound word in list order; if every unfound word is as long as the
        // rack, the loop ends and nothing is typed.
        for (int i = 0; i < GameCore.wordCount; i++) {
            // A word as long as the rack would reach the level goal and raise the goal question,
            // which these callers must not trigger.
            if (GameCore.foundFlags[i] == 0 && GameCore.candidateWords[i].length() < GameCore.letterCount) {
                Harness.typeWord(GameCore.candidateWords[i]);
                Harness.key(Harness.SELECT);
                // bonusCountdown back at -1 marks the end of the count-up; returning earlier would
                // let the caller's next keys land mid-animation.
                Harness.waitFor(() -> GameCore.bonusCountdown == -1 && Harness.idle(), "the count-up");
                return;
            }
        }
    }

    @Test
    public void a_pauseAndResumeKeepTheGame() {
        // The level-1 game started here, with one word found, is the one the following tests keep
        // using.
        Harness.newGame(1);
        playAWord();
        String before = state();
        pause();
        Harness.choose(9);
        Harness.waitFor(() -> GameCore.inGame, "the game");
        // The snapshot from before pausing must match exactly, so pausing and resuming change no
        // snapshot field.
        assertEquals(before, state());
    }

    @Test
    public void b_pauseItemsLevelIntroOptionsAndHelpReturnToTheGame() {
        pause();
        Harness.choose(33);
        // The level intro shows over the same level; after startLevel leaves it, the word found in
        // a must still be counted.
        Harness.waitFor(() -> GameCore.inGame && GameCore.nextLevelShown, "the level intro");
        Harness.startLevel();
        assertEquals(1, GameCore.foundCount);
        pause();
        Harness.choose(13);
        assertEquals(4, Harness.menu());
        // Item 25, Reset all, is built with flag 0, listed; during a paused game its flag must
        // read 2, hidden.
        assertEquals(2, GameCore.codeTable[364 + 4 * 25 + 2]);
        Harness.key(Harness.SOFT2);
        Harness.choose(16);
        assertEquals(5, Harness.menu());
        // Each right soft key backs out one menu, from Options and then Help, to the pause menu
        // before resume().
        Harness.key(Harness.SOFT2);
        resume();
        assertEquals(1, GameCore.foundCount);
    }

    @Test
    public void c_nextLevelIsOfferedAfterADeclinedGoal() {
        Harness.waitFor(Harness::idle, "play");
        Harness.typeWord(Harness.word(5));
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.bonusCountdown == -1 && !GameCore.popupActive && Harness.idle(), "the goal question");
        // Answering No to the goal question shows the info dialog, which SELECT then closes.
        Harness.key(Harness.SOFT2);
        assertTrue(GameCore.infoDialogShown);
        Harness.key(Harness.SELECT);
        pause();
        Harness.choose(37);
        // Taking Next level from the pause menu after the decline clears the level, leaving the
        // banner d starts from.
        Harness.waitFor(() -> GameCore.inGame && GameCore.levelCleared, "the level-cleared banner");
    }

    @Test
    public void d_saveAndQuitThenContinueBringsTheGameBack() {
        Harness.waitFor(() -> !GameCore.popupActive && Harness.idle(), "the banner");
        // Closes the banner, then the word list, then the next level's intro.
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.wordListShown && Harness.idle(), "the word list");
        Harness.key(Harness.SELECT);
        Harness.startLevel();
        playAWord();
        String before = state();
        pause();
        // Item 22 is Next level; being offered on the declined level must not carry it over to the
        // following one.
        assertFalse("Next level listed on the level after a declined goal",
                Arrays.stream(GameCore.menuItems, 0, GameCore.menuItemCount).anyMatch(item -> item == 22));
        Harness.choose(34);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 0, "the main menu");
        // codeTable[366] is item 0's flag, Continue, built as 2, hidden; after saving it must be
        // 0, listed, and menuItems[0] must be item 0, first in the main menu.
        assertEquals(0, GameCore.codeTable[366]);
        assertEquals(0, GameCore.menuItems[0]);
        Harness.key(Harness.UP);
        Harness.choose(12);
        Harness.waitFor(() -> GameCore.inGame && GameCore.nextLevelShown, "the level intro");
        // Continue reopens the saved level at its intro with every snapshot field as before.
        assertEquals(before, state());
    }

    @Test
    public void e_hidingTheCanvasInPlayPausesTheGame() {
        Harness.startLevel();
        // Calls the canvas visibility callbacks as the phone would on an interruption; coming back
        // must show the pause menu rather than play.
        GameCore.instance.hideNotify();
        GameCore.instance.showNotify();
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 2, "the pause menu");
        resume();
    }

    @Test
    public void h_saveGameAndLoadGameReadTheFieldsInTheOrderWritten() {
        // Sets fields outside the snapshot, a records slot and a recentWords entry among them, so
        // any field read back out of order lands in the wrong place and a check below fails.
        GameCore.confirmDeclined = true;
        GameCore.records[4] = 1234;
        GameCore.recentWords[4] = "ZZZZZ";
        GameCore.levelCleared = true;
        String before = state();
        int[] records = GameCore.records.clone();
        Harness.call("saveGame");
        // Clobbers these fields so only loadGame can bring back the saved values.
        GameCore.score = -1;
        GameCore.collected = -1;
        GameCore.confirmDeclined = false;
        GameCore.records[4] = 0;
        GameCore.recentWords[4] = "";
        GameCore.levelCleared = false;
        Harness.call("loadGame");
        assertEquals(before, state());
        assertTrue(GameCore.confirmDeclined);
        assertArrayEquals(records, GameCore.records);
        assertEquals("ZZZZZ", GameCore.recentWords[4]);
        assertTrue(GameCore.levelCleared);
    }

    @Test
    public void i_aSaveThatFailsKeepsTheLastRecordAndAShortRecordIsNoSavedGame() {
        Harness.call("saveGame");
        // Keeps the record bytes from a save that succeeds as the baseline.
        byte[] whole = (byte[]) Harness.call("readRecord", "savegame");
        String entry = GameCore.lastEntry;
        // With lastEntry null this second save fails, and the stored record must still equal the
        // baseline.
        GameCore.lastEntry = null;
        Harness.call("saveGame");
        GameCore.lastEntry = entry;
        assertArrayEquals(whole, (byte[]) Harness.call("readRecord", "savegame"));
        // A record cut to 40 bytes must make loadGame return false, counting as no saved game; the
        // full record is written back after.
        Harness.call("writeRecord", "savegame", Arrays.copyOf(whole, 40));
        assertFalse((Boolean) Harness.call("loadGame"));
        Harness.call("writeRecord", "savegame", whole);
    }

    static void saveAndContinue() {
        // The goal question and the banner take the right soft key, so the phone's pause is used.
        GameCore.instance.hideNotify();
        GameCore.instance.showNotify();
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 2, "the pause menu");
        Harness.choose(34);
        Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 0, "the main menu");
        Harness.choose(12);
        Harness.waitFor(() -> GameCore.inGame, "the game");
    }

    @Test
    public void f_aPendingQuestionAndAClearedLevelComeBackOnContinue() {
        Harness.waitFor(Harness::idle, "play");
        Harness.typeWord(Harness.word(GameCore.letterCount));
        Harness.key(Harness.SELECT);
        Harness.waitFor(() -> GameCore.bonusCountdown == -1 && !GameCore.popupActive && Harness.idle(), "the goal question");
        saveAndContinue();
        // Continuing from a save made at the goal question must ask it again.
        Harness.waitFor(() -> GameCore.confirmDialogShown && Harness.idle(), "the goal question again");
        Harness.key(Harness.SELECT);
        // SELECT answers Yes, which clears the level.
        Harness.waitFor(() -> GameCore.levelCleared && Harness.idle(), "the level-cleared banner");
        saveAndContinue();
        // After a second save and continue the cleared banner must come back too.
        Harness.waitFor(() -> GameCore.levelCleared && GameCore.leftSoftkey == 30, "the banner again");
    }


    @Test
    public void g_aSavedGameContinuesInTheNextRun() throws Exception {
        // A fresh directory under target becomes user.home for both child JVMs, so the continue
        // run reads the record store the save run wrote.
        File home = Files.createTempDirectory(new File("target").toPath(), "rms").toFile();
        String saved = run(home, "save");
        String continued = run(home, "continue");
        // Per state(), the leading 1 1 is game mode 1 at level 1, the game the save run started.
        assertTrue(saved, saved.startsWith("1 1 "));
        assertEquals(saved, continued);
    }

    /**
     * Runs this class's main in a headless JVM on the same classpath and returns the text after
     * the last STATE line, or null if none was printed.
     */
    static String run(File home, String phase) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveTest", phase)
                .redirectErrorStream(true).start();
        String last = null;
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
                if (line.startsWith("STATE ")) {
                    last = line.substring(6);
                }
            }
        }
        // The whole child output is the message, so a failed child shows its stack trace here.
        assertEquals(out.toString(), 0, p.waitFor());
        return last;
    }

    public static void main(String[] args) {
        int status = 1;
        try {
            // File-backed storage lets the saved game outlive this JVM for the continue run.
            Harness.rms = "file";
            Harness.toMainMenu();
            // save plays a word, then saves and quits; any other argument takes Continue from the
            // main menu.
            if (args[0].equals("save")) {
                Harness.newGame(1);
                playAWord();
                pause();
                Harness.choose(34);
                Harness.waitFor(() -> !GameCore.inGame && Harness.menu() == 0, "the main menu");
            } else {
                Harness.choose(12);
                Harness.waitFor(() -> GameCore.inGame && GameCore.nextLevelShown, "the level intro");
            }
            // The parent reads this line; status turns 0 only once it is printed.
            System.out.println("STATE " + state());
            status = 0;
        } catch (Throwable e) {
            // Shown in the parent's assertion: System.exit below would end the JVM before it is printed.
            e.printStackTrace(System.out);
        } finally {
            // MicroEmulator's timer threads would keep the JVM alive.
            System.exit(status);
        }
    }
}
