/*
 * Drives the menu screens of one running MIDlet by Harness key presses and checks GameCore's
 * static fields and the record stores after each step. The tests share that run, so name order
 * matters. a_ answers the sound question that later tests expect to be gone, c_ leaves the options
 * it changed, and i_ ends the MIDlet, so no test can follow it. Private GameCore methods such as
 * readRecord, loadOptions and insertScore are reached through Harness.call, to read or plant data
 * that keys cannot reach.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, played by keys from the main menu (one MIDlet run, tests in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * String ids of main-menu entry labels, matched by Harness.choose against the label cell of
     * each item's codeTable row.
     */
    static final int NEW_GAME = 1, OPTIONS = 13, HIGH_SCORES = 14, AWARDS = 15, HELP = 16, ABOUT = 17;

    /**
     * Reads the "ropt" record as stored bytes, so a test checks what was written and not what is
     * in memory.
     */
    static byte[] ropt() {
        return (byte[]) Harness.call("readRecord", "ropt");
    }

    @Test
    public void a_yesAtStartTurnsSoundOnAtTheSavedVolume() {
        // Yes turns sound on (options[0] is 1) at volume 64, and the cursor rests on item 1.
        Harness.toMainMenu(true);
        assertEquals(1, GameCore.options[0]);
        assertEquals(64, GameCore.options[2]);
        assertEquals(1, GameCore.menuItems[GameCore.itemCursor]);
    }

    @Test
    public void b_upAndDownWrapAndSelectAndBackMoveThroughTheTree() {
        Harness.toMainMenu();
        // UP from item 1 wraps to item 5, and two DOWNs from there wrap round, through item 1, to
        // item 2.
        Harness.key(Harness.UP);
        assertEquals(5, GameCore.menuItems[GameCore.itemCursor]);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        assertEquals(2, GameCore.menuItems[GameCore.itemCursor]);
        // Item 2 opens menu 4, and SOFT2 goes back to menu 0 with the cursor still on the item
        // that opened it.
        Harness.key(Harness.SELECT);
        assertEquals(4, Harness.menu());
        Harness.key(Harness.SOFT2);
        assertEquals(0, Harness.menu());
        assertEquals(2, GameCore.menuItems[GameCore.itemCursor]);
    }

    @Test
    public void c_optionsAreShownWrittenToRoptAndReadAtTheNextStart() {
        Harness.toMainMenu();
        Harness.choose(OPTIONS);
        // SELECT on the first options entry turns sound off, taking volume and sound from 64 and 1
        // down to 0 and 0.
        Harness.key(Harness.SELECT);
        assertEquals(0, GameCore.options[2]);
        assertEquals(0, GameCore.options[0]);
        // Each RIGHT raises the volume; two lift it from 0 to 16, and any volume above 0 turns
        // sound back on.
        Harness.keys(Harness.RIGHT, Harness.RIGHT);
        assertEquals(16, GameCore.options[2]);
        assertEquals(1, GameCore.options[0]);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.SELECT);
        assertEquals(0, GameCore.options[1]);
        assertEquals(0, com.nokia.mid.ui.DeviceControl.lightLevel);
        // The record already holds the new values while the options menu is still open, so each
        // change is written as it is made.
        byte[] saved = ropt();
        assertEquals(16, saved[2]);
        assertEquals(0, saved[1]);
        // Reading ropt back, as a restart would, puts the saved volume in defaultVolume.
        Harness.call("loadOptions");
        assertEquals(16, GameCore.defaultVolume);
        assertEquals(0, GameCore.options[1]);
        // Only memory is put back for the tests that follow; ropt keeps 0 for options[1].
        GameCore.options[2] = 16;
        GameCore.options[1] = 1;
    }

    @Test
    public void d_helpAndAboutPagesScrollLineByLine() {
        Harness.toMainMenu();
        Harness.choose(HELP);
        // Help needs one more SELECT to reach text menu 6, and lastTopLine above 0 means the page
        // holds more lines than fit.
        Harness.key(Harness.SELECT);
        assertEquals(6, Harness.menu());
        assertEquals(1, GameCore.menuType);
        assertTrue(GameCore.lastTopLine > 0);
        Harness.key(Harness.DOWN);
        int top = GameCore.textTopLine;
        assertTrue(top > 0);
        Harness.key(Harness.UP);
        assertEquals(0, GameCore.textTopLine);
        Harness.toMainMenu();
        Harness.choose(ABOUT);
        // About fits on one screen, so it has no line to scroll to.
        assertEquals(3, Harness.menu());
        assertEquals(0, GameCore.lastTopLine);
    }

    @Test
    public void e_highScoresShowBothTablesAndResetAsksFirst() {
        Harness.toMainMenu();
        // Puts a 99999 score for ZED on top of table 1 before the panel loads it.
        Harness.call("insertScore", 1, "ZED", 99999, 0, 0, null);
        Harness.choose(HIGH_SCORES);
        assertEquals(9, Harness.menu());
        // Panel 1 shows table 0, topped by ACE, and RIGHT moves to panel 2, which shows table 1
        // with ZED on top.
        assertEquals(1, GameCore.panelIndex);
        assertEquals("ACE", GameCore.labels[0]);
        Harness.key(Harness.RIGHT);
        Harness.frame();
        assertEquals(2, GameCore.panelIndex);
        assertEquals("ZED", GameCore.labels[0]);
        Harness.toMainMenu();
        Harness.choose(OPTIONS);
        // Entry 20 of the options menu asks before resetting, and SOFT2 answers No, so ZED's 99999
        // stays.
        Harness.choose(20);
        assertTrue(GameCore.dialogOpen);
        assertEquals("Reset high scores?", GameCore.dialogText);
        Harness.key(Harness.SOFT2);
        assertFalse(GameCore.dialogOpen);
        Harness.call("loadScores", 1);
        assertEquals(99999, GameCore.scoreData[0]);
        // The first SELECT asks again and the second answers Yes, which leaves table 1 at its
        // default top of 5000 for ACE.
        Harness.key(Harness.SELECT);
        Harness.key(Harness.SELECT);
        Harness.call("loadScores", 1);
        assertEquals(5000, GameCore.scoreData[0]);
        assertEquals("ACE", GameCore.labels[0]);
        // A table record cut short is read as no table, not as its first rows over the other table's.
        Harness.call("insertScore", 1, "ZED", 99999, 0, 0, null);
        // "4201" is read right after ZED went into table 1, so it holds that table. loadScores(0)
        // then fills scoreData with table 0, whose top is 9000. A load that kept earlier rows
        // would show 9000, so 5000 proves the defaults were used.
        byte[] table = (byte[]) Harness.call("readRecord", "4201");
        Harness.call("loadScores", 0);
        Harness.call("writeRecord", "4201", java.util.Arrays.copyOf(table, 110));
        Harness.call("loadScores", 1);
        assertEquals(5000, GameCore.scoreData[0]);
        assertEquals("ACE", GameCore.labels[0]);
    }

    @Test
    public void f_awardsPanelCyclesTheFiveCategories() {
        Harness.toMainMenu();
        // Sets the option cell that Mode1Test sees set when an award is earned.
        GameCore.options[4 + 2] = 1;
        Harness.choose(AWARDS);
        assertEquals(7, Harness.menu());
        // RIGHT steps through panels 2 to 5 and wraps from 5 to 1; LEFT from 1 wraps back to 5.
        for (int category = 2; category <= 5; category++) {
            Harness.key(Harness.RIGHT);
            Harness.frame();
            assertEquals(category, GameCore.panelIndex);
        }
        Harness.key(Harness.RIGHT);
        Harness.frame();
        assertEquals(1, GameCore.panelIndex);
        Harness.key(Harness.LEFT);
        Harness.frame();
        assertEquals(5, GameCore.panelIndex);
    }

    @Test
    public void g_resetAllClearsScoresRecordsAwardsAndTheSave() {
        Harness.toMainMenu();
        // Plants something in each store the reset must clear: a top score in table 0, records[2],
        // an option cell and codeTable[366].
        Harness.call("insertScore", 0, "ZED", 99999, 0, 0, null);
        GameCore.records[2] = 7;
        GameCore.options[4 + 2] = 1;
        GameCore.codeTable[366] = 0;
        Harness.choose(OPTIONS);
        Harness.choose(64);
        assertTrue(GameCore.dialogOpen);
        Harness.key(Harness.SELECT);
        assertFalse(GameCore.dialogOpen);
        Harness.call("loadScores", 0);
        // Table 0's default top is 9000, and 2 in codeTable[366] is what the reset restores.
        assertEquals(9000, GameCore.scoreData[0]);
        assertEquals(0, GameCore.records[2]);
        // Checked in the stored record, not in memory.
        assertArrayEquals(new byte[5], java.util.Arrays.copyOfRange(ropt(), 4, 9));
        assertEquals(2, GameCore.codeTable[366]);
    }

    @Test
    public void h_platformPauseKeepsTheMenu() throws Exception {
        Harness.toMainMenu();
        Harness.choose(OPTIONS);
        // As MicroEmulator does when its window is iconified and restored.
        org.microemu.MIDletBridge.getMIDletAccess(GameCore.app).pauseApp();
        // The menu stack survives the pause, so the game is still on menu 4 afterwards and SOFT2
        // still leads back to menu 0.
        assertTrue(GameCore.hidden);
        org.microemu.MIDletBridge.getMIDletAccess(GameCore.app).startApp();
        Harness.waitFor(() -> !GameCore.hidden, "the canvas shown again");
        Harness.frame();
        assertEquals(4, Harness.menu());
        Harness.key(Harness.SOFT2);
        assertEquals(0, Harness.menu());
    }

    @Test
    public void i_exitAsksThenEndsTheMidlet() {
        Harness.toMainMenu();
        // SOFT2 on the main menu asks before exiting, and SELECT answers Yes, which clears both
        // GameMidlet.game and gameThread.
        Harness.key(Harness.SOFT2);
        assertTrue(GameCore.dialogOpen);
        Harness.key(Harness.SELECT);
        assertNull(GameMidlet.game);
        assertNull(GameCore.gameThread);
    }
}
