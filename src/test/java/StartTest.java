/*
 * Starts the MIDlet and checks the loaded data, the start-up sound question and the main menu
 * reached after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsItsDataAsksForSoundAndReachesTheMainMenu() {
        Harness.start();
        // File i holds 683 bytes, then 702 shorts, then four-byte offsets: 2295 - 683 - 1404 = 208
        // bytes, or 52 offsets.
        assertEquals(2295 - 683 - 2 * 702, 4 * GameCore.resourceOffsets.length);
        assertEquals("Enable sound?", GameCore.dialogText);
        assertNotNull(GameCore.sprites[40]);
        Harness.toMainMenu();
        assertEquals(0, Harness.menu());
        // The main menu's eight items less Continue, which is built hidden, leave seven.
        assertEquals(7, GameCore.menuItemCount);
        assertEquals(1, GameCore.menuItems[GameCore.itemCursor]);
        assertEquals("New game", GameCore.stringTable[GameCore.codeTable[364 + 4 * 1 + 3]]);
    }
}
