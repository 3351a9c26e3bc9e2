import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator headless, in this JVM, and plays it by keys. */
public class Harness {
    /**
     * Negative key codes go straight to keyPressed; digits are passed as their character codes,
     * such as '2'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    /** Where the record stores live: "memory", or "file" (under user.home) to outlive the JVM. */
    public static String rms = "memory";

    /** Starts the MIDlet once per JVM and waits for the "Enable sound?" question. */
    public static synchronized void start() {
        // Only a JVM without a running GameCore starts the MIDlet; later calls reuse it.
        if (GameCore.instance == null) {
            // With the system class loader the MIDlet's GameCore is the class these tests read and
            // set; the daemon thread does not keep the JVM alive after the tests.
            Thread t = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "GameMidlet"}));
            t.setDaemon(true);
            t.start();
        }
        // Returns only while a dialog is open; with none open this times out after 15 seconds.
        waitFor(() -> GameCore.instance != null && GameCore.dialogOpen, "the sound question");
    }

    /** Answers the sound question (Yes or No), skips the intro and waits for the main menu. */
    public static void toMainMenu(boolean sound) {
        start();
        // Yes is SELECT, No is SOFT2.
        pressUntil(sound ? SELECT : SOFT2, () -> !GameCore.dialogOpen, "the answer");
        waitFor(() -> GameCore.splashStarted, "the intro");
        pressUntil(SELECT, () -> !GameCore.splashActive, "the intro to end");
        waitFor(() -> GameCore.menuDepth == 0, "the main menu");
    }

    /** Presses the key again while the game has not taken it (a key that comes as a screen opens is dropped). */
    public static void pressUntil(int code, BooleanSupplier condition, String what) {
        // At most five presses, each waiting for a frame; the wait below still fails if the
        // condition never holds.
        for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) {
            key(code);
        }
        waitFor(condition, what);
    }

    /** From the start, or from any menu or panel, back to the main menu. */
    public static void toMainMenu() {
        if (GameCore.instance == null || GameCore.splashActive) {
            toMainMenu(false);
        }
        // Six backs bound the climb; the wait below fails if the main menu is not reached.
        for (int i = 0; i < 6 && GameCore.menuDepth > 0; i++) {
            key(SOFT2);
        }
        // menu() is -1 while the stack is rebuilt, so that is waited out too.
        waitFor(() -> !GameCore.inGame && !GameCore.dialogOpen && menu() == 0, "the main menu");
    }

    /** From the main menu, selects the entry with this label (string id). */
    public static void choose(int label) {
        // The cursor wraps (see MenuTest), so ten DOWN presses cover up to eleven entries.
        for (int i = 0; i < 10 && label(GameCore.menuItems[GameCore.itemCursor]) != label; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    static int label(int item) {
        // Each item owns four codeTable entries from 364, the fourth its label's string id: item 2
        // reads codeTable[375].
        return GameCore.codeTable[364 + 4 * item + 3];
    }

    /** Waits until the game thread has finished the step it is in and drawn one more (or has ended). */
    public static void frame() {
        int n = GameCore.frameCount;
        // n + 1, not n: the count read may belong to a step already under way, so two increments
        // prove a whole step ran. A smaller count or a null gameThread also ends the wait.
        poll(() -> GameCore.frameCount > n + 1 || GameCore.frameCount < n || GameCore.gameThread == null, "a frame",
                System.currentTimeMillis() + 15000);
    }

    /**
     * Presses and releases the keys, all in one step of the game thread, then waits until the game
     * has taken them and drawn the step they ran in. processKeys empties its queue after reading it,
     * so a key that comes between the two is lost: the keys come while the game thread waits for its
     * frame to be drawn, past processKeys. Name entry takes a digit pressed again within a second as
     * the next letter of that key, and one step keeps the presses within the second however late
     * the game thread is.
     */
    public static void key(int... codes) {
        long end = System.currentTimeMillis() + 15000;
        // Keys are sent only while frameDone is false, the wait past processKeys described above.
        while (GameCore.frameDone) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for a frame to take the keys");
            }
            sleep(1);
        }
        for (int code : codes) {
            GameCore.instance.keyPressed(code);
            GameCore.instance.keyReleased(code);
        }
        // Shares the deadline above, so reaching the queue check is bound by one 15-second limit.
        poll(() -> GameCore.keyQueueLength == 0, "the keys to be taken", end);
        frame();
    }

    /** Presses the keys one after another, each in its own step. */
    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** The menu shown now, or -1 while the game thread is emptying the menu stack to build it again. */
    public static int menu() {
        int depth = GameCore.menuDepth;
        return depth < 0 ? -1 : GameCore.menuStack[depth];
    }

    /**
     * Waits until the condition holds, and holds again after a whole step of the game thread, so a
     * value that stands only inside one step (a count-up ending just before its popup opens) is not
     * taken for the game's state.
     */
    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        // If the condition fell back during that step, it is polled again under the same deadline.
        do {
            poll(condition, what, end);
            frame();
        } while (!condition.getAsBoolean());
    }

    static void poll(BooleanSupplier condition, String what, long end) {
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of GameCore's private static methods. */
    public static Object call(String name, Object... args) {
        // Matches by name and argument count only; invoke with a null target reaches static
        // methods alone, and boxed arguments are unboxed by invoke.
        for (Method m : GameCore.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Main menu > New game > mode 1 or 2, past the tutorial and the level title, ready to play. */
    public static void newGame(int mode) {
        toMainMenu();
        choose(1);
        choose(mode == 1 ? 27 : 28);
        // A dialog opened by choosing the mode is answered with SELECT before play.
        if (GameCore.dialogOpen) {
            key(SELECT);
        }
        waitFor(() -> GameCore.inGame, "the game");
        // options[9] or options[10] reads 1 once that mode's tutorial has been passed, as the mode
        // tests assert.
        if (GameCore.options[8 + mode] == 0) {
            waitFor(() -> GameCore.messageOpen && idle(), "the tutorial");
            key(SELECT);
        }
        startLevel();
        // A few racks hold no 3-letter word: mode 1's tests play one first, and in mode 2 such a level may
        // hold its one word alone, with none to follow. That game is saved and another dealt.
        if (Arrays.stream(GameCore.candidateWords, 0, GameCore.wordCount).noneMatch(w -> w.length() == 3)) {
            key(SOFT2);
            waitFor(() -> !GameCore.inGame && menu() == 2, "the pause menu");
            // Leaves by the pause-menu entry that saves the game; the new call deals another, with
            // no bound on retries.
            choose(34);
            newGame(mode);
        }
    }

    /** Waits for the level title and starts the level with OK. */
    public static void startLevel() {
        waitFor(() -> GameCore.nextLevelShown && idle() && GameCore.leftSoftkey == 84, "the level title");
        key(SELECT);
        waitFor(() -> !GameCore.nextLevelShown && idle(), "the level");
    }

    /** No slide, scroll or word animation runs, so the next key is the player's. */
    public static boolean idle() {
        return GameCore.slideOffsetX == 0 && GameCore.counterOffsetX == 0 && GameCore.listOpenOffset == 0
                && GameCore.listCloseOffset == 0 && GameCore.slideStartTime == 0 && GameCore.oldWordTime == 0;
    }

    /** Mode 1: types the word letter by letter from the rack (right moves the cursor, up types). */
    public static void typeWord(String word) {
        for (char c : word.toCharArray()) {
            // Eight RIGHT presses bound the search; UP then types whatever letter is under the
            // cursor.
            for (int i = 0; i < 8 && GameCore.letterPool[GameCore.poolCursor] != c; i++) {
                key(RIGHT);
            }
            key(UP);
        }
    }

    /** The first word of the level's list with this many letters. */
    public static String word(int length) {
        for (int i = 0; i < GameCore.wordCount; i++) {
            // Found words are skipped, so a later call gives another word.
            if (GameCore.candidateWords[i].length() == length && GameCore.foundFlags[i] == 0) {
                return GameCore.candidateWords[i];
            }
        }
        throw new AssertionError("no word of " + length);
    }
}
