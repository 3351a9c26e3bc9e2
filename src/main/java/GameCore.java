/*
 * Runs a two-mode word game. In mode 1 the player moves letters from a rack into word slots; in
 * mode 2 the player swaps neighbouring letters of a scrambled word. Each dictionary word found
 * from the level's letter set adds its squared length toward a goal share that rises with the
 * level. The constructor creates the game thread, and run loads the tables from resource "i", the
 * options, strings and first images, then loops over splash, menus, name entry and play. Long
 * loads, layouts and dictionary scans call onTick or requestRedraw, which paint a loading frame
 * and block until paint has finished it. Options, two high-score tables and the running game are
 * kept in record stores, and several game steps rewrite item states in codeTable to show or hide
 * menu commands.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose static state loads sprite images and sounds from packed resources, turning raw
 * pixel data into in-memory PNG files that Image.createImage can decode.
 * All state is static. run drives timer, keys, menu or game updates and repaints on one thread,
 * and paint renders only requested frames into a back buffer.
 * Full-screen canvas driving the menus; menu and item definitions come from codeTable, and text
 * from stringTable.
 * All state is static, so every method works on one shared game.
 */
public final class GameCore extends GameCanvas implements Runnable {
    /**
     * Kind codes stored in field 0 of an item record. FMT_OPTION_LABEL and ITM_SOUND are both kind
     * 4, and FMT_SLIDER and ITM_VOLUME are both kind 5; the FMT_ names are used when drawing and
     * the ITM_ names when activating. An item record is four shorts at codeTable[364 + id * 4]:
     * kind, argument, state (0 selectable, 1 shown but skipped by the cursor, 2 hidden) and the
     * stringTable index of its label. ITM_LEVELS in field 0 opens the submenu named by field 1,
     * and in field 1 of a command it asks for confirmation first.
     */
    private static final int FMT_OPTION_LABEL = 4;
    private static final int FMT_SLIDER = 5;
    /**
     * Item ids handled by runCommand. ACT_RESUME sets startRequested, so handleMenuStep hands
     * control back to the game. ACT_CANCEL closes the confirmation dialog without running its
     * item.
     */
    private static final int ACT_RESUME = 11;
    private static final int ACT_CANCEL = 15;
    private static final int ITM_LEVELS = 1;
    private static final int ITM_SOUND = 4;
    private static final int ITM_VOLUME = 5;
    /**
     * Holds the 256-entry CRC-32 lookup table once initCrcTable has run.
     */
    public static int[] crcTable;
    /**
     * Running CRC register shared by writeChunk and updateCrc; writeChunk sets it to -1 before
     * each chunk and writes its complement after the data.
     */
    public static int crc;
    /**
     * Write position in dataBuf for the PNG being built. It starts at 0 for each image and grows
     * with every appended byte.
     */
    public static int pngPos;
    public static int pngLength;
    public static boolean hasAlpha;
    /**
     * Four-byte chunk type names. Each is written to the output and also fed to the CRC, as the
     * CRC covers type and data.
     */
    public static final byte[] chunkIHDR = "IHDR".getBytes();
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] chunkTRNS = "tRNS".getBytes();
    public static final byte[] chunkIEND = "IEND".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    /**
     * palettes[n][i] is a 16-bit colour with 5 red, 6 green and 5 blue bits. Index 0 of each
     * palette is never read from the resource and stays 0.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Scratch payload for one PNG chunk. Its 4096 bytes hold the largest stored block: 5 header
     * bytes plus 4087 index bytes, or plus 1015 slots of at most 4 RGBA bytes (4060 bytes).
     */
    public static byte[] buffer = new byte[4096];
    /**
     * Holds both the raw pixels, which loadImage reads into its tail, and the PNG, which encodePng
     * writes from offset 0. Image.createImage then decodes the PNG from the front of the array.
     */
    public static byte[] dataBuf = new byte[39732];
    /**
     * 255 means 32-bit RGBA pixels. Any other value is the index into palettes of the palette for
     * 8-bit indexed pixels.
     */
    public static int imageFormat;
    public static boolean swapDimensions;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Decoded images by global index. loadImageGroup fills the range from codeTable[267 + group]
     * up to codeTable[268 + group].
     */
    public static Image[] sprites = new Image[270];
    /**
     * State per sound group: 0 not requested, 1 requested but not loaded, 2 loaded by loadSounds.
     */
    public static byte[] soundGroupStates;
    public static Player currentPlayer;
    /**
     * Level 0 to 100 for every VolumeControl, including Players created later in playSound.
     */
    public static int volumeLevel = 100;
    /**
     * Ten sound slots. Each holds either a prefetched Player or the raw bytes from which playSound
     * builds currentPlayer at play time.
     */
    public static Object[] soundSlots;
    public static boolean soundSlotsReady = false;
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontBoldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontSmallAlt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour of the one-pixel outline that drawText draws when the font id carries the 0x400 flag.
     */
    public static int outlineColor;
    /**
     * selectFont skips setFont when the Graphics, frame number and font id match the last call.
     * paint resets cachedFont to -1, so each paint sets the font at least once.
     */
    public static int cachedFont = -1;
    public static int cachedFontFrame = -1;
    public static Graphics fontGraphics = null;
    /**
     * Last clip set through setClipRect, kept so that applyClip can set it again.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int frameCount;
    /**
     * Milliseconds since startTime, smoothed by updateTimer; menus, blinking, the intro and the
     * loading ticks run on it.
     */
    public static int currentTime;
    /**
     * Smoothed milliseconds spent in play. It stands still outside the game and while timerPaused
     * is set; word animations, particles and slides run on it.
     */
    public static int gameTime;
    /**
     * How far currentTime moved in the last updateTimer call. It is never negative, and a raw jump
     * of more than a second counts as 10 ms.
     */
    public static int frameDelta;
    public static boolean blinkPhase;
    //value of currentTime at when the blink flag was set to true
    public static int lastBlinkTime;
    public static boolean timerPaused;
    public static int elapsedTime;
    public static int previousTime;
    /**
     * Number of valid entries, up to 4, in timeSamples, which holds the last four elapsedTime
     * readings with the newest at index 3.
     */
    public static int sampleCount;
    public static int averageStep;
    public static int startTime;
    public static int[] timeSamples = new int[4];
    /**
     * Eleven option bytes saved as record "ropt": [0] sound on, [1] backlight, [2] volume 0 to 64,
     * [4] to [8] the award tier reached per category, and [9] and [10] whether the tutorial was
     * seen in modes 1 and 2.
     */
    public static byte[] options;
    /**
     * 683 bytes from resource "i": glyph advances and x and y offsets for the bitmap fonts, bitmap
     * font heights from index 672, and the type of each sound from index 673.
     */
    public static byte[] byteTable;
    /**
     * 702 shorts from resource "i", read after byteTable: menu definitions, item records, key sets
     * for containsShort, glyph tables, image group bounds and sound slots. Game steps rewrite some
     * item states here at run time.
     */
    public static short[] codeTable;
    /**
     * 52 ints from resource "i": the offset of the strings in resource "l", sound offsets and
     * lengths in resource "s", and from index 31 triples of block id, offset and length used by
     * loadCharSet and loadDictionary.
     */
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static boolean imagesLoaded;
    /**
     * Volume taken from options[2] at load time. Command 9 puts it back into options[2], or 64
     * when it is 0, when sound is switched on.
     */
    public static byte defaultVolume;
    /**
     * Set by requestRedraw so the next loading frame draws the box with dots instead of the full
     * loading background. The arrow and hint drawers return at once while it is set.
     */
    public static boolean needsRedraw;
    public static int dotCounter;
    public static DataInputStream resourceStream;
    public static boolean lightsAllowed = true;
    /**
     * All 100 strings are read at once from resource "l". loadStrings only checks one marker entry
     * per group to see whether they are already in.
     */
    public static String[] stringTable = new String[100];
    /**
     * Up to 19 key events queued by the event thread for processKeys. Each entry is the key code
     * plus 50, and keyQueuePressed tells a press from a release.
     */
    public static int[] keyQueue = new int[20];
    /**
     * Held state for shifted key codes 0 to 110. processKeys overwrites slots 46 to 49 every step
     * from getKeyStates.
     */
    public static boolean[] keyDown = new boolean[111];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    /**
     * Set by the key callbacks. The frame waits clear it on each spin and keep waiting until a
     * spin passes with no new key.
     */
    public static boolean keyActivity;
    /**
     * 176 by 220 off-screen image created by the first requestFrame. paint renders into it through
     * backGraphics and then copies it to the screen.
     */
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    /**
     * Set by requestFrame and cleared by paint, so paint renders only frames the game thread asked
     * for.
     */
    public static boolean framePending = false;
    /**
     * Cleared by requestFrame and set once paint has copied the frame to the screen. The game
     * thread spins on it, and waitForFrame and refreshScreen return at once while it is false.
     */
    public static boolean frameDone;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    /**
     * True once a round has started. It stays true while the pause menu is open, so leaving the
     * menu resumes the round instead of starting a new one.
     */
    public static boolean gameStarted;
    /**
     * True while the game, not the menus, gets keys and updates; it also decides whether gameTime
     * advances.
     */
    public static boolean inGame;
    /**
     * True only while waitForFrame is waiting, so renderState draws the loading screen for that
     * one frame.
     */
    public static boolean loadingMode;
    public static boolean hidden;
    public static boolean repaintNeeded;
    public static GameMidlet app;
    /**
     * shutdown sets this to null. Every loop in run and promptForName checks it and returns.
     */
    public static Thread gameThread;
    public static GameCore instance;
    /**
     * Time of the last key press in milliseconds. run sleeps on wtlock after ten idle seconds
     * outside the game, and keyPressed wakes it.
     */
    public static int lastInputTime;
    public static Object wtlock = new Object();
    /**
     * Cleared at the start of each loop pass and set by drawMenu only when a plain menu is drawn,
     * so only plain menus let the loop sleep.
     */
    public static boolean canSleep;
    /**
     * Makes handleMenuStep return false, which makes run switch from the menus into the game.
     */
    public static boolean startRequested;
    public static boolean splashActive;
    public static boolean dialogOpen;
    public static boolean splashStarted;
    public static boolean gameplayInitialized;
    public static int confirmItem;
    public static String dialogText;
    /**
     * Menu ids from the root upward, five levels at most. menuDepth indexes the top and
     * cursorStack keeps the saved cursor of each lower level.
     */
    public static int[] menuStack = new int[5];
    public static int[] cursorStack = new int[5];
    /**
     * Item ids of the rows of the current list menu, up to eight. Hidden items and -1 entries are
     * left out.
     */
    public static int[] menuItems = new int[8];
    public static int menuDepth;
    public static int itemCursor;
    public static int menuItemCount;
    /**
     * Type of the top menu: 0 a list of items, 1 a scrolling text, 2 a panel drawn by drawPanel.
     */
    public static int menuType;
    public static int menuTitle;
    public static int scrollPos;
    /**
     * Menu to push above the root the next time setupMenu builds the main menu, then reset to -1.
     * The result screens set it to show a score table after a game.
     */
    public static int pendingMenu;
    public static int returnMenu;
    public static int textTopLine;
    public static int visibleRows;
    /**
     * Y of the highlighted list row. handleMenuStep sets it to -1 for menus that are not lists and
     * while a dialog is open.
     */
    public static int highlightY;
    public static int dialogPage;
    /**
     * Which high-score table scoreData and labels hold. It is -1 before any table is loaded, and
     * saveScores does nothing then.
     */
    public static int dataKey;
    /**
     * 25 ints in five groups of five; see resetScores. labels holds five names followed by five
     * notes.
     */
    public static int[] scoreData;
    public static String[] labels;
    public static String layoutText;
    // Word entries, six shorts each: text start, length, x, y, width, height
    public static short[] wordEntries = new short[900];
    /**
     * Top y of each laid-out line. lineOffsets[0] is 0 and entries follow in line order, so
     * differences between entries give heights.
     */
    public static short[] lineOffsets = new short[150];
    // Image entries, four shorts each: image id, x, y, height
    public static short[] imageSpans = new short[20];
    // Marked spans, three shorts each: first line, y, height
    public static short[] markSpans = new short[150];
    public static int wordEntriesLength;
    public static int imageSpansLength;
    public static int visibleLines;
    public static int markCount;
    public static int lineCount;
    public static int layoutHeight;
    public static int textHeight;
    public static int layoutStyle;
    /**
     * Arguments of the last wrapLines call made with cache set. run replays them when the game
     * resumes after the menus, because menu layouts overwrite the shared layout arrays.
     */
    public static int pendingStyle;
    public static int linesPerPage;
    public static int textPageCount;
    public static int lastTopLine;
    public static int pendingFont;
    public static int pendingWidth;
    public static int pendingHeight;
    public static String pendingMessage;
    public static boolean pendingJustify;
    /**
     * Box drawn around a laid-out message, padding included, as computed by layoutTextInBox.
     * messageTextX and messageTextY say where its first line is drawn.
     */
    public static int messageBoxX;
    public static int messageBoxY;
    public static int messageBoxWidth;
    public static int messageBoxHeight;
    public static int messageTextX;
    public static int messageTextY;
    public static int maxLineWidth;
    public static int messageFont;
    public static int topLine;
    public static boolean layoutReady;
    public static String enteredName;
    public static int nameEntrySoftkey;
    /**
     * True while promptForName runs. processKeys then sends keys to handleNameKey and renderState
     * draws the name entry.
     */
    public static boolean overlayActive;
    public static int nameMaxLength;
    /**
     * Digit of the last multi-tap press, or -1 after the cursor key or the delete key.
     */
    public static int tapKey;
    public static int lastKeyTime;
    public static int cycleIndex;
    /**
     * Start of each digit's letters in charSetData. It has eleven entries, so digit d spans
     * charSetOffsets[d] up to charSetOffsets[d + 1].
     */
    public static byte[] charSetOffsets;
    public static byte[] charSetData;
    public static boolean finished;
    public static int recordCount;
    /**
     * Front-coded dictionary bytes; see readRecordText for the format.
     */
    public static byte[] packedData;
    /**
     * Byte offset in packedData where each first-two-letter bucket starts, or -1 when the bucket
     * is empty. The bucket index is the first letter's index times the alphabet size plus the
     * second letter's index.
     */
    public static int[] bucketStarts;
    /**
     * Alphabet order for the dictionary buckets. findCharIndex returns a letter's position here,
     * or the table length when the letter is absent.
     */
    public static int[] charIndexTable;
    public static Random random;
    public static boolean roundOver;
    /**
     * 1 builds words from the rack, 2 unscrambles a word. It selects update, paint, keys and
     * colours, and gameMode - 1 is the high-score table.
     */
    public static int gameMode;
    /**
     * stringTable index of the left and right softkey labels, or -1 for none.
     */
    public static int leftSoftkey;
    public static int rightSoftkey;
    /**
     * Wave from buildSineTable(14, true). Its values run from -16384 to 16384 with the peak at
     * index 128, and readers index it with & 0x1ff or & 255.
     */
    public static short[] sineTable;
    /**
     * Set when the level goal is confirmed or the level is cleared. Closing the word list then
     * raises the level and shows the next-level title.
     */
    public static boolean nextLevelPending;
    public static boolean nextLevelShown;
    /**
     * True while the question shown by askConfirm is open; handleConfirmKey answers it.
     */
    public static boolean confirmDialogShown;
    /**
     * Cleared by command 24, so that endRound skips the name entry and the result screens.
     */
    public static boolean canSubmitScore;
    public static boolean infoDialogShown;
    public static boolean resultsShown;
    public static boolean tutorialEnabled;
    public static boolean musicStarted;
    public static boolean tutorialActive;
    /**
     * Selected page of the panel screens: 1 to 2 on screen 9 and 1 to 5 on screen 7. moveSelection
     * wraps it.
     */
    public static int panelIndex;
    /**
     * Pending left or right step (-1, 0 or 1) from handlePanelKeys. It is applied in drawPanel,
     * which rebuilds the text.
     */
    public static int panelMove;
    public static int panelHeaderHeight;
    public static boolean inPanel;
    /**
     * Result of the last checkWord: the length of a newly found word, -1 for a word found before,
     * 0 for no match. It also picks the popup colour.
     */
    public static int wordResult;
    public static String currentLetters;
    /**
     * Letters of the rack as char codes; 32 marks an empty place.
     */
    public static int[] letterPool;
    /**
     * All dictionary words that can be spelled from currentLetters, sorted by length. foundFlags
     * uses the same indices: 0 not found, 1 found, 2 revealed.
     */
    public static String[] candidateWords;
    public static byte[] foundFlags;
    /**
     * Word counts per length 3 to 7, at index length - 3. foundPerLength counts the found ones the
     * same way.
     */
    public static int[] wordsPerLength;
    public static int[] foundPerLength;
    public static int wordCount;
    public static int foundCount;
    /**
     * gameTime when play on the level began, used for the time award. After a resume it starts
     * negative, and updateTransitions then leaves it unchanged.
     */
    public static int roundStartTime;
    /**
     * Letters in the current level: 5, 6 or 7, chosen from the level in advanceStage.
     */
    public static int letterCount;
    /**
     * Slide offsets of the word list and the board in 1/512 pixel. A nonzero list offset means
     * that slide is running.
     */
    public static int listOpenOffset;
    public static int boardOpenOffset;
    public static boolean wordListShown;
    public static boolean newLettersShown;
    public static boolean wordsRevealed;
    public static boolean introOnly;
    public static boolean listScrolling;
    public static int listCloseOffset;
    public static int boardCloseOffset;
    public static int counterOffsetX;
    public static int slideOffsetX;
    /**
     * Up to seven letter flights of two ints each. flightLetters holds the char and the
     * destination column; flightStarts, flightTargets and flightPositions hold x,y pairs.
     */
    public static int[] flightLetters;
    public static int[] flightTargets;
    public static int[] flightPositions;
    public static int[] flightStarts;
    /**
     * Centre y of the rack row and of the word row, recomputed on every update. They are equal in
     * mode 2.
     */
    public static int poolY;
    public static int wordY;
    /**
     * Direction of the latest flight: 0 rack to word row, 1 word row to rack, 2 within the rack.
     */
    public static int flightMode;
    public static int[] scoreTokens;
    /**
     * gameTime when a correct word was submitted, or 0 when no score animation is running.
     */
    public static int lastWordTime;
    public static int countUpStart;
    public static int tokenCount;
    public static boolean lettersMoving;
    /**
     * Makes the empty word slots blink after a rejected word, until closePopup clears it.
     */
    public static boolean wrongWord;
    /**
     * Points for the word being scored: 10 per letter, times the multiplier in mode 1.
     */
    public static int pointsGained;
    /**
     * Mode 1 word slots, 32 when empty. Slots 0 to typedCount - 1 are the filled ones.
     */
    public static int[] typedLetters;
    public static int maxTyped;
    public static int poolCursor;
    public static int typedCount;
    public static boolean fullWordFound;
    public static boolean levelCleared;
    public static boolean scoreAnimating;
    /**
     * Y positions of the two level-cleared banner lines with 10 fractional bits. The lines slide
     * toward each other around y 110.
     */
    public static int bannerLine2Y;
    public static int bannerLine1Y;
    /**
     * Word list scroll in 1/64 of a line. It is 0 at the top and negative further down.
     */
    public static int listScroll;
    public static int listScrollKey;
    public static boolean bannerActive;
    public static boolean listAtEnd;
    /**
     * Mode 2 letters in their current order. swapCursor picks the left letter of the pair that
     * gets swapped.
     */
    public static int[] scrambledWord;
    public static int swapCursor;
    /**
     * gameTime when a new scrambled word began sliding in, or 0 when idle. Mode 2 keys wait while
     * it is set.
     */
    public static int slideStartTime;
    public static int oldWordTime;
    /**
     * The scrambled word as it stood when last picked or skipped. It is saved so a resumed mode 2
     * game restores it.
     */
    public static String lastEntry;
    public static String displayedWord;
    public static boolean holdRound;
    /**
     * 0 or 1, added to sprite 263 for the swap cursor. startFlight sets it to 1 and an arriving
     * flight sets it back to 0.
     */
    public static int cursorFrame;
    public static int wordLength;
    public static boolean wordFinished;
    public static boolean advancePending;
    public static boolean messageOpen;
    public static boolean popupActive;
    public static boolean messageHighlighted;
    public static int popupStartTime;
    public static int popupY;
    public static int messageTextOffset;
    // 19 ints per particle: [1] type, [3..4] position (16.16), [5..6] velocity, [7..8] acceleration,
    // [9..12] bounds, [13..14] colour or frame range, [15] period or expiry time, [16..17] size, [18] behaviour
    public static int[] particles;
    public static int particleCount;
    /**
     * Random colour that particles blend toward. fadeLevel is the blend share with 8 fractional
     * bits, from 0 to 32768.
     */
    public static int fadeColor;
    public static int fadeLevel;
    /**
     * Screen size the particle coordinates were made for. updateParticles rescales them when it
     * differs from 176 by 220.
     */
    public static int particleAreaWidth;
    public static int particleAreaHeight;
    public static boolean fadeStarted;
    /**
     * +1 fades toward fadeColor, -1 fades back, 0 holds the current level.
     */
    public static int fadeDirection;
    /**
     * 18 ints from block 0 at offset 5002, three tiers per award category. Category 4 values are
     * seconds.
     */
    public static int[] awardThresholds;
    /**
     * Records per category: [0] and [1] the best cleared level in modes 1 and 2, [2] and [3] words
     * found in modes 1 and 2, [4] the best time in milliseconds.
     */
    public static int[] records;
    /**
     * Ring of the last five rack words, so that setupRound does not give the same letters again.
     */
    public static String[] recentWords;
    public static boolean goalReached;
    /**
     * Set when the player answered No to askConfirm. The level goes on, and the question is not
     * asked again until advanceStage clears it.
     */
    public static boolean confirmDeclined;
    public static int score;
    public static int scoreBeforeWord;
    /**
     * -1 when idle. During a word's score animation it grows by 10 per token, is multiplied at the
     * multiplier token, then counts down as it moves into score.
     */
    public static int bonusCountdown;
    public static int level;
    public static int recentWordIndex;
    /**
     * Game mode stored with the save; command 0 resumes in that mode.
     */
    public static int savedMode;
    public static boolean resumingGame;
    public static boolean awardShown;
    /**
     * Sum of the squared lengths of all candidate words; collected sums the same for the words
     * found. The goal bar compares the two.
     */
    public static int targetTotal;
    public static int collected;
    public static int awardCategory;
    public static int awardTier;
    /**
     * Width of the progress bar fill in 1/16 pixel.
     */
    public static int barFill;
    /**
     * 0 draws the goal marker steadily, a gameTime makes it blink until then, and -1 hides it.
     */
    public static int markerBlinkEnd;
    public static boolean barAnimating;
    /**
     * Score multiplier for the typed word: from four typed letters on it is the letter count minus
     * 2, otherwise 1.
     */
    public static int multiplier;
    public static int lastCollected;
    public static int lastLoadingTick;
    public static int loadingTicks;
    public static int introPhaseStart;
    public static int[] introDurations;
    public static int introPhase;


    //---------------- PNG writing helpers ----------------

    private static void initCrcTable() {
        // Standard reflected CRC-32 table with polynomial 0xEDB88320, as PNG chunk CRCs require.
        // Entry n is the CRC step for the single byte n.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            crcTable[n] = c;
        }
    }

    /**
     * Folds the first len bytes of buf into crc and builds the table on first use. The caller sets
     * crc to -1 before the first call and complements it after the last.
     */
    private static void updateCrc(byte[] buf, int len) {
        if (crcTable == null) initCrcTable();
        for (int n = 0; n < len; n++)
            crc = crcTable[(crc ^ buf[n]) & 0xff] ^ (crc >>> 8);
    }

    /**
     * Writes value big-endian into buffer at offset, the byte order PNG uses for all multi-byte
     * fields.
     */
    private static void writeIntAt(int offset, int value) {
        buffer[offset]     = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)((value >>> 16) & 0xff);
        buffer[offset + 2] = (byte)((value >>> 8) & 0xff);
        buffer[offset + 3] = (byte)(value & 0xff);
    }

    /**
     * Copies len bytes to dataBuf at pngPos and advances pngPos past them.
     */
    private static void appendBytes(byte[] src, int len) {
        for (int n = 0; n < len; n++)
            dataBuf[pngPos++] = src[n];
    }

    /**
     * Big-endian append used for chunk lengths and CRCs.
     */
    private static void appendInt(int value) {
        dataBuf[pngPos++] = (byte)(value >>> 24);
        dataBuf[pngPos++] = (byte)(value >>> 16);
        dataBuf[pngPos++] = (byte)(value >>> 8);
        dataBuf[pngPos++] = (byte)value;
    }

    /**
     * Emits one PNG chunk from the first len bytes of buffer: length, type, data, then the CRC
     * over type and data. Each section of encodePng therefore fills buffer first and then calls
     * this.
     */
    private static void writeChunk(byte[] type, int len) {
        crc = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(buffer, len);
        updateCrc(type, 4);
        updateCrc(buffer, len);
        appendInt(~crc);
    }

    /**
     * Builds a PNG in dataBuf from the pixels at inputPos: 8-bit RGBA when imageFormat is 255,
     * otherwise 8-bit indexed with palette imageFormat. The image data is a zlib stream made of
     * uncompressed (stored) DEFLATE blocks, each in its own IDAT chunk, so no compressor is
     * needed. Indexed images need the palettes loaded first.
     */
    private static int encodePng(int inputPos) throws Exception {
        pngPos = 0;

        // PNG signature
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);

        // IHDR
        int width = swapDimensions ? imageHeight : imageWidth, height = swapDimensions ? imageWidth : imageHeight, fmt = imageFormat;
        // With swapDimensions false, imageWidth is the width and imageHeight the height. Bit depth 8
        // holds for both colour types.
        writeIntAt(0, width);
        writeIntAt(4, height);
        buffer[8] = 8;                          // bit depth
        // hasAlpha picks colour type 6 (truecolour with alpha) for RGBA, and type 3 (indexed)
        // otherwise.
        hasAlpha = fmt == 255;
        buffer[9] = hasAlpha ? (byte)6 : (byte)3; // color type
        // Compression, filter and interlace method bytes are 0: deflate, the adaptive filter set,
        // and no interlacing.
        buffer[10] = 0; buffer[11] = 0; buffer[12] = 0;
        // IHDR data is 13 bytes: width, height, bit depth, colour type and the three method bytes.
        writeChunk(chunkIHDR, 13);

        // PLTE + tRNS (indexed mode only)
        if (fmt != 255) {
            for (int i = 1; i < palettes[fmt].length; i++) {
                short c = palettes[fmt][i];
                // The colour is 5-6-5: red in bits 11 to 15, green in bits 5 to 10, blue in bits 0
                // to 4. Entries are written from index 1, so buffer bytes 0 to 2, which form entry
                // 0, keep the start of the width the IHDR step wrote there.
                int r5 = (c >> 11) & 0x1f, g6 = (c >> 5) & 0x3f, b5 = c & 0x1f;
                // Expand 5/6-bit to 8-bit by repeating high bits in low bits
                buffer[i * 3]     = (byte)(((r5 << 3) + (r5 >> 2)) & 0xff);
                // Green has six bits: g6 = 63 gives 252 + 3 = 255.
                buffer[i * 3 + 1] = (byte)(((g6 << 2) + (g6 >> 4)) & 0xff);
                buffer[i * 3 + 2] = (byte)(((b5 << 3) + (b5 >> 2)) & 0xff);
            }
            writeChunk(chunkPLTE, palettes[fmt].length * 3 + 3);
            // tRNS carries one byte, buffer[0], which still holds the top byte of the IHDR width
            // and so is 0 for any width under 16777216. PNG treats palette entries beyond the tRNS
            // data as opaque, so only index 0 gets that alpha.
            writeChunk(chunkTRNS, 1);
        }

        // zlib header
        buffer[0] = 120;  // 0x78
        buffer[1] = -38;  // 0xDA
        writeChunk(chunkIDAT, 2);

        // Stored DEFLATE blocks holding the scanlines, each row led by filter byte 0
        int adlerA = 1, adlerB = 0;
        // Each row has one filter byte plus one slot per pixel, so a 10 by 4 image gives (10 + 1)
        // * 4 = 44 slots; in RGBA each pixel slot becomes four bytes below. adlerA and adlerB are
        // the two Adler-32 sums, modulo 65521, over every emitted byte, filter bytes included.
        int totalBytes = (width + 1) * height;
        int remaining = totalBytes;
        int srcIdx = inputPos;
        // Counts slots across all blocks, so a row may span two blocks and its filter byte still
        // falls where filterByteIdx is a multiple of width + 1.
        int filterByteIdx = 0;

        do {
            // Stored blocks are capped at 4087 bytes so that the header and data fit in buffer.
            // RGBA slots emit up to four bytes each, so they are capped at 1015 slots. A 100 by 50
            // RGBA image has 5050 slots, which gives four blocks of 1015 and a last block of 990.
            int stride = 4087;
            if (fmt == 255 && remaining > 1015) stride = 1015;

            int blockSize = remaining;
            if (blockSize > stride) blockSize = stride;
            remaining -= blockSize;

            int outPos = 0;
            if (fmt == 255) {
                // RGBA
                for (int n = 0; n < blockSize; n++) {
                    int r = 0, g = 0, b = 0, a = 0;
                    // A slot at a multiple of width + 1 is the row's filter byte. It reads no
                    // source and writes only a, still 0, so every row uses filter type None.
                    if (filterByteIdx % (width + 1) != 0) {
                        r = dataBuf[srcIdx++]; g = dataBuf[srcIdx++];
                        b = dataBuf[srcIdx++]; a = dataBuf[srcIdx++];
                        // Java bytes are signed; adding 256 brings them back to 0 to 255 before
                        // they enter the Adler sums.
                        if (a < 0) a += 256; if (b < 0) b += 256;
                        if (g < 0) g += 256; if (r < 0) r += 256;
                        // The three colour bytes are written in the reverse of their stored order,
                        // with alpha after them.
                        buffer[outPos + 5] = (byte)b;
                        adlerA += b; adlerB += adlerA; adlerA %= 65521; adlerB %= 65521;
                        outPos++;
                        buffer[outPos + 5] = (byte)g;
                        adlerA += g; adlerB += adlerA; adlerA %= 65521; adlerB %= 65521;
                        outPos++;
                        buffer[outPos + 5] = (byte)r;
                        adlerA += r; adlerB += adlerA; adlerA %= 65521; adlerB %= 65521;
                        outPos++;
                    }
                    filterByteIdx++;
                    buffer[outPos + 5] = (byte)a;
                    if (a < 0) a += 256;
                    adlerA += a; adlerB += adlerA; adlerA %= 65521; adlerB %= 65521;
                    outPos++;
                }
                // blockSize becomes the number of bytes emitted, which is what the length fields
                // of the stored block must hold.
                blockSize = outPos;
            } else {
                // Indexed
                for (int n = 0; n < blockSize; n++) {
                    // Each pixel is one palette index byte, and the filter slot writes 0.
                    int idx = 0;
                    if (filterByteIdx % (width + 1) != 0)
                        idx = dataBuf[srcIdx++];
                    filterByteIdx++;
                    buffer[outPos + 5] = (byte)idx;
                    if (idx < 0) idx += 256;
                    adlerA += idx; adlerB += adlerA; adlerA %= 65521; adlerB %= 65521;
                    outPos++;
                }
            }

            // The first header byte holds BFINAL in bit 0 and block type 0 (stored) in bits 1 and
            // 2, so only the last block is marked final.
            if (remaining == 0) buffer[0] = 1;  // final block
            else buffer[0] = 0;
            // LEN and then NLEN, both little-endian; NLEN is 65535 - LEN, its one's complement.
            // For 4087 bytes the four bytes are F7 0F 08 F0.
            buffer[1] = (byte)(blockSize & 0xff);
            buffer[2] = (byte)((blockSize >>> 8) & 0xff);
            buffer[3] = (byte)(((char)-1 - blockSize) & 0xff);
            buffer[4] = (byte)(((char)-1 - blockSize >>> 8) & 0xff);
            // Each stored block, with its 5-byte header, becomes one IDAT chunk.
            writeChunk(chunkIDAT, blockSize + 5);
        } while (remaining > 0);

        // Adler32 + IEND
        writeIntAt(0, (adlerB << 16) + adlerA);
        // The zlib trailer, the Adler-32 of all emitted bytes with the B sum in the high half,
        // goes in a last IDAT chunk. IEND then closes the file with no data.
        writeChunk(chunkIDAT, 4);
        writeChunk(chunkIEND, 0);
        // pngLength records the finished PNG length for createImage. The return value is the
        // source position just past the pixels consumed.
        pngLength = pngPos;
        return srcIdx;
    }

    //---------------- Resource loading ----------------

    private static void loadPalettes() {
        // Palettes are read once. Any exception leaves palettesLoaded false, so the next call retries.
        if (palettesLoaded) return;
        try {
            // Resource "p" holds a palette count byte, then for each palette a size byte followed
            // by size - 1 big-endian shorts. Size bytes are read signed and corrected by adding
            // 256.
            openResource("p", 0L);
            int count = resourceStream.readByte();
            if (count < 0) count += 256;
            palettes = new short[count][];

            for (int n = 0; n < count; n++) {
                int size = resourceStream.readByte();
                if (size < 0) size += 256;
                palettes[n] = new short[size];
                for (int n2 = 1; n2 < size; n2++)
                    palettes[n][n2] = resourceStream.readShort();
            }
            palettesLoaded = true;
        } catch (Exception e) {}
    }

    private static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    /**
     * Both size helpers need sprites[idx] to be loaded; an unloaded index throws
     * NullPointerException.
     */
    private static int getImageHeight(int idx) {
        return sprites[idx].getHeight();
    }

    private static int getImageWidth(int idx) {
        return sprites[idx].getWidth();
    }

    /**
     * Loads the sprites of one group from resource "g" + grp, one after another. The group counts
     * as loaded when its first sprite exists, so a group whose first image failed is read again on
     * the next call.
     */
    private static void loadImageGroup(int grp) {
        int idx = codeTable[267 + grp];
        loadPalettes();
        if (sprites[idx] != null) return;
        try {
            openResource("g" + grp, 0L);
            while (idx < codeTable[267 + (grp + 1)]) {
                // onTick may paint a loading frame between images, keeping the screen alive during
                // a long group.
                onTick(2, idx);
                // loadImage returns idx + 1 even when the image failed, so the loop always moves
                // on.
                idx = loadImage(idx);
            }
            closeStream();
        } catch (Exception e) {}
    }

    /**
     * Reads one image record: width and height as unsigned shorts, the format byte, width * height
     * pixels (four bytes each for RGBA), then one byte that is skipped.
     */
    private static int loadImage(int idx) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            imageFormat = resourceStream.readUnsignedByte();
            int bytes = imageWidth * imageHeight;
            if (imageFormat == 255) bytes *= 4;
            // The pixels go into the tail of dataBuf, ending one byte before its end, so encodePng
            // can write the PNG from offset 0 while reading them. A 32 by 32 RGBA image needs 4096
            // bytes and starts at 39732 - 4096 - 1 = 35635.
            int pos = 39732 - bytes - 1;
            readFully(pos, bytes, dataBuf);
            swapDimensions = false;
            encodePng(pos);
            sprites[idx] = createImage(dataBuf, 0, pngLength);
            // Skips the byte that follows each image record, keeping the stream aligned for the
            // next image.
            resourceStream.readByte();
        } catch (Exception e) {}
        return idx + 1;
    }

    /**
     * Draws sprite idx with a MIDP Sprite transform and puts the transformed size at the anchor
     * point (cx, cy). Transforms 4 to 7 turn the image a quarter, so width and height swap before
     * the anchor offset is taken; drawRegion is then called with anchor 0, which MIDP treats as
     * TOP | LEFT.
     */
    private static void drawImageAligned(int idx, int cx, int cy, int anchor, int transform) {
        int w = getImageWidth(idx), h = getImageHeight(idx);
        if (transform == 4 || transform == 5 || transform == 6 || transform == 7) {
            int tmp = w; w = h; h = tmp;
        }
        cx -= anchorOffsetX(anchor, w);
        cy -= anchorOffsetY(anchor, h);
        backGraphics.drawRegion(sprites[idx], 0, 0, getImageWidth(idx), getImageHeight(idx), transform, cx, cy, 0);
    }

    /**
     * Maps the sound type byte from byteTable to the MIME type passed to Manager.createPlayer;
     * types with no mapping give null.
     */
    private static String getMimeType(int type) {
        switch (type) {
            case 1:  return "audio/midi";
            case 4:  return "audio/amr";
            case 3:  return "audio/x-wav";
            case 9:  return "audio/mpeg";
            case 15: return "audio/aac";
            case 16: return "audio/mp4";
            default: return null;
        }
    }

    /**
     * Scales an option volume of 0 to 64 to a level of 0 to 100: vol * 100 >> 6 gives 100 for 64
     * and 50 for 32. The second step multiplies by 256 and shifts back by 8, leaving the value
     * unchanged. The result is clamped and pushed to every cached Player and to currentPlayer.
     */
    private static void setVolume(int vol) {
        if (!soundSlotsReady) initSoundSlots();
        vol = vol * 100 >> 6;
        vol = vol * 256 >> 8;
        if (vol > 100) vol = 100;
        else if (vol < 0) vol = 0;
        // volumeLevel holds the current volume level, which players created later also use.
        volumeLevel = vol;
        // A Player with no volume control, or one that refuses the level, is skipped without
        // affecting the others.
        for (int n = 0; n < 10; n++) {
            if (soundSlots[n] instanceof Player) {
                try {
                    ((VolumeControl)((Player)soundSlots[n])
                        .getControl("VolumeControl")).setLevel(volumeLevel);
                } catch (Exception e) {}
            }
        }
        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl)currentPlayer.getControl("VolumeControl"))
                    .setLevel(volumeLevel);
            } catch (Exception e) {}
        }
    }

    /**
     * Sets up one sound group in state 0 (not requested) and ten empty slots.
     */
    private static void initSoundSlots() {
        soundGroupStates = new byte[1];
        soundSlots = new Object[10];
        for (int n = 0; n < 1; n++) soundGroupStates[n] = 0;
        soundSlotsReady = true;
    }

    /**
     * Loads every group in state 1 and marks it 2. A group's sounds lie back to back in resource
     * "s": the first starts at resourceOffsets[4 + start], and sound idx is resourceOffsets[14 +
     * idx] bytes long, so they are read one after another from that position.
     */
    private static void loadSounds() {
        if (!soundSlotsReady) initSoundSlots();
        for (int grp = 0; grp < 1; grp++) {
            if (soundGroupStates[grp] != 1) continue;
            short start = codeTable[272 + grp];
            short count = codeTable[271 + grp];
            openResource("s", resourceOffsets[4 + start]);
            // Asks the VM to collect garbage before the sound buffers are allocated.
            System.gc();
            for (int idx = start; idx < start + count; idx++) {
                onTick(3, idx);
                byte type = byteTable[673 + idx];
                int len = resourceOffsets[14 + idx];
                short slot = codeTable[273 + idx];

                try {
                    byte[] buf = new byte[len];
                    readFully(0, len, buf);
                    // Type 0 clears the slot; type 3 becomes a prefetched Player now; every other
                    // type keeps its bytes, and playSound creates a Player from them at play time.
                    try {
                        if (type == 0) soundSlots[slot] = null;
                        else if (type != 3) soundSlots[slot] = buf;
                        else {
                            soundSlots[slot] = Manager.createPlayer(
                                new ByteArrayInputStream(buf), getMimeType(type));
                            ((Player)soundSlots[slot]).prefetch();
                            try {
                                ((VolumeControl)((Player)soundSlots[slot])
                                    .getControl("VolumeControl")).setLevel(volumeLevel);
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {}
                } catch (Exception e) {}
            }
            soundGroupStates[grp] = 2;
        }
    }

    /**
     * Marks a group as wanted, only once per group. It loads at once only when sound is on;
     * otherwise runCommand 9 or adjustVolume loads it later.
     */
    private static void requestSoundGroup(int grp) {
        if (!soundSlotsReady) initSoundSlots();
        if (soundGroupStates[grp] > 0) return;
        soundGroupStates[grp] = 1;
        // When options[0] is zero the group stays in state 1 and loads on a later loadSounds
        // call.
        if (options[0] != 0) loadSounds();
    }

    /**
     * Plays sound idx; loops 0 repeats it forever and 1 plays it once. Nothing happens when sound
     * is off, the type is 0, or the type has no MIME mapping. A cached Player restarts from time
     * 0, while byte sounds get a new currentPlayer, so only one byte sound plays at a time.
     */
    private static void playSound(int idx, int loops) {
        byte type = byteTable[673 + idx];
        if (options[0] == 0 || type == 0) return;

        short slot = codeTable[273 + idx];
        if (type != 1 && type != 4 && type != 3 && type != 9
                && type != 16 && type != 15) return;

        try {
            if (soundSlots[slot] instanceof Player) {
                // loops 0 means endless (-1), and any other value is a play count, set on every
                // call because the cached Player keeps the last one. It must be set before start.
                try {
                    ((Player)soundSlots[slot]).setLoopCount(
                        loops == 0 ? -1 : loops);
                } catch (Exception e) {}
                ((Player)soundSlots[slot]).setMediaTime(0L);
                ((Player)soundSlots[slot]).start();
            } else {
                // The previous byte sound is closed before the new Player is created, freeing its
                // resources.
                if (currentPlayer != null) currentPlayer.close();
                currentPlayer = Manager.createPlayer(
                    new ByteArrayInputStream((byte[])soundSlots[slot]),
                    getMimeType(type));
                currentPlayer.realize();
                try {
                    ((VolumeControl)currentPlayer.getControl("VolumeControl"))
                        .setLevel(volumeLevel);
                } catch (Exception e) {}
                currentPlayer.prefetch();
                // A new Player already has a loop count of 1, so setLoopCount is only called for
                // other counts.
                if (loops != 1)
                    currentPlayer.setLoopCount(loops == 0 ? -1 : loops);
                currentPlayer.setMediaTime(0L);
                currentPlayer.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Stops the cached Player of sound idx. For a byte sound it closes currentPlayer, whichever
     * sound that is playing.
     */
    private static void stopSound(int idx) {
        short slot = codeTable[273 + idx];
        byte type = byteTable[673 + idx];
        if (options[0] == 0) return;
        if (type != 1 && type != 4 && type != 3 && type != 9
                && type != 16 && type != 15) return;

        try {
            if (soundSlots[slot] instanceof Player)
                ((Player)soundSlots[slot]).stop();
            else if (currentPlayer != null)
                currentPlayer.close();
        } catch (Exception e) {}
    }

    /**
     * Only groups in state 2 (loaded) have Players to stop.
     */
    private static void stopSoundGroup(int grp) {
        if (soundGroupStates[grp] != 2) return;
        short start = codeTable[272 + grp];
        short count = codeTable[271 + grp];
        for (int idx = start; idx < start + count; idx++)
            stopSound(idx);
    }

    private static void stopAllSounds() {
        // Returns before soundGroupStates exists, as stopSoundGroup would otherwise index a null
        // array.
        if (!soundSlotsReady) return;
        for (int grp = 0; grp < 1; grp++)
            stopSoundGroup(grp);
    }

    /**
     * Distance from the anchor point to the left edge for width w: HCENTER gives w / 2, RIGHT
     * gives w, anything else 0.
     */
    private static int anchorOffsetX(int anchor, int w) {
        // The centre offset rounds down for odd widths.
        if ((anchor & Graphics.HCENTER) != 0) return w >> 1;
        if ((anchor & Graphics.RIGHT) != 0) return w;
        return 0;                                // LEFT
    }

    /**
     * Same rule on the vertical axis; BASELINE and TOP both give 0 here.
     */
    private static int anchorOffsetY(int anchor, int h) {
        if ((anchor & Graphics.VCENTER) != 0) return h >> 1;
        if ((anchor & Graphics.BOTTOM) != 0) return h;
        return 0;                                // TOP
    }


    private static void drawText(int font, String text, int x, int y, int anchor) {
        // Font ids of 3 and above are bitmap fonts drawn by the game itself
        if ((font & 127) >= 3) {
            // For bitmap ids the anchor becomes a top-left position here, because drawRawText
            // takes no anchor. System fonts pass the anchor on to drawString instead.
            x -= anchorOffsetX(anchor, textWidth(font, text));
            y -= anchorOffsetY(anchor, fontHeight(font));
        }

        // The font is set even for bitmap ids, where fontFor returns the default font; the glyph
        // images do not depend on it.
        selectFont(backGraphics, font & 127);
        // The caller's colour is kept because the outline is drawn in outlineColor and the text
        // itself must come back in the original colour.
        int color = backGraphics.getColor();
        backGraphics.setColor(outlineColor);
        // Flag 0x400 draws an outline around the text
        if ((font & 1024) != 0) {
            // Four copies, offset one pixel left, up, right and down, form the outline beneath the
            // final text.
            if ((font & 127) >= 3) {
                drawRawText(font & 127, text, x - 1, y);
            } else {
                backGraphics.drawString(text, x - 1, y, anchor);
            }

            if ((font & 127) >= 3) {
                drawRawText(font & 127, text, x, y - 1);
            } else {
                backGraphics.drawString(text, x, y - 1, anchor);
            }

            if ((font & 127) >= 3) {
                drawRawText(font & 127, text, x + 1, y);
            } else {
                backGraphics.drawString(text, x + 1, y, anchor);
            }

            if ((font & 127) >= 3) {
                drawRawText(font & 127, text, x, y + 1);
            } else {
                backGraphics.drawString(text, x, y + 1, anchor);
            }
        }

        backGraphics.setColor(color);
        if ((font & 127) >= 3) {
            drawRawText(font & 127, text, x, y);
            return;
        }
        backGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Text width in pixels: bitmap fonts sum their per-glyph advances, system fonts use
     * Font.stringWidth.
     */
    private static int textWidth(int font, String text) {
        if ((font & 127) >= 3) {
            return rawStringWidth(font & 127, text);
        }
        Font systemFont = fontFor(font);
        return systemFont.stringWidth(text);
    }

    /**
     * Maps a font id to a system Font. Ids with no mapping, which includes every bitmap id, fall
     * back to the default font.
     */
    private static Font fontFor(int font) {
        switch (font & 127) {
            case 0:
                return fontSmall;
            case 1:
                return fontBold;
            case 2:
                return fontBoldLarge;
            case 16:
                return fontSmallAlt;
            default:
                // MIDP reads setFont(null) as the default font; MicroEmulator throws on null.
                return Font.getDefaultFont();
        }
    }

    /**
     * Calls setFont only when the Graphics, the frame number or the font id changed since the last
     * call. frameCount advances every loop step, so the cache lasts at most one step.
     */
    private static void selectFont(Graphics graphics, int font) {
        int id = font & 127;
        if (fontGraphics == graphics && cachedFontFrame == frameCount && cachedFont == id) {
            return;
        }
        fontGraphics = graphics;
        cachedFontFrame = frameCount;
        cachedFont = id;
        graphics.setFont(fontFor(id));
    }

    /**
     * Font height in pixels. Bitmap heights come from byteTable; system ids with no mapping give
     * -1.
     */
    private static int fontHeight(int font) {
        int id = font & 127;
        if (id >= 3) {
            // Bitmap font heights are stored in the data table
            return byteTable[672 + (id - 3)];
        }
        switch (id) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontBold.getHeight();
            case 2:
                return fontBoldLarge.getHeight();
            case 16:
                return fontSmallAlt.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Stores the clip in clipX to clipHeight and applies it. Callers that narrow the clip set it
     * back to the full 176 by 220 screen afterwards.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        backGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a one-pixel-high line between x1 and x2 in either order. fillRect gets width x2 - x1,
     * so the right end is exclusive.
     */
    private static void fillHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }

        backGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Sets the zero point for all timing. System.currentTimeMillis is cut to int, but differences
     * of two cut values stay correct under int wrap-around, so currentTime and elapsedTime remain
     * small.
     */
    private static void startTimer() {
        startTime = (int) System.currentTimeMillis();
        currentTime = 0;
        elapsedTime = 0;
        previousTime = 0;
        resetTimer();
    }

    private static void resetTimer() {
        // Clears the frame counters and the smoothing history, so the next updateTimer starts
        // averaging afresh; gameTime starts again at 0.
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        gameTime = 0;
        timerPaused = false;
        // currentTime restarts from the real elapsed time, so smoothing does not catch up from zero.
        currentTime = (int) System.currentTimeMillis() - startTime;
        for (int index = 0; index < 4; ++index) {
            timeSamples[index] = 0;
        }

        // The blink restarts in its visible phase.
        blinkPhase = true;
        lastBlinkTime = 0;
    }

    /**
     * Advances the clock once per loop step. elapsedTime is the raw time; currentTime follows it,
     * moved by the average step of the last four readings plus a quarter of the remaining gap;
     * frameDelta is how far currentTime moved.
     */
    private static void updateTimer() {
        ++frameCount;
        previousTime = currentTime;
        elapsedTime = (int) System.currentTimeMillis() - startTime;
        int delta = elapsedTime - previousTime;

        // Shifts the four-sample history left so timeSamples[3] can take the newest reading.
        for (int index = 0; index < 3; ++index) {
            timeSamples[index] = timeSamples[index + 1];
        }

        timeSamples[3] = elapsedTime;
        if (sampleCount < 4) {
            ++sampleCount;
        }

        if (sampleCount > 1) {
            // Average step over the samples held. Four samples 0, 16, 33 and 50 give (50 - 0) / 3
            // = 16; with a single sample it is 0.
            averageStep = (elapsedTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageStep = 0;
        }

        // Smoothed game time follows the real elapsed time
        frameDelta = currentTime;
        currentTime += averageStep;
        // Shift binds looser than minus, so this adds a quarter of the gap (elapsedTime -
        // currentTime). For example, currentTime 140 after the average step and elapsed 160 adds 5,
        // giving 145.
        currentTime += elapsedTime - currentTime >> 2;
        frameDelta = currentTime - frameDelta;
        // A raw step of more than a second either way is replaced by 10 ms, so one long gap moves
        // animations only a little.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        // The smoothing can move currentTime backwards; a negative step counts as 0 so timed
        // values never go back.
        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // gameTime counts smoothed time only during play and not while timerPaused.
        if (inGame && !timerPaused) {
            gameTime += frameDelta;
        }

        // blinkPhase flips about once per 300 ms of smoothed time.
        if (currentTime - lastBlinkTime > 300) {
            blinkPhase = !blinkPhase;
            lastBlinkTime = currentTime;
        }
    }

    private static void loadOptions() {
        options = readRecord("ropt");
        if (options == null || options.length != 11) {
            options = new byte[11];
            for (byte index = 0; index < 11; ++index) {
                options[index] = 0;
            }

            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }

        // Every load clears options[0] and moves options[2] into defaultVolume, clearing it in the
        // array. saveOptions later writes the array as it then stands.
        options[0] = 0;
        defaultVolume = options[2];
        options[2] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void loadData() {
        try {
            openResource("i", 0L);

            byteTable = new byte[683];
            readFully(0, 683, byteTable);

            codeTable = new short[702];
            for (int index = 0; index < 702; ++index) {
                codeTable[index] = resourceStream.readShort();
            }

            resourceOffsets = new int[52];

            for (int index = 0; index < 52; ++index) {
                resourceOffsets[index] = resourceStream.readInt();
            }

            closeStream();
        } catch (IOException e) {
        }

    }

    private static void onTick(int stage, int value) {
        if (!initialized) {
            return;
        }

        updateTimer();
        loadingStep();
    }

    private static void loadingStep() {
        // One loading frame per step of the counter, i.e. at most one every 500 ms.
        int before = loadingTicks;
        updateLoading();
        if (loadingTicks != before) {
            waitForFrame();
        }
    }

    private static void requestRedraw() {
        needsRedraw = true;
        waitForFrame();
    }

    private static void renderState() {
        if (loadingMode) {
            if (needsRedraw) {
                // Loading box with one to three animated dots
                String text = stringTable[19];

                for (int index = 0; index < 1 + dotCounter % 3; ++index) {
                    text = text + '.';
                }

                dotCounter++;
                int textW = textWidth(0, stringTable[19] + "...");
                int boxWidth = textW + (textW >> 2);
                int height = fontSmall.getHeight();
                int boxY = 110 - (height >> 1) - height;
                backGraphics.setColor(0);
                backGraphics.fillRect(176 / 2 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                backGraphics.setColor(2197460);
                backGraphics.fillRect(176 / 2 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                backGraphics.setColor(16777215);
                backGraphics.drawRect(176 / 2 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                backGraphics.setColor(16777215);
                drawText(0, text, 176 / 2 - (textWidth(0, stringTable[19] + "...") >> 1), 110, 36);
                needsRedraw = false;
            } else {
                drawLoadingBackground();
            }
            return;
        }

        if (overlayActive) {
            drawNameEntry();
            return;
        }

        if (!inGame) {
            drawMenu();
            return;
        }

        paintGame();
    }

    public final void hideNotify() {
        if (splashActive && !dialogOpen) {
            instance.keyPressed(codeTable[17] - 50);
        }

        stopAllSounds();
        if (inGame) {
            openPauseMenu();
        }

        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        repaintNeeded = true;
        if (splashActive && !dialogOpen) {
            instance.keyPressed(codeTable[17] - 50);
        }

        hidden = false;
    }

    private static byte[] readRecord(String recordName) {
        RecordStore recordStore = null;
        byte[] result = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            result = recordStore.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static boolean writeRecord(String recordName, byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            byte[] bytes = out.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return success;
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String name, long bytesToSkip) {
        try {
            onTick(4, (int) bytesToSkip);
            closeStream();
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
            long skipped = bytesToSkip;
            while (skipped > 0L) {
                skipped -= in.skip(skipped);
            }
            resourceStream = in;
        } catch (Exception e) {
        }
    }

    private static void readFully(int offset, int remaining, byte[] buffer) throws IOException {
        while (remaining > 0) {
            int read = resourceStream.read(buffer, offset, remaining);
            offset += read;
            remaining -= read;
        }
    }

    private static byte[] readBlock(int blockId, int offset, int length, byte[] output) {
        if (output == null || output.length < length) {
            output = new byte[length];
        }
        try {
            openResource("b" + blockId, offset);
            readFully(0, length, output);
            closeStream();
        } catch (IOException e) {
        }
        return output;
    }

    private static int[] readIntBlock(int blockId, int offset, int byteCount, int[] output) {
        if (output == null || output.length < byteCount >> 2) {
            output = new int[byteCount >> 2];
        }
        byte[] temp = readBlock(blockId, offset, byteCount, null);

        for (int i = 0; i < byteCount; i += 4) {
            output[i >> 2] = ((255 & temp[i]) << 24) + ((255 & temp[i + 1]) << 16) + ((255 & temp[i + 2]) << 8) + (255 & temp[i + 3]);
        }
        return output;
    }

    private static void updateLights() {
        boolean lightsNeeded = lightsAllowed && options[1] != 0;
        try {
            DeviceControl.setLights(0, lightsNeeded ? 100 : 0);
        } catch (Exception e) {
        }
    }

    private static void loadStrings(int index) {
        if (stringTable[codeTable[262 + index]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int i = 0; i < 100; i++) {
                stringTable[i] = resourceStream.readUTF();
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    private static String replacePlaceholder(String text, String replacement, int index) {
        int pos = text.indexOf("%" + index);
        if (pos == -1) {
            return text;
        }
        return text.substring(0, pos) + replacement + text.substring(pos + 2, text.length());
    }

    private static void resetKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 111; i++) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastInputTime = (int) System.currentTimeMillis();
        synchronized (wtlock) {
            wtlock.notifyAll();
        }
        // Key codes from -50 to 60 are shifted by 50 onto slots 0 to 110 of keyDown, and others
        // are dropped. Dropped keys have still reset lastInputTime and woken the loop.
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyActivity = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyActivity = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void processKeys() {
        for (int index = 0; index < keyQueueLength; ++index) {
            int code = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyDown[code] = true;
                if (overlayActive) {
                    handleNameKey(code);
                } else if (!inGame) {
                    handleMenuKey(code);
                } else {
                    keyPressedInGame(code);
                }
            } else if (keyDown[code]) {
                keyDown[code] = false;
                if (!overlayActive && inGame) {
                    releaseListScroll();
                }
            }
        }

        // Game action key states are mirrored into fixed key slots
        int keyStates = instance.getKeyStates();
        // They overwrite slots 46 to 49 every step, whatever the queue set.
        keyDown[46] = (keyStates & RIGHT_PRESSED) != 0;
        keyDown[47] = (keyStates & LEFT_PRESSED) != 0;
        keyDown[49] = (keyStates & UP_PRESSED) != 0;
        keyDown[48] = (keyStates & DOWN_PRESSED) != 0;

        keyQueueLength = 0;
    }

    private static boolean containsShort(int value, int range) {
        // Values below 65536 are compared directly; otherwise the high half is a count
        // and the low half an offset into the code table
        if (range < 65536) {
            return value == range;
        } else {
            for (int index = 0; index < range >> 16; ++index) {
                if (codeTable[(range & 65535) + index] == value) {
                    return true;
                }
            }

            return false;
        }
    }

    private static int digitIndex(int code) {
        int digit = code - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestFrame() {
        if (backBuffer == null || bufferGraphics == null) {
            backBuffer = Image.createImage(176, 220);
            bufferGraphics = backBuffer.getGraphics();
        }

        frameDone = false;
        framePending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        cachedFont = -1;
        if (!framePending) {
            return;
        }

        framePending = false;
        DirectUtils.getDirectGraphics(bufferGraphics);
        backGraphics = bufferGraphics;
        renderState();
        graphics.drawImage(backBuffer, 0, 0, 20);
        frameDone = true;
    }

    private static void waitForFrame() {
        if (!frameDone) {
            return;
        }

        repaintNeeded = false;
        loadingMode = true;
        instance.requestFrame();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!frameDone);

        loadingMode = false;
    }

    private static void refreshScreen() {
        // As waitForFrame, but the frame shows the game, not the loading screen.
        if (!frameDone) {
            return;
        }

        instance.requestFrame();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!frameDone);
    }

    private static void initGame() {
        if (initialized) {
            return;
        }

        startTimer();
        loadOptions();
        initMenuState();
        reset();
        loadStrings(0);
        initialized = true;
        loadImageGroup(0);
        imagesLoaded = true;
    }

    public final void run() {
        initialized = false;
        dataKey = -1;
        frameDone = true;
        loadData();
        initGame();

        gameStarted = false;
        inGame = false;
        loadingMode = false;
        repaintNeeded = false;
        overlayActive = false;
        needsRedraw = false;
        hidden = false;
        setupMenu();
        resetKeys();

        while (true) {
            if (gameThread == null) {
                return;
            }

            canSleep = false;
            while (true) {
                if (!hidden) {
                    updateTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (overlayActive) {
                        repaintNeeded = true;
                    } else if (inGame) {
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            resetTimer();
                            gameStarted = false;
                            inGame = false;
                            repaintNeeded = false;
                            setupMenu();
                            resetKeys();
                        }
                    } else if (!handleMenuStep()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        inGame = true;
                        if (!gameStarted) {
                            clearText();
                            resetTimer();
                            gameStarted = true;
                            startRound();
                        } else if (pendingMessage != null) {
                            wrapLines(pendingStyle, pendingFont, pendingMessage, pendingWidth, pendingHeight, false, pendingJustify);
                        }
                        resetKeys();
                    }

                    if (gameThread == null) {
                        return;
                    }
                    if (repaintNeeded) {
                        instance.requestFrame();

                        do {
                            keyActivity = false;

                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while (!frameDone || keyActivity);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    }
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }

                if (gameThread == null) {
                    return;
                }
            }

            // Outside the game, sleep until a key is pressed after ten idle seconds
            boolean tooLongIdle = !inGame & canSleep;
            tooLongIdle &= lastInputTime + 10000 < (int) System.currentTimeMillis();
            if (tooLongIdle) {
                synchronized (wtlock) {
                    try {
                        wtlock.wait(10000L);
                    } catch (Exception e) {
                        lastInputTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Clearing gameThread makes run return at its next check.
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        app.quit();
    }

    private static void openPauseMenu() {
        stopAllSounds();
        inGame = false;
        setupMenu();
    }

    private static void initMenuState() {
        splashActive = true;
        pendingMenu = -1;
        splashStarted = false;
        gameplayInitialized = false;
        menuTitle = -1;
        returnMenu = -1;
        highlightY = -1;
        dialogOpen = false;
    }

    private static void setupMenu() {
        if (splashActive) {
            loadImageGroup(1);
            loadStrings(1);
            options[0] = 0;
            tryOpenDialog(9);
            return;
        }

        startRequested = false;
        resetMenuIndex();
        if (gameStarted) {
            if (returnMenu != -1) {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else {
                pushMenu(2);
            }

            stopAllSounds();
            return;
        }

        loadStrings(2);
        if (!gameplayInitialized) {
            initMenu();
            gameplayInitialized = true;
        }

        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearText() {
        dialogText = null;
    }

    private static boolean handleMenuStep() {
        if (splashActive) {
            if (!splashStarted && !dialogOpen) {
                startIntro();
                splashStarted = true;
            }

            repaintNeeded = true;
            return true;
        }

        if (startRequested) {
            return false;
        }

        // Keep the selected row inside the visible window
        while (scrollPos > itemCursor) {
            --scrollPos;
        }

        while (scrollPos + visibleRows <= itemCursor) {
            ++scrollPos;
        }

        if (menuType == 0) {
            int rowHeight = fontHeight(3);
            highlightY = 46 + (itemCursor - scrollPos) * rowHeight;
        } else {
            highlightY = -1;
        }

        if (dialogOpen) {
            highlightY = -1;
        }

        repaintNeeded = true;
        return true;
    }


    /**
     * Returns false when it opens a confirmation for the item, so the caller holds back the
     * command. Returns true when a dialog is already open or the item's second field is not
     * ITM_LEVELS, so the command runs at once. confirmItem keeps the item to run on confirm.
     */
    private static boolean tryOpenDialog(int id) {
        short kind = codeTable[364 + (id * 4 + 1)];
        if (!dialogOpen && kind == ITM_LEVELS) {
            dialogOpen = true;
            confirmItem = id;
            dialogText = getScreenTitle(id);
            if (dialogText == null) {
                dialogText = replacePlaceholder(stringTable[4], stringTable[codeTable[364 + (id * 4 + 3)]], 1);
            }
            layoutTextBlock(3, dialogText, 154, 219 - fontHeight(3) -46, false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int index, int action) {
        short kind = codeTable[364 + index * 4];
        short arg = codeTable[364 + (index * 4 + 1)];
        if (kind == ITM_LEVELS && action == 1) {
            pushMenu(arg);
        }
        if (kind == ITM_SOUND && action == 1) {
            options[arg] = (byte) (1 - options[arg]);
            saveOptions();
            if (arg == 0) stopAllSounds();
            if (arg == 1) updateLights();
        }
        if (kind == ITM_VOLUME) {
            if (action == 1) adjustVolume(arg, 100);
            if (action == 2) adjustVolume(arg, 1);
            if (action == 3) adjustVolume(arg, -1);
            if (arg == 0 && options[arg] == 0) stopAllSounds();
            saveOptions();
        }
        if ((kind == 2) && action == 1 && tryOpenDialog(index)) runCommand(index);
        if ((kind == 3) && action == 1 && tryOpenDialog(index)) applyCommand(index);
    }

    private static void runCommand(int command) {
        if (command == ACT_RESUME) {
            startRequested = true;
        }
        if (command == 5) {
            exitApp();
        }
        if (command == 13) {
            popMenu();
        }
        if (command == 14) {
            activateItem(confirmItem, 1);
            dialogOpen = false;
        }
        if (command == ACT_CANCEL) dialogOpen = false;
        if (command == 7) resetAllScores();
        if (command == 9) {
            options[2] = defaultVolume;
            if (options[2] == 0) options[2] = 64;
            options[0] = 1;
            setVolume(options[2]);
            loadSounds();
        }

    }

    private static void handleMenuKey(int key) {
        if (startRequested)
            return;
        if (dialogOpen) {
            if (containsShort(key, 196625)) activateItem(14, 1);
            if (containsShort(key, 43)) activateItem(ACT_CANCEL, 1);
            if (containsShort(key, 131085) && --dialogPage < 0) dialogPage = 0;
            // Keeps the selection within 0..textPageCount - 1.
            if (containsShort(key, 131087) && ++dialogPage >= textPageCount - 1) dialogPage = textPageCount - 1;
            return;
        }
        if (splashActive) {
            if (splashStarted && containsShort(key, 262166)) {
                splashActive = false;
                setupMenu();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
                int step = 0;
                if (containsShort(key, 131085)) step = -1;
                if (containsShort(key, 131087)) step = 1;
                while (step != 0) {
                    blinkPhase = true;
                    lastBlinkTime = currentTime;
                    itemCursor += step;
                    if (itemCursor < 0) itemCursor = menuItemCount - 1;
                    if (itemCursor >= menuItemCount) itemCursor = 0;
                    if (codeTable[364 + (menuItems[itemCursor] * 4 + 2)] == 0) step = 0;
                }
                int item = menuItems[itemCursor];
                if (containsShort(key, 196625)|| containsShort(key, 131098) || containsShort(key, 131100)) {
                    int action = 1;
                    if (containsShort(key, 196625));
                    else if (containsShort(key, 131098)) action = 2;
                    else if (containsShort(key, 131100)) action = 3;
                    activateItem(item, action);
                }
                break;
            case 1:
                if (containsShort(key, 131087)) {
                    topLine = textTopLine;
                    navigateLine(1);
                    textTopLine = topLine;
                }
                if (containsShort(key, 131085)) {
                    topLine = textTopLine;
                    navigateLine(3);
                    textTopLine = topLine;
                }
                if (textTopLine > lastTopLine) textTopLine = lastTopLine;
                if (textTopLine < 0) textTopLine = 0;
                break;
            case 2:
                handlePanelKeys(key, menuStack[menuDepth]);
                if (containsShort(key, 131085) || containsShort(key, 131087)) {
                    blinkPhase = true;
                    lastBlinkTime = currentTime;

                }
                return;
        }
        if (containsShort(key, 43)) {
            // At the root, back runs resume or item 5 depending on gameStarted; deeper levels pop one
            // level. The hint chosen in drawMenu follows the same rule.
            if (menuDepth == 0) {
                if (gameStarted) activateItem(ACT_RESUME, 1);
                else activateItem(5, 1);
            } else activateItem(13, 1);
        }
    }

    private static void resetMenuIndex() {
        menuDepth = -1;
    }

    private static void loadMenuLevel() {
        int level = menuStack[menuDepth];
        short menu = codeTable[352 + level];
        menuType = codeTable[290 + menu];
        menuTitle = codeTable[290 + (menu + 1)];
        menuItemCount = 0;
        scrollPos = 0;
        visibleRows = (219 - fontHeight(3) - 46) / fontHeight(3);
        if (menuType == 0) {
            int firstOpen = -1;
            for (int idx = 3; idx < codeTable[290 + (menu + 2)] + 3; idx++) {
                short entry = codeTable[290 + (menu + idx)];
                if (entry != -1) {
                    if (codeTable[364 + (entry * 4 + 2)] != 2) {
                        menuItems[menuItemCount] = entry;
                        if (firstOpen == -1 && codeTable[364 + (entry * 4 + 2)] == 0) {
                            firstOpen = menuItemCount;
                        }
                        menuItemCount++;
                    }
                }
            }
            // If the cursor restored from cursorStack points at a disabled item, it moves to the
            // first selectable one.
            if (codeTable[364 + (menuItems[itemCursor] * 4 + 2)] != 0 && firstOpen > -1) {
                itemCursor = firstOpen;
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            short textType = codeTable[290 + ( menu+2)];
            short textId = codeTable[290 + (menu+3)];
            switch (textType) {
                case 1:
                    text = stringTable[textId];
                    if (level == 3) text = text + "\n\n" + stringTable[68];
                    break;
                case 2:
                    if (textId < 256) text = serializeScores(textId);
                    break;
            }
            layoutTextBlock(3, text, 154, 219 - fontHeight(3) -46, false);
            textTopLine = 0;
            ++menuItemCount;
            return;
        }
        if (menuType == 2) {
            buildPanelText(level);
        }
    }

    private static void pushMenu(int item) {
        // Saves the cursor of the level being left so popMenu can restore it. menuDepth -1
        // means an empty stack, and menuStack limits the depth to 5.
        if (menuDepth >= 0) cursorStack[menuDepth] = itemCursor;
        menuStack[++menuDepth] = item;
        itemCursor = 0;
        loadMenuLevel();
    }

    private static void popMenu() {
        // Requires menuDepth of at least 1.
        itemCursor = cursorStack[--menuDepth];
        loadMenuLevel();
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (needsRedraw) return;
        int arrowSize = 220 - (219 - fontHeight(3)) >> 1;
        int baseY = 220 - arrowSize;
        int arrowWidth = arrowSize;
        baseY -= 1;
        backGraphics.setColor(13951999);
        if (showUp) {
            DirectUtils.getDirectGraphics(backGraphics).fillTriangle(89 - arrowWidth, baseY - 1, 89, baseY - arrowSize - 1, 89 + arrowWidth, baseY - 1, backGraphics.getColor() & 16777215 | -16777216);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(backGraphics).fillTriangle(89 - arrowWidth, baseY + 1, 89, baseY + arrowSize + 1, 89 + arrowWidth, baseY + 1, backGraphics.getColor() & 16777215 | -16777216);
        }
        backGraphics.setColor(0);
        if (showUp) {
            DirectUtils.getDirectGraphics(backGraphics).drawTriangle(89 - arrowWidth, baseY - 1, 89, baseY - arrowSize - 1, 89 + arrowWidth, baseY - 1, backGraphics.getColor() & 16777215 | -16777216);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(backGraphics).drawTriangle(89 - arrowWidth, baseY + 1, 89, baseY + arrowSize + 1, 89 + arrowWidth, baseY + 1, backGraphics.getColor() & 16777215 | -16777216);
        }
    }

    private static void drawSideArrows(boolean showLeft, boolean showRight, int width, int y) {
        if (needsRedraw) return;
        int centerY = y + (fontHeight(3) >> 1);
        int arrowHalf = fontHeight(3) >> 1;
        int halfWidth = width >> 1;
        int leftX = 88 - halfWidth;
        int rightX = 88 + halfWidth;
        int tip = (arrowHalf & 1) != 0 ? arrowHalf : arrowHalf +1;
        boolean clipped = false;
        if (leftX - tip < 0) {
            leftX = tip;
            clipped = true;
        }
        if (rightX + tip >= 176) {
            rightX = 176 - tip;
            clipped = true;
        }
        if (clipped && !blinkPhase) return;
        backGraphics.setColor(13951999);
        if (showLeft) {
            DirectUtils.getDirectGraphics(backGraphics).fillTriangle(leftX - 1, centerY - arrowHalf, leftX - tip, centerY, leftX - 1, centerY + arrowHalf, backGraphics.getColor() & 16777215 | -16777216);
        }
        if (showRight) {
            DirectUtils.getDirectGraphics(backGraphics).fillTriangle(rightX + 1, centerY - arrowHalf, rightX + tip, centerY, rightX + 1, centerY + arrowHalf, backGraphics.getColor() & 16777215 | -16777216);
        }
    }

    private static void drawHints(int first, int second) {
        if (needsRedraw) return;
        outlineColor = 0;
        backGraphics.setColor(16777215);
        if (first != -1) drawText(3, stringTable[first], 2, 219 - fontHeight(3), 20);
        if (second != -1) drawText(3, stringTable[second], 174, 219 - fontHeight(3), 24);
    }

    private static void drawHeader() {
        outlineColor = 0;
        backGraphics.setColor(16777215);
        drawText(3, stringTable[menuTitle], 88, 13, 17);
    }
    private static void drawMenu() {
        setClipRect(0, 0, 176, 220);

        if (dialogOpen) {
            drawMenuBackground();
            backGraphics.setColor(16777215);
            drawLines(3, 11, 46, dialogPage *linesPerPage);
            drawScrollArrows(dialogPage > 0, dialogPage < textPageCount - 1);
            drawHints(2, 3);

            return;
        }

        if (splashActive) {
            drawIntro();
            drawHints(65, -1);
            return;
        }

        canSleep = true;
        drawMenuBackground();
        int y = 46;
        int hintIndex = -1;
        boolean showUp = false;
        boolean showDown = false;
        int hintAction;
        if (menuDepth > 0) hintAction = 6;
        else if (gameStarted) hintAction = 9;
        else hintAction = 8;

        short kind;
        String text;
        switch (menuType) {
            case 0:

                for (int row = scrollPos; row < menuItemCount && (row - scrollPos) < visibleRows; row++) {
                    int base = menuItems[row] * 4;
                    kind = codeTable[364 + base];
                    short arg = codeTable[364 + (base + 1)];
                    short flag = codeTable[364 + (base + 2)];
                    short label = codeTable[364 + (base + 3)];
                    text = stringTable[label];
                    int color = 13951999;
                    if (kind == FMT_OPTION_LABEL) {
                        String prefix = text + " : ";
                        if (options[arg] == 1) text = prefix + stringTable[10];
                        else text = prefix + stringTable[11];
                    }

                    int x = 88;
                    if (kind == FMT_SLIDER) {
                        text = text + " : ";
                        int w = textWidth(3, text);
                        // Centres label plus slider on x 88 and puts the bar right after the
                        // label; x is the label's centre for anchor 17. With w 60 and slider 44,
                        // textX is 88 - 52 + 60 = 96 and x is 66.
                        int textX = 88 - (w + getSliderWidth() >> 1) + w;
                        x = textX - (w >> 1);
                        if (arg == 0) drawBar(textX, y, getSliderWidth(), fontHeight(3), options[2]);
                        else drawBar(textX, y, getSliderWidth(), fontHeight(3), options[arg]);
                    }

                    if (flag == 1) color = 5592405;
                    else if (row == itemCursor) {
                        color = 16777215;
                        if (kind == FMT_OPTION_LABEL) {
                            hintIndex = 7;
                        } else if (kind == FMT_SLIDER) {
                            // The volume slider (arg 0) reads its level from options[2]; the
                            // hint is 10 when silent and 11 otherwise.
                            if (arg == 0) {
                                hintIndex = options[2] != 0 ? 11 : 10;
                            } else {
                                hintIndex = options[arg] != 0 ? 11 : 10;
                            }
                        } else {
                            hintIndex = 5;
                        }
                    }

                    outlineColor = 0;

                    backGraphics.setColor(color);
                    drawText(3, text, x, y, 17);

                    if ((kind == FMT_SLIDER || kind == 6) && row == itemCursor) {
                        int w = textWidth(3, stringTable[codeTable[364 + ((base >> 2) * 4 + 3)]] + (kind == FMT_SLIDER ? " : " : ""));
                        int gap =1;
                        if (kind == FMT_SLIDER) gap = getSliderWidth();
                        drawSideArrows(true, true, w + gap + 2 + 2, y);
                    }

                    y += fontHeight(3);
                }

                if (scrollPos > 0) showUp = true;
                if (scrollPos < menuItemCount - visibleRows) showDown = true;

                drawScrollArrows(showUp, showDown);
                drawHints(hintIndex, hintAction);
                return;

            case 1:
                backGraphics.setColor(13951999);
                drawLines(3, 11, 46, textTopLine);
                if (textTopLine > 0) showUp = true;
                if (textTopLine < lastTopLine) showDown = true;
                drawScrollArrows(showUp, showDown);
                drawHints(-1, hintAction);
                return;

            case 2:
                drawPanel(menuStack[menuDepth]);
                break;
        }
    }
    /**
     * Only target 0 is handled, the master volume in options[2]. Volume stays in 0..64 in steps
     * of 8 and wraps: 64 + 8 goes to 0, and 0 - 8 goes to 64. Delta 100 toggles between 0 and 64.
     * options[0] follows it and is 0 when silent.
     */
    private static void adjustVolume(int target, int delta) {
        if (target == 0) {
            if (delta == 100) {
                if (options[2] > 0) options[2] = 0;
                else options[2] = 64;
            } else if (delta > 0) {
                if ((options[2] += 8) > 64) options[2] = 0;
            } else if ((options[2] -= 8) < 0) {
                options[2] = 64;
            }
            if (options[2] == 0) options[0] = 0;
            else {
                options[0] = 1;
                loadSounds();
            }
            setVolume(options[2]);
        }
    }

    private static int getSliderWidth() {
        return 64 - 20;
    }

    private static void drawBar(int x, int y, int width, int height, int value) {
        int segment = (width << 8) / 8;
        for (int seg = 0; seg < 8; seg++) {
            if ((value * 8 >> 6) > seg) backGraphics.setColor(-1);
            else backGraphics.setColor(-12303292);
            backGraphics.fillRect(x + seg * (segment >> 8), y + 1, (segment >> 8) - 1, height - 2);
        }
    }

    private static int getRankOf(int key, int score) {
        if (dataKey != key || scoreData == null) {
            loadScores(key);
        }
        for (int rank = 0; rank < 5; rank++) {
            if (score > scoreData[rank]) {
                return rank;
            }
        }
        return -1;
    }

    private static int insertScore(int key, String name, int score, int value, int kind, String note) {
        if (dataKey != key || scoreData == null) {
            loadScores(key);
        }
        int inserted = -1;
        int pos = 0;
        while (pos < 5) {
            if (score > scoreData[pos]) {
                if (kind == 0) {
                    for (int j = 3; j >= pos; j--) {
                        for (int c = 0; c < 5; c++) scoreData[j + 1 + 5 * c] = scoreData[j + 5 * c];
                        for (int c = 0; c < 2; c++) labels[j + 1 + 5 * c] = labels[j + 5 * c];
                    }
                } else {
                    int found = -1;
                    for (int c = 0; c < 5; c++) {
                        if (scoreData[c + 20] == kind) found = c;
                    }
                    if (found == -1) {
                        for (int c = 3; c >= pos; c--) {
                            for (int d = 0; d < 5; d++) scoreData[c + 1 + 5 * d] = scoreData[c + 5 * d];
                            for (int d = 0; d < 2; d++) labels[c + 1 + 5 * d] = labels[c + 5 * d];
                        }
                    } else {
                        if (found < pos) break;
                        if (found > pos) {
                            for (int c = found - 1; c >= pos; c--) {
                                for (int d = 0; d < 5; d++) scoreData[c + 1 + 5 * d] = scoreData[c + 5 * d];
                                for (int d = 0; d < 2; d++) labels[c + 1 + 5 * d] = labels[c + 5 * d];
                            }
                        }
                    }
                }
                scoreData[pos] = score;
                scoreData[pos + 5] = pos;
                scoreData[pos + 10] = value;
                scoreData[pos + 15] = (int) (System.currentTimeMillis() / 1000L);
                scoreData[pos + 20] = kind;
                labels[pos] = name;
                labels[pos + 5] = (note == null) ? "" : note;
                inserted = pos;
                break;
            }
            pos++;
        }
        if (inserted < 0) {
            return -1;
        }
        int rankValue = 1;
        int lastScore = -1;
        for (int r = 0; r < 5; r++) {
            if (scoreData[r] == lastScore && scoreData[r + 20] != 0) {
                scoreData[r + 5] = rankValue;
            } else {
                scoreData[r + 5] = r + 1;
                rankValue = r + 1;
                lastScore = scoreData[r];
            }
        }
        saveScores();
        return inserted;
    }

    private static boolean loadScores(int key) {
        if (scoreData == null) {
            scoreData = new int[25];
            labels = new String[10];
        }
        dataKey = key;
        byte[] data = readRecord("420" + dataKey);
        // Record name is "420" followed by the key. A missing record, or one that cannot be read
        // to the end, resets the table and returns false.
        if (data != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadReader = new DataInputStream(loadBuffer);
                for (int i = 0; i < scoreData.length; i++) scoreData[i] = loadReader.readInt();
                for (int i = 0; i < labels.length; i++) labels[i] = loadReader.readUTF();
                loadBuffer = null;
                loadReader = null;
                return true;
            } catch (Exception ex) {
            }
        }
        resetScores(key);
        return false;
    }

    private static boolean saveScores() {
        if (dataKey < 0) {
            return false;
        }
        boolean result = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            for (int i = 0; i < scoreData.length; i++) saveStream.writeInt(scoreData[i]);
            for (int i = 0; i < labels.length; i++) saveStream.writeUTF(labels[i]);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveStream = null;
            result = writeRecord("420" + dataKey, data);
        } catch (Exception ex) {
        }
        return result;
    }

    private static void resetAllScores() {
        int saved = dataKey;
        for (int i = 0; i < 2; i++) resetScores(i);
        dataKey = saved;
    }


    private static String serializeScores(int slot) {
        if (dataKey != slot)
            loadScores(slot);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            sb.append('\u0014');
            sb.append(scoreData[5 + i]);
            sb.append(' ');
            sb.append(labels[i]);
            sb.append('\u0015');
            sb.append(scoreData[i]);
        }
        return sb.toString();
    }

    /**
     * In groups of five, scoreData holds scores, ranks 1-5, initialValue(), seconds and zeros;
     * labels 5-9 are empty.
     */
    private static void resetScores(int slot) {
        if (scoreData == null) {
            scoreData = new int[25];
            labels = new String[10];
        }
        dataKey = slot;
        for (int i = 0; i < 5; i++) {
            scoreData[5 + i] = i + 1;
            scoreData[i] = getRankThreshold(slot, i);
            scoreData[10 + i] = initialValue();
            labels[i] = getTableString(i);
            scoreData[20 + i] = 0;
            scoreData[15 + i] = (int) (System.currentTimeMillis() / 1000L);
            labels[5 + i] = "";
        }
        saveScores();
    }

    private static void layoutTextBlock(int font, String text, int width,
                                       int height, boolean cache) {
        wrapLines(-1, font, text, width - 2, height, cache, true);
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        textPageCount = 1;
        // A page starts at the line before the first one reaching layoutHeight below the current page
        // start, so tops 0, 12, 24, 36, 48 with height 30 give 2 pages. topLine is left at the
        // last page start.
        for (int j = 1; j < lineCount; j++) {
            if (lineOffsets[j] - lineOffsets[topLine] >= layoutHeight) {
                topLine = j - 1;
                textPageCount += 1;
            }
        }
        // lastTopLine is the largest first line navigatePage allows.
        lastTopLine = visibleLines - 1;
    }

    /*
     * Breaks text into positioned word and image entries. Characters 0x14-0x16 set the
     * alignment (left, right, centre), 0x18 opens and closes a marked span, and 0x19/0x1c
     * followed by "<id>:" place an inline or a floating image.
     */
    private static void wrapLines(int style, int font, String text, int width,
                                  int height, boolean cache, boolean justify) {
        // layoutReady stays false until the layout completes, so drawLines draws nothing in the
        // meantime.
        topLine = 0;
        lineCount = 0;
        int lastRedraw = (int) System.currentTimeMillis();
        layoutReady = false;
        if (cache) {
            pendingStyle = style;
            pendingFont = font;
            pendingWidth = width;
            pendingHeight = height;
            pendingMessage = text;
            pendingJustify = justify;
        }
        layoutStyle = style;
        layoutText = text;
        layoutHeight = height;
        wordEntriesLength = 0;
        visibleLines = 0;
        maxLineWidth = 0;
        int wordIndex = 0;
        int i = 0;
        int itemX = 0;
        int y = 0;
        int lineH = fontHeight(font);
        int spaceW = textWidth(font, " ");
        int lineMaxH = 0;
        int lineAlign = justify ? 2 : 0;
        lineOffsets[0] = 0;
        int lineIndex = 1;
        int x = 0;
        int lineW = width;
        int imageIndex = 0;
        int floatLeft = 0;
        int floatRight = lineW;
        int floatBottom = -1;
        int vImageStart = 0;
        int hImageStart = 0;
        int wordWidth = 0;
        int vWordStart = 0;
        boolean alignChanged = false;
        int hWordStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = lineAlign;
        int textLen = text.length();
        markCount = 0;
        boolean inMark = false;
        short markLine = 0;
        short markY = 0;
        while (i < textLen) {
            // During long layouts this redraws every 250 ms, except while gameStarted and
            // inGame are both set.
            if ((!gameStarted || !inGame && gameStarted)
                    && (int) (System.currentTimeMillis() - lastRedraw) > 250) {
                requestRedraw();
                lastRedraw = (int) System.currentTimeMillis();
            }
            char c = text.charAt(i);
            i++;
            boolean newLine = false;
            switch (c) {
                case '\n':
                    if (y < floatBottom - lineMaxH) {
                        y = floatBottom - lineMaxH;
                    }
                    floatBottom = -1;
                    newLine = true;
                    break;
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    nextAlign = c - 20;
                    if (justify && lineAlign == 1 && nextAlign == 0 && x > lineStartX) {
                        newLine = true;
                    }
                    if (lineAlign == 2 && nextAlign != 2 && x > lineStartX) {
                        newLine = true;
                    }
                    break;
                case '\u0018':
                    if (inMark) {
                        markSpans[markCount++] = markLine;
                        markSpans[markCount++] = markY;
                        markSpans[markCount++] = (short) (y - markY + lineMaxH + 2);
                        inMark = false;
                        break;
                    }
                    markLine = (short) (lineIndex - 1);
                    markY = (short) y;
                    inMark = true;
                    break;
                case '\u0019':
                case '\u001c': {
                    int tagStart = i - 1;
                    int imageId = 0;
                    for (; text.charAt(i) != ':'; i++) {
                        imageId = imageId * 10 + (text.charAt(i) - 48);
                    }
                    i++;
                    int size = letterCellSize();
                    int imageW = size >> 16 & 0xFFFF;
                    int imageH = size & 0xFFFF;
                    if (c == '\u0019') {
                        itemX = x;
                        if ((x += imageW) > lineW && width >= imageW) {
                            i = tagStart;
                            newLine = true;
                            break;
                        }
                        imageSpans[imageIndex++] = (short) imageId;
                        imageSpans[imageIndex++] = (short) itemX;
                        imageSpans[imageIndex++] = (short) y;
                        imageSpans[imageIndex++] = (short) imageH;
                        if (lineMaxH < imageH) {
                            lineMaxH = imageH;
                        }
                        lineEndX = x;
                        if (i == textLen) {
                            newLine = true;
                        }
                        break;
                    }
                    // A floating image is only placed at the start of a line
                    if (x == 0) {
                        switch (lineAlign) {
                            case 0:
                                itemX = 0;
                                floatLeft = imageW;
                                x = imageW;
                                break;
                            case 1: {
                                int right = width - imageW;
                                itemX = right;
                                floatRight = right;
                                lineW = right;
                                break;
                            }
                            case 2:
                                itemX = (width - imageW) / 2;
                                lineMaxH = imageH;
                                newLine = true;
                                for (int dy = lineH; dy < imageH; dy += lineH) {
                                    lineOffsets[lineIndex] = (short) (y + dy);
                                    lineIndex++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = x;
                        floatBottom = y + imageH + 2;
                        imageSpans[imageIndex++] = (short) imageId;
                        imageSpans[imageIndex++] = (short) itemX;
                        imageSpans[imageIndex++] = (short) y;
                        imageSpans[imageIndex++] = (short) imageH;
                        vImageStart = imageIndex;
                        hImageStart = imageIndex;
                        break;
                    }
                    newLine = true;
                    i = tagStart;
                    break;
                }
                case ' ':
                    if (x > lineStartX) {
                        x += spaceW;
                    }
                    for (; (i < textLen)
                            && (text.charAt(i) == ' '); i++) {
                    }
                    break;
                default: {
                    i--;
                    int wordStart = i;
                    int lastFit = -1;
                    int room = lineW - x;
                    boolean breakAfter = false;
                    int fullRoom = floatRight - floatLeft;
                    for (; i <= textLen; i++) {
                        int ch = i == textLen ? -1 : (int) text.charAt(i);
                        if ((ch == 32) || (ch == 10) || (ch == 9)
                                || ((ch >= 19) && (ch <= 28)) || (ch == -1)) {
                            int w = textWidth(font, text.substring(wordStart, i));
                            if (w > room) {
                                if (lastFit >= 0) {
                                    i = lastFit;
                                    if ((ch == 32) && (w - wordWidth < fullRoom)) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                if ((room < fullRoom) && (w < fullRoom)) {
                                    i = wordStart;
                                    newLine = true;
                                    break;
                                }
                                // The word does not fit on any line: cut it where the room ends
                                i = wordStart + 1;
                                int partW = textWidth(font, text.substring(wordStart, i));
                                int fitW = partW;
                                while (partW < room) {
                                    i++;
                                    fitW = partW;
                                    partW = textWidth(font, text.substring(wordStart, i));
                                }
                                wordWidth = fitW;
                                i--;
                                if (wordStart == i) {
                                    if (partW < fullRoom) {
                                        newLine = true;
                                        break;
                                    }
                                    i++;
                                    wordWidth = textWidth(font, text.substring(wordStart, i));
                                }
                                break;
                            }
                            lastFit = i;
                            wordWidth = w;
                            if (ch != 32) {
                                while (text.charAt(i - 1) == ' ') {
                                    i--;
                                }
                                int trimmedW = 0;
                                if (i > wordStart) {
                                    trimmedW = textWidth(font, text.substring(wordStart, i));
                                }
                                wordWidth = trimmedW;
                                break;
                            }
                        }
                    }
                    if (!newLine) {
                        itemX = x;
                        x += wordWidth;
                        lineEndX = x;
                        wordEntries[wordIndex++] = (short) wordStart;
                        wordEntries[wordIndex++] = (short) (i - wordStart);
                        wordEntries[wordIndex++] = (short) itemX;
                        wordEntries[wordIndex++] = (short) y;
                        wordEntries[wordIndex++] = (short) wordWidth;
                        wordEntries[wordIndex++] = (short) lineH;
                        if (breakAfter) {
                            newLine = true;
                        }
                        if (lineMaxH < lineH) {
                            lineMaxH = lineH;
                        }
                    }
                    break;
                }
            }
            if (i == textLen) {
                newLine = true;
            }
            if (alignChanged || newLine) {
                if (maxLineWidth < x) {
                    maxLineWidth = x;
                }
                if (lineAlign != 0) {
                    int shift = lineW - lineEndX;
                    if (lineAlign == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hWordStart < wordIndex) {
                        if (wordEntries[hWordStart] >= 0) {
                            wordEntries[hWordStart + 2] += shift;
                            hWordStart += 6;
                            continue;
                        }
                        hWordStart++;
                    }
                    for (; hImageStart < imageIndex; hImageStart += 4) {
                        imageSpans[hImageStart + 1] += shift;
                    }
                    if (lineAlign == 1) {
                        maxLineWidth = lineW;
                        x = lineStartX;
                        lineW = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        x = lineEndX;
                    } else {
                        x = lineStartX;
                        lineW -= lineEndX;
                    }
                } else {
                    hWordStart = wordIndex;
                    hImageStart = imageIndex;
                }
                lineStartX = x;
                alignChanged = false;
                lineAlign = nextAlign;
            }
            if (newLine) {
                // Centre the entries of the finished line vertically
                while (vWordStart < wordIndex) {
                    if (wordEntries[vWordStart] >= 0) {
                        wordEntries[vWordStart + 3] += (lineMaxH - wordEntries[vWordStart + 5]) / 2;
                        vWordStart += 6;
                        continue;
                    }
                    vWordStart++;
                }
                for (; vImageStart < imageIndex; vImageStart += 4) {
                    imageSpans[vImageStart + 2] += (lineMaxH - imageSpans[vImageStart + 3]) / 2;
                }
                y += lineMaxH;
                lineMaxH = lineH;
                if (y > floatBottom) {
                    x = 0;
                    lineW = width;
                    floatLeft = 0;
                    floatRight = width;
                } else {
                    x = floatLeft;
                    lineW = floatRight;
                }
                lineStartX = x;
                lineEndX = x;
                lineOffsets[lineIndex++] = (short) y;
            }
        }
        // Lines are added until the text reaches below the last float, so textHeight covers the
        // float's full height.
        while (y <= floatBottom) {
            y += lineH;
            lineOffsets[lineIndex++] = (short) y;
        }
        textHeight = y;

        // wordEntriesLength and imageSpansLength count shorts, not entries: six per word and four
        // per image.
        wordEntriesLength = wordIndex;
        imageSpansLength = imageIndex;
        lineCount = lineIndex;
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }

        visibleLines = lineIndex;
        layoutReady = true;
        needsRedraw = false;
    }

    /**
     * Words are drawn only when wholly inside the layoutHeight window below line startIndex, while
     * images are drawn when partly inside. Entries are stored top to bottom, so the first one
     * below the window ends each loop.
     */
    private static void drawLines(int font, int x, int y, int startIndex) {
        if (!layoutReady) {
            return;
        }
        int oldColor = backGraphics.getColor();
        short py = lineOffsets[startIndex];
        for (int k = 0; k < wordEntriesLength; k += 6) {
            int cy = wordEntries[k + 3] - py;
            if ((cy >= 0) && (cy <= layoutHeight - wordEntries[k + 5])) {
                int drawY = cy + y;
                int cx = x + wordEntries[k + 2];
                short pos = wordEntries[k];
                drawText(font, layoutText.substring(pos, pos + wordEntries[k + 1]), cx, drawY, 20);
            } else if (cy >= 0) {
                break;
            }
        }
        for (int k = 0; k < imageSpansLength; k += 4) {
            int cy = imageSpans[k + 2] - py;
            if ((cy >= -imageSpans[k + 3]) && (cy < layoutHeight)) {
                int cx = x + imageSpans[k + 1];
                drawAwardIcon(cx, cy + y);
            } else if (cy >= 0) {
                break;
            }
        }
        backGraphics.setColor(oldColor);
    }

    private static void layoutTextInBox(int font, String text, int x, int y, int w,
                                        int h, int innerX, int innerY, int align, boolean wrap) {
        layoutTextBlock(font, text, w - (innerX << 1), h - (innerY << 1), wrap);

        messageBoxX = x + innerX;
        messageBoxY = y + innerY;

        messageBoxWidth = w - (innerX << 1);
        messageBoxHeight = h - (innerY << 1);

        messageTextX = messageBoxX;
        messageTextY = messageBoxY;
        int lineH = textHeight;
        if (lineH < messageBoxHeight) {
            messageTextY = messageTextY + (messageBoxHeight >> 1) - (lineH >> 1);
        }
        if (align != 0) {
            if (textPageCount == 1) {
                int ty = h - (innerY << 1) - lineH;
                if (((align & 0x4) != 0) && ((align & 0x8) != 0)) {
                    messageBoxY += ty >> 1;
                    messageBoxHeight -= ty;
                } else if ((align & 0x4) != 0) {
                    messageTextY = messageBoxY + messageBoxHeight - lineH;
                    messageBoxY = messageTextY;
                    messageBoxHeight = lineH;
                } else if ((align & 0x8) != 0) {
                    messageTextY = messageBoxY;
                    messageBoxHeight = lineH;
                }
            }
            int tx = w - (innerX << 1) - maxLineWidth;
            if (((align & 0x1) != 0) && ((align & 0x2) != 0)) {
                messageBoxX += tx >> 1;
                messageBoxWidth -= tx;
            } else if ((align & 0x1) != 0) {
                messageBoxX += tx >> 1;
                messageBoxWidth -= tx >> 1;
            } else if ((align & 0x2) != 0) {
                messageBoxWidth -= tx >> 1;
            }
        }
        messageBoxX -= innerX;
        messageBoxY -= innerY;

        messageBoxWidth += innerX << 1;
        messageBoxHeight += innerY << 1;
        messageFont = font;
        topLine = 0;
    }

    /**
     * Direction 2 moves the first shown line down one line and 4 moves it up one, within 0 to
     * lastTopLine; false means it was already at that limit.
     */
    private static boolean navigatePage(int direction) {
        if (direction == 2) {
            if (++topLine > lastTopLine) {
                topLine = lastTopLine;
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (--topLine < 0) {
                topLine = 0;
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Direction 1 makes the first line not wholly shown the new top, so tops 0, 12, 24, 36 with
     * layoutHeight 30 go from 0 to 2. A line taller than the view advances by one; false when the
     * rest already fits.
     */
    private static boolean navigateLine(int direction) {
        if (direction == 1) {
            for (int i = topLine + 1; i < lineCount; i++) {
                if (lineOffsets[i] - lineOffsets[topLine] > layoutHeight) {
                    i--;
                    if (topLine != i) {
                        topLine = i;
                        return true;
                    }
                    topLine += 1;

                    return true;
                }
            }
        }
        // Direction 3 goes back to the earliest line from which the old top lies within layoutHeight,
        // or back one line if none; false at the top.
        if (direction == 3) {
            if (topLine == 0) {
                return false;
            }
            int cy = topLine;
            do {
                if (topLine <= 0) {
                    topLine = 0;
                    return true;
                }
                topLine--;
            } while (lineOffsets[cy] - lineOffsets[topLine] <= layoutHeight);
            topLine += 1;
            if (cy == topLine) {
                topLine -= 1;
            }
            return true;
        }
        return false;
    }

    private static String promptForName(String question, String defaultAnswer,
                                       int softkey, int maxLength) {
        nameEntrySoftkey = softkey;

        charSetData = readBlock(0, 0, 51, null);

        charSetOffsets = readBlock(0, 51, 11, null);
        // handleNameKey treats nameMaxLength as the length at which a new letter replaces the last
        // one.
        nameMaxLength = maxLength;
        if (defaultAnswer == null) {
            enteredName = "";
        } else {
            enteredName = defaultAnswer;
        }
        cycleIndex = 0;
        overlayActive = true;
        finished = false;
        tapKey = -1;
        lastKeyTime = currentTime;

        boolean savedInGame = inGame;
        inGame = false;
        resetKeys();
        repaintNeeded = true;
        while (!finished && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestFrame();
            // keyActivity is cleared on each spin, so waiting ends only when a frame is ready and
            // a spin passes with no new input.
            do {
                keyActivity = false;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while ((!frameDone) || (keyActivity));
            repaintNeeded = false;
        }
        charSetData = null;
        charSetOffsets = null;
        overlayActive = false;
        inGame = savedInGame;
        return enteredName;
    }

    private static void handleNameKey(int key) {
        if (containsShort(key, 46)) {
            tapKey = -1;
            return;
        }
        int d = digitIndex(key);
        if (d != -1) {
            // Repeated presses of the same key within a second cycle through its letters
            if ((tapKey == d) && (currentTime - lastKeyTime < 1000)) {
                cycleIndex += 1;
                if (cycleIndex == (charSetOffsets[d + 1] - charSetOffsets[d])) {
                    cycleIndex = 0;
                }
                if (enteredName.length() > 0) {
                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
                enteredName = enteredName + (char) charSetData[charSetOffsets[d] + cycleIndex];
            } else if ((tapKey != d) || (currentTime - lastKeyTime >= 1000)) {
                cycleIndex = 0;
                if (enteredName.length() == nameMaxLength) {
                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                }
                enteredName = enteredName + (char) charSetData[charSetOffsets[d] + cycleIndex];
            }
            lastKeyTime = currentTime;
            tapKey = d;
            return;
        }
        if (containsShort(key, 196625)) {
            finished = true;
            return;
        }
        if (containsShort(key, 43)) {
            if (enteredName.length() > 0) {
                enteredName = enteredName.substring(0, enteredName.length() - 1);
                cycleIndex = 0;
                blinkPhase = true;
            }
            lastKeyTime = currentTime;
            tapKey = -1;
        }
    }

    private static void loadCharSet(int lang) {
        byte[] tmp = readBlock(resourceOffsets[31 + lang * 3],
                resourceOffsets[31 + (lang * 3 + 1)],
                resourceOffsets[31 + (lang * 3 + 2)],
                null);

        charIndexTable = new int[tmp.length];
        for (int i = 0; i < charIndexTable.length; i++) {
            charIndexTable[i] = tmp[i] & 0xFF;
        }
    }

    private static int findCharIndex(int code) {
        int i = 0;
        while (i < charIndexTable.length) {
            if (charIndexTable[i] == code) {
                break;
            }
            i++;
        }
        return i;
    }

    private static void loadDictionary(int entryA, int entryB, int count) {
        packedData = readBlock(resourceOffsets[31 + entryA * 3],
                resourceOffsets[31 + (entryA * 3 + 1)],
                resourceOffsets[31 + (entryA * 3 + 2)],
                null);

        // readRecordText and pickRandomText use recordCount.
        recordCount = count;

        bucketStarts = readIntBlock(
                resourceOffsets[31 + entryB * 3],
                resourceOffsets[31 + (entryB * 3 + 1)],
                resourceOffsets[31 + (entryB * 3 + 2)],
                null);
    }

    /**
     * Records are front-coded: bytes c a t 2 r 0 hold "cat" then "car", with the 2 keeping "ca".
     * An index at or past recordCount reads the last record, and a negative one gives "".
     */
    private static String readRecordText(int recordIndex) {
        int[] chars = new int[8];
        int pos = 0;
        int charPos = 0;
        int target = recordIndex;
        if (target >= recordCount) {
            target = recordCount - 1;
        }
        int packedLen = packedData.length;
        // Values up to 7 end a record and give how many leading chars the next one reuses
        while ((target >= 0) && (pos < packedLen)) {
            int c = packedData[pos++] & 0xFF;
            chars[charPos] = c;
            if (c > 7) {
                charPos++;
            } else {
                charPos = c;
                target--;
            }
        }
        String out = "";
        for (int k = 0; chars[k] > 7; k++) {
            out = out + (char) chars[k];
        }
        return out;
    }

    /**
     * This walks forward from a random record, wrapping round, and returns the first whose length
     * is from minLen to maxLen; once tries reaches recordCount the result is null. recordCount must be
     * positive.
     */
    private static String pickRandomText(int minLen, int maxLen) {
        int tries = 0;
        int r = nextInt();
        int idx = r % recordCount;
        String s;
        while (true) {
            s = readRecordText((idx + tries) % recordCount);
            tries++;
            if (tries % 100 == 0) {
                requestRedraw();
            }
            if ((tries >= recordCount)
                    || ((s.length() >= minLen) && (s.length() <= maxLen))) {
                break;
            }
        }
        if (tries == recordCount) {
            s = null;
        }
        return s;
    }

    private static String[] listWords(String text) {
        String[] buffer = new String[512];
        findWords(buffer, text);
        int count = 0;
        String s;
        // The count is the index of the first null, so findWords must leave one, allowing at most
        // 511 lines.
        while ((s = buffer[count++]) != null) {
        }
        count--;
        String[] arr = new String[count];
        count--;
        for (; count >= 0; count--) {
            arr[count] = buffer[count];
        }
        return arr;
    }


	/**
	 * Collects the dictionary words that can be spelled from the given letters.
	 * Entries are prefix-compressed: a byte of 7 or less gives the length shared with the previous word.
	 * On a mismatch the scan jumps ahead through the buckets indexed by the first two letters.
	 */
	private static void findWords(String[] output, String letters)
	{
		int outputCount = 0;
		String word = "";
		int pos = 0;
		int length = packedData.length;
		byte[] words = packedData;
		pos++;
		int code = words[0] & 0xff;
		int iterations = 0;
		do
		{
			iterations++;
			if (iterations % 250 == 0)
			{
				requestRedraw();
			}
			String remaining = letters;
			String prefix;
			if (code > 0)
			{
				prefix = word.substring(0, code);
			} else
			{
				prefix = "";
			}
			word = prefix;
			while (pos < length && (code = packedData[pos++] & 0xff) > 7)
			{
				word = word + (char) code;
			}
			if (letters.length() >= word.length())
			{
				int matches = 1;
				int charPos = 0;
				scan: while (charPos < word.length())
				{
					int index = remaining.indexOf(word.charAt(charPos));
					if (index != -1)
					{
						remaining = remaining.substring(0, index) + remaining.substring(index + 1);
						charPos++;
						continue;
					}
					matches = 0;
					int bucket = findCharIndex(word.charAt(0)) * charIndexTable.length + findCharIndex(word.charAt(1));
					if (charPos == 0)
					{
						int nextBucket = bucket - bucket % charIndexTable.length + charIndexTable.length;
						if (nextBucket >= charIndexTable.length * charIndexTable.length)
						{
							return;
						}
						do
						{
							if ((pos = bucketStarts[nextBucket]) != -1)
							{
								code = packedData[pos++] & 0xff;
								break scan;
							}
							nextBucket++;
						} while (nextBucket < charIndexTable.length * charIndexTable.length);
						return;
					}
					if (charPos == 1)
					{
						do
						{
							bucket++;
							if (bucket >= charIndexTable.length * charIndexTable.length)
							{
								return;
							}
						} while ((pos = bucketStarts[bucket]) == -1);
						code = packedData[pos++] & 0xff;
					}
					break;
				}
				if (matches != 0)
				{
					output[outputCount++] = word;
				}
			}
		} while (pos < length);
	}

	private static int glyphIndex(int fontId, char ch)
	{
		for (int i = 0; i < codeTable[36 + (fontId + 1 - 3)] - codeTable[36 + (fontId - 3)]; i++)
		{
			if (codeTable[38 + (codeTable[36 + (fontId - 3)] + i)] == ch)
			{
				return i;
			}
		}
		return 0;
	}

	private static int rawStringWidth(int fontId, String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int glyph = glyphIndex(fontId, text.charAt(i));
			width += byteTable[codeTable[30 + (fontId - 3)] + glyph];
		}
		return width;
	}

	private static void drawRawText(int fontId, String text, int x, int y)
	{
		for (int i = 0; i < text.length(); i++)
		{
			int glyph = glyphIndex(fontId, text.charAt(i));
			short image = codeTable[478 + (codeTable[476 + (fontId - 3)] + glyph)];
			if (image > 0)
			{
				drawImageAligned(image - 1, x + byteTable[224 + (codeTable[32 + (fontId - 3)] + glyph)], y + byteTable[448 + (codeTable[34 + (fontId - 3)] + glyph)], 20, 0);
			}
			x += byteTable[codeTable[30 + (fontId - 3)] + glyph];
		}
	}

	private static int abs(int val)
	{
		if (val < 0)
		{
			return -val;
		}
		return val;
	}

	private static int nextInt()
	{
		if (random == null)
		{
			random = new Random();
		}
		return abs(random.nextInt());
	}

	/** Mixes two RGB colors; weight (0..256) is the share of the second one. */
	private static int blendColor(int first, int second, int weight)
	{
		return ((first & 0xff00ff) * (256 - weight) + (second & 0xff00ff) * weight & ~0xff00ff
				| (first & 0xff00) * (256 - weight) + (second & 0xff00) * weight & 0xff0000) >> 8;
	}

	/** Fills a vertical gradient from topColor to bottomColor in the given number of bands. */
	private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps)
	{
		if (x < 176 && x + width >= 0 && y < 220 && y + height >= 0 && width >= 0 && height >= 0)
		{
			int step = (height << 8) / steps;
			int bandHeight = (step >> 8) + 1;
			int startRed = topColor >> 16 & 0xff;
			int startGreen = topColor >> 8 & 0xff;
			int startBlue = topColor & 0xff;
			int redStep = ((bottomColor >> 16 & 0xff) - startRed << 8) / steps;
			int greenStep = ((bottomColor >> 8 & 0xff) - startGreen << 8) / steps;
			int blueStep = ((bottomColor & 0xff) - startBlue << 8) / steps;
			int r = startRed << 8;
			int g = startGreen << 8;
			int b = startBlue << 8;
			for (int pos = y << 8; pos < y + height << 8; pos += step)
			{
				if (pos >> 8 >= 220)
				{
					return;
				}
				backGraphics.setColor(r << 8 & 0xff0000 | g & 0xff00 | b >> 8 & 0xff);
				backGraphics.fillRect(x, pos >> 8, width, bandHeight);
				r += redStep;
				g += greenStep;
				b += blueStep;
			}
		}
	}

	/**
	 * Builds a 512-step wave table with amplitude 1 << (30 - shift) using a
	 * cosine recurrence; with sine set, the peak lands at index 128.
	 */
	private static short[] buildSineTable(int shift, boolean sine)
	{
		short[] table = new short[512];
		int bits = 30 - shift;
		int offset = sine ? 128 : 0;
		long previous = 1073741824L;
		long current = 1073660973L;
		table[offset] = (short) (previous >> bits);
		table[offset + 1] = (short) (current >> bits);
		for (int i = 2; i < 128; i++)
		{
			long next = (current * 2147321946L >> 30) - previous;
			table[offset + i & 0x1ff] = (short) (next >> bits);
			previous = current;
			current = next;
		}
		for (int i = 127; i >= 0; i--)
		{
			table[offset + 256 - i & 0x1ff] = (short) -table[offset + i & 0x1ff];
		}
		for (int i = 255; i > 0; i--)
		{
			table[offset + 256 + i & 0x1ff] = (short) -table[offset + i & 0x1ff];
		}
		return table;
	}

	private static void reset()
	{
		lastLoadingTick = currentTime;
		sineTable = buildSineTable(14, true);
		leftSoftkey = -1;
		rightSoftkey = -1;
		gameMode = 1;
		allocateWordState();
		initSlots();
		allocParticles();
		initParticles(0);
		canSubmitScore = true;
		infoDialogShown = false;
		nextLevelPending = false;
		nextLevelShown = false;
		confirmDialogShown = false;
		fullWordFound = false;
		tutorialEnabled = false;
		resultsShown = false;
		resetRound();
		resetSlides();
		slideStartTime = 0;
		oldWordTime = 0;
		bonusCountdown = -1;
		levelCleared = false;
		musicStarted = false;
		currentLetters = "";
		tutorialActive = false;
	}

	private static void startRound()
	{
		slideStartTime = 0;
		oldWordTime = 0;
		loadStrings(3);
		loadImageGroup(2);
		requestSoundGroup(0);
		musicStarted = true;
		newLettersShown = true;
		holdRound = false;
		bonusCountdown = -1;
		markerBlinkEnd = 0;
		initParticles(gameMode);
		if (!resumingGame)
		{
			levelCleared = false;
			barFill = 0;
		} else
		{
			if (confirmDeclined)
			{
				markerBlinkEnd = -1;
			}
			barAnimating = true;
			// Bar width is in 1/16 pixel out of 174 pixels: collected 30 of targetTotal 60 gives
			// 1392, which is 87 px. targetTotal must be nonzero on resume.
			barFill = (174 * collected << 4) / targetTotal;
		}
		initRound();
		roundOver = false;
	}

	private static void endRound()
	{
		initParticles(0);
		if (canSubmitScore)
		{
			submitScore(score);
		}
		showRoundResults();
		nextLevelShown = false;
		// Clears the two entries that hideResetItems sets to 2.
		codeTable[466] = 0;
		codeTable[394] = 0;
		saveGame();
		roundOver = true;
	}

	private static void submitScore(int value)
	{
		if (getRankOf(gameMode - 1, value) == -1)
		{
			return;
		}
		rightSoftkey = 82;
		String name = promptForName(stringTable[70], "", 81, 8);
		insertScore(gameMode - 1, name, value, 0, 0, null);
	}

	private static void drawNameEntry()
	{
		leftSoftkey = nameEntrySoftkey;
		updateParticles();
		drawAllParticles();
		backGraphics.setColor(0);
		drawText(3, stringTable[96], 88, 55, 17);
		drawText(3, stringTable[97], 88, 82, 17);
		drawText(3, enteredName, 88, 109, 17);
		if (blinkPhase)
		{
			drawText(3, "_", 88 + (textWidth(3, enteredName) >> 1), 109, 20);
		}
		drawSoftkeyBar();
	}

	private static void showRoundResults()
	{
		stopAllSounds();
		switch (gameMode)
		{
			case 1:
				showMode1Results();
				return;
			case 2:
				showMode2Results();
				break;
			default:
				break;
		}
	}

	private static void showMode1Results()
	{
		if (canSubmitScore)
		{
			// The game is over: no Continue, and a new game asks nothing (saveGame follows).
			codeTable[366] = 2;
			setNewGameConfirm(0);
			// Then this mode's high-score table shows over the main menu.
			panelIndex = 1;
			pendingMenu = 9;
		}
	}

	private static void showMode2Results()
	{
		if (canSubmitScore)
		{
			codeTable[366] = 2;
			setNewGameConfirm(0);
			panelIndex = 2;
			pendingMenu = 9;
		}
	}

	private static boolean askConfirm()
	{
		if (!confirmDeclined && goalReached)
		{
			confirmDialogShown = true;
			showHighlightedMessage(stringTable[85], false);
			setConfirmSoftkeys();
			refreshScreen();
			return true;
		}
		return false;
	}

	private static void setGameSoftkeys()
	{
		if (gameMode == 1)
		{
			leftSoftkey = 88;
		} else
		{
			leftSoftkey = 83;
		}
		rightSoftkey = 90;
	}

	private static void setSingleSoftkey()
	{
		leftSoftkey = 30;
		rightSoftkey = -1;
	}

	private static void setConfirmSoftkeys()
	{
		leftSoftkey = 2;
		rightSoftkey = 3;
	}

	private static void handleConfirmKey(int keys)
	{
		if (containsShort(keys, 196616))
		{
			confirmDialogShown = false;
			confirmDeclined = false;
			setSingleSoftkey();
			goalReached = false;
			nextLevelPending = true;
			switch (gameMode)
			{
				case 1:
					bannerActive = true;
					break;
				case 2:
					advancePending = true;
					break;
				default:
					break;
			}
			return;
		}
		if (containsShort(keys, 43))
		{
			infoDialogShown = true;
			showHighlightedMessage(stringTable[86], false);
			codeTable[454] = 0;
			confirmDialogShown = false;
			setSingleSoftkey();
			goalReached = false;
			confirmDeclined = true;
			nextLevelPending = false;
			refreshScreen();
		}
	}

	private static void acceptWord()
	{
		barAnimating = true;
		lastCollected = collected;
		lastWordTime = 0;
		countUpStart = 0;
		score = scoreBeforeWord + pointsGained;
		bonusCountdown = -1;
		clearScoreTokens();
		if (gameMode == 1)
		{
			// Return the letters placed in the slots to the free places of the rack
			int rackPos = 0;
			for (int slot = 0; slot < letterCount; slot++)
			{
				if (typedLetters[slot] != 32)
				{
					for (int i = rackPos; i < letterCount; i++)
					{
						if (letterPool[i] == 32)
						{
							letterPool[i] = typedLetters[slot];
							break;
						}
					}
					rackPos++;
				}
				typedLetters[slot] = 32;
			}
			typedCount = 0;
			finishWord();
			refreshScreen();
			return;
		}
		if (gameMode == 2)
		{
			finishScrambledWord();
			refreshScreen();
		}
	}

	/** Handles keys for dialogs and screens shared by both modes; true when the key is left to the mode. */
	private static boolean handleCommonKeys(int keys)
	{
		if (roundOver)
		{
			return false;
		}
		if (slideOffsetX == 0 && counterOffsetX == 0)
		{
			if (listOpenOffset == 0 && listCloseOffset == 0)
			{
				if (slideStartTime == 0 && oldWordTime == 0)
				{
					if (popupActive)
					{
						closePopup();
						if (containsShort(keys, 131083))
						{
							return false;
						}
					}
					if (bonusCountdown != -1)
					{
						if (levelCleared)
						{
							return false;
						}
						acceptWord();
						if (awardShown || messageOpen)
						{
							return false;
						}
						if (advancePending && gameMode == 2)
						{
							return false;
						}
						if (bannerActive && gameMode == 1)
						{
							return false;
						}
					}
					if (resultsShown)
					{
						if (containsShort(keys, 196616))
						{
							resultsShown = false;
							wordListShown = false;
							endRound();
						}
						if (containsShort(keys, 131072) || containsShort(keys, 131074))
						{
							handleWordListKeys(keys);
						}
						return false;
					}
					if (awardShown)
					{
						handleMessageKeys(keys);
						if (containsShort(keys, 196616) || containsShort(keys, 43))
						{
							awardShown = false;
						}
						if (!awardShown)
						{
							musicStarted = false;
							setGameSoftkeys();
							if (levelCleared)
							{
								nextLevel();
							} else if (gameMode == 1)
							{
								if (!fullWordFound)
								{
									resetWords();
								} else
								{
									showMessage(stringTable[87], true);
								}
							} else if (gameMode == 2)
							{
								checkRoundComplete();
							}
						}
						return false;
					}
					if (fullWordFound)
					{
						return false;
					}
					if (infoDialogShown)
					{
						if (containsShort(keys, 196616))
						{
							handleMessageKeys(keys);
							infoDialogShown = false;
							setGameSoftkeys();
						}
						return false;
					}
					if (confirmDialogShown)
					{
						handleMessageKeys(keys);
						handleConfirmKey(keys);
						return false;
					}
					if (nextLevelShown)
					{
						if (containsShort(keys, 196616) && counterOffsetX == 0 && slideOffsetX == 0)
						{
							startLevelSlide();
						}
						if (containsShort(keys, 43))
						{
							musicStarted = false;
							openPauseMenu();
						}
						return false;
					}
					if (isTutorialShowing())
					{
						if (containsShort(keys, 196616) || containsShort(keys, 131072) || containsShort(keys, 131074))
						{
							handleMessageKeys(keys);
						}
						if (containsShort(keys, 196616))
						{
							options[gameMode - 1 + 9] = 1;
							saveOptions();
							initRound();
						}
						return false;
					}
					if (levelCleared)
					{
						if (gameMode == 1)
						{
							checkAward(0, level);
						} else if (gameMode == 2)
						{
							checkAward(1, level);
						}
						if (awardShown)
						{
							return false;
						}
						if (containsShort(keys, 196616))
						{
							nextLevel();
						}
						return false;
					}
					if (!handleWordListKeys(keys))
					{
						return false;
					}
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	private static boolean tutorialNotSeen()
	{
		if (gameMode == 1)
		{
			return options[9] == 0;
		}
		return options[10] == 0;
	}

	private static void nextLevel()
	{
		levelCleared = false;
		if (gameMode == 2)
		{
			// While listCloseOffset is nonzero, handleCommonKeys ignores keys and drawSoftkeyBar
			// hides the arrows.
			listCloseOffset = 512;
			boardCloseOffset = -112640;
			level++;
			codeTable[446] = 2;
			nextLevelShown = true;
			startLevel();
			musicStarted = false;
			return;
		}
		revealAllWords();
		nextLevelPending = true;
	}

	private static void keyPressedInGame(int keys)
	{
		if (!handleCommonKeys(keys))
		{
			return;
		}
		switch (gameMode)
		{
			case 1:
				handleMode1Keys(keys);
				break;
			case 2:
				handleScrambleKeys(keys);
				break;
			default:
				break;
		}
		if (containsShort(keys, 43))
		{
			musicStarted = false;
			openPauseMenu();
		}
	}

	private static void startLevel()
	{
		refreshScreen();
		codeTable[454] = 2;
		switch (gameMode)
		{
			case 1:
				setupRound();
				setupMode1Level();
				break;
			case 2:
				advanceStage();
				break;
			default:
				break;
		}
		nextLevelPending = false;
		refreshScreen();
	}

	private static void setupMode1Level()
	{
		// startLevel runs only for mode 2, so this is never reached.
	}

	private static void releaseListScroll()
	{
		listScrollKey = 0;
	}

	private static boolean updateGame()
	{
		if (roundOver)
		{
			return false;
		}
		// Code elsewhere clears musicStarted so that the next frame starts the mode's music again
		// here.
		if (!musicStarted)
		{
			startMusic();
		}
		updateParticles();
		updateTransitions();
		if (isTutorialShowing())
		{
			repaintNeeded = true;
			return true;
		}
		switch (gameMode)
		{
			case 1:
				updateMode1();
				break;
			case 2:
				updateScrambleMode();
				break;
			default:
				break;
		}
		repaintNeeded = true;
		return true;
	}

	private static boolean isTutorialShowing()
	{
		return tutorialNotSeen() && tutorialEnabled;
	}

	private static void paintGame()
	{
		drawAllParticles();
		if (isTutorialShowing())
		{
			drawMessageBox();
			drawSoftkeyBar();
			return;
		}
		switch (gameMode)
		{
			case 1:
				paintMode1();
				break;
			case 2:
				paintMode2();
				break;
			default:
				break;
		}
		drawLevelTitle();
		drawSoftkeyBar();
	}

	/** Draws the bottom bar in the colours of the current mode, the scroll arrows and the softkey labels. */
	private static void drawSoftkeyBar()
	{
		int topColor = 0;
		int bottomColor = 0;
		int lineColor = 0;
		switch (gameMode)
		{
			case 1:
				topColor = 3580380;
				bottomColor = 2453657;
				lineColor = 10211823;
				break;
			case 2:
				topColor = 16762301;
				bottomColor = 16747131;
				lineColor = 16777215;
				break;
			default:
				break;
		}
		if (rightSoftkey == 82)
		{
			topColor = 3580380;
			bottomColor = 2453657;
			lineColor = 10211823;
		}
		fillGradient(0, 220 - fontHeight(3), 176, fontHeight(3), topColor, bottomColor, 24);
		backGraphics.setColor(lineColor);
		backGraphics.fillRect(0, 220 - fontHeight(3), 176, fontHeight(3) >> 3);
		if (listOpenOffset == 0 && listCloseOffset == 0 && (messageOpen || wordListShown))
		{
			if (wordListShown)
			{
				drawScrollArrows(listScroll != 0, !listAtEnd);
			} else
			{
				drawScrollArrows(topLine > 0, topLine < visibleLines - 1);
			}
		}
		drawHints(leftSoftkey, rightSoftkey);
	}

	private static void initRound()
	{
		codeTable[454] = 2;
		codeTable[446] = 2;
		if (tutorialNotSeen() && tutorialEnabled)
		{
			tutorialActive = true;
			String title = replacePlaceholder(stringTable[63], stringTable[27 + gameMode - 1], 1);
			String text = replacePlaceholder(title, stringTable[56 + gameMode - 1], 2);
			showMessage(text, false);
			return;
		}
		if (resumingGame)
		{
			setupLetters(currentLetters.length());
		} else
		{
			goalReached = false;
			beginNewGame();
			setupLetters(5);
		}
		messageOpen = false;
		popupActive = false;
		nextLevelPending = false;
		if (!resumingGame)
		{
			score = 0;
			level = 1;
			confirmDeclined = false;
		} else if (confirmDeclined)
		{
			codeTable[454] = 0;
		}
		switch (gameMode)
		{
			case 1:
				initWords();
				break;
			case 2:
				initScrambleMode();
				break;
			default:
				break;
		}
		startMusic();
		codeTable[366] = 0;
		setNewGameConfirm(1);
		refreshScreen();
		if (goalReached && resumingGame)
		{
			askConfirm();
		} else if (levelCleared && resumingGame)
		{
			showLevelCleared();
		} else
		{
			showLevelIntro();
		}
		if (resumingGame)
		{
			// A resumed clock starts negative: awardThresholds[12] = 3 gives -3001. A new round starts
			// at 0.
			roundStartTime = -(awardThresholds[12] * 1000 + 1);
		} else
		{
			roundStartTime = 0;
		}
		resumingGame = false;
	}

	private static void startMusic()
	{
		musicStarted = true;
		switch (gameMode)
		{
			case 1:
				playSound(8, 0);
				return;
			case 2:
				playSound(9, 0);
				break;
			default:
				break;
		}
	}

	private static void initMenu()
	{
		endIntro();
		loadCharSet(5);
		loadDictionary(4, 6, 8018);
		// With no saved game, or with codeTable[366] already 2, new games start without asking and the
		// menu opens in state 1.
		if (loadGame() && codeTable[366] != 2)
		{
			setNewGameConfirm(1);
		} else
		{
			codeTable[366] = 2;
			setNewGameConfirm(0);
			savedMode = 1;
		}
		panelIndex = 1;
		panelMove = 0;
		panelHeaderHeight = 0;
		inPanel = false;
	}

	private static void setNewGameConfirm(int confirm)
	{
		for (int i = 0; i < 2; i++)
		{
			codeTable[364 + ((26 + i) * 4 + 1)] = (short) confirm;
		}
	}

	private static void hideResetItems()
	{
		codeTable[466] = 2;
		codeTable[394] = 2;
	}


    private static void applyCommand(int command) {
        if (command == 25) {
            resetAllScores();
            clearRecords();
            for (int i = 0; i < 5; i++) {
                options[i + 4] = 0;
            }
            saveOptions();
            codeTable[366] = 2;
            setNewGameConfirm(0);
            saveGame();
            return;
        }
        if (command == 0) {
            resetRound();
            tutorialEnabled = true;
            canSubmitScore = true;
            resumingGame = true;
            // gameMode is assigned from savedMode after loadGame has run.
            loadGame();
            gameMode = savedMode;
            codeTable[463] = 34;
            codeTable[458] = 0;
            startRequested = true;
        }
        if (command == 23) {
            canSubmitScore = true;
            codeTable[366] = 2;
            setNewGameConfirm(0);
            saveGame();
            if (gameMode == 1) {
                resultsShown = true;
                nextLevelShown = false;
                revealAllWords();
                startRequested = true;
            } else {
                resultsShown = false;
                startRequested = true;
                endRound();
            }
        }
        if (command == 24) {
            canSubmitScore = false;
            codeTable[366] = 0;
            saveGame();
            startRequested = true;
            endRound();
        }
        if (command == 20) {
            showLevelIntro();
            startRequested = true;
        }
        if (command == 22) {
            showLevelCleared();
            startRequested = true;
        }
        if (command >= 26 && command <= 27) {
            resetRound();
            tutorialEnabled = true;
            resumingGame = false;
            canSubmitScore = true;
            // Commands 26 and 27 map to game modes 1 and 2.
            gameMode = command - 26 + 1;
            savedMode = gameMode;
            codeTable[463] = 34;
            codeTable[458] = 0;
            startRequested = true;
        }
    }

    private static void beginNewGame() {
        hideResetItems();
    }

    private static void tickStageTimer() {
        updateStageTimer();
    }

    private static void updateStageTimer() {
        // Its only caller, tickStageTimer, is never called.
    }

    private static void drawMenuBackground() {
        if (particles == null) {
            backGraphics.setColor(2197460);
            backGraphics.fillRect(0, 0, 176, 220);
        } else {
            updateParticles();
            drawAllParticles();
        }
        fillGradient(0, 220 - fontHeight(3) - 1, 88, fontHeight(3) + 1, 2197460, 420532, 24);
        fillGradient(88, 220 - fontHeight(3) - 1, 176, fontHeight(3) + 1, 3774431, 1997503, 24);
        backGraphics.setColor(7584994);
        fillHLine(0, 220 - fontHeight(3) - 1, 176);
        if (menuStack[menuDepth] == 0) {
            drawImageAligned(40, 88, 0, 17, 0);
        } else if (!dialogOpen && menuStack[menuDepth] != 9 && menuStack[menuDepth] != 7) {
            drawHeader();
        }
        if (!dialogOpen && !splashActive && menuType == 0) {
            backGraphics.setColor(8569583);
            backGraphics.fillRect(0, highlightY, 176, fontHeight(3));
            backGraphics.setColor(16777215);
            fillHLine(0, highlightY, 176);
            fillHLine(0, highlightY + fontHeight(3), 176);
        }
    }

    private static String getScreenTitle(int screen) {
        if (screen >= 26 && screen <= 27) return stringTable[35];
        if (screen == 23) return stringTable[36];
        if (screen == 25) return stringTable[78];
        return null;
    }

    private static void buildPanelText(int screen) {
        String titlePrefix, template, dash;
        StringBuffer buffer = new StringBuffer();
        int idx, bestVal, reward;
        switch (screen) {
            case 9:
                loadScores(panelIndex - 1);
                buffer.append(stringTable[27 + (panelIndex - 1)]);
                buffer.append("\n\n");
                for (int i = 0; i < 5; i++) {
                    buffer.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(stringTable[29], String.valueOf(i + 1), 1), labels[i], 2), String.valueOf(scoreData[i]), 3));
                }
                break;
            case 7:
                idx = panelIndex - 1;
                byte progress = options[idx + 4];
                bestVal = records[idx];
                reward = -1;
                // awardThresholds holds three tiers per entry. From progress 3 onward there is no
                // reward, and the reward line is blanked below.
                if (progress < 3) reward = awardThresholds[idx * 3 + progress];
                titlePrefix = stringTable[48];
                template = stringTable[49];
                dash = stringTable[27];
                switch (idx) {
                    case 1:
                        dash = stringTable[28];
                        break;
                    case 2:
                        titlePrefix = stringTable[50];
                        template = stringTable[51];
                        break;
                    case 3:
                        titlePrefix = stringTable[50];
                        template = stringTable[51];
                        dash = stringTable[28];
                        break;
                    case 4:
                        bestVal = awardThresholds[idx * 3 + (progress - 1)];
                        titlePrefix = stringTable[52];
                        template = stringTable[53];
                        break;
                    case 5:
                        titlePrefix = stringTable[54];
                        template = stringTable[55];
                        break;
                }
                String bestLine = replacePlaceholder(replacePlaceholder(titlePrefix, String.valueOf(bestVal), 1), dash, 2);
                if (records[idx] == 0) bestLine = "";
                String header = replacePlaceholder(stringTable[79], bestLine, 1);
                String rewardLine = replacePlaceholder(replacePlaceholder(template, stringTable[45 + progress], 1), String.valueOf(reward), 2);
                if (progress > 2) rewardLine = "";
                buffer.append(replacePlaceholder(header, rewardLine, 2));
                break;
        }
        String content;
        panelHeaderHeight = 0;
        if (screen == 7) {
            String heading = replacePlaceholder(stringTable[80], stringTable[39 + panelIndex - 1], 1);
            inPanel = true;
            awardCategory = panelIndex - 1;
            panelHeaderHeight += fontHeight(3);
            if (textWidth(3, stringTable[39 + panelIndex - 1]) >= 154) {
                panelHeaderHeight += fontHeight(3);
            }
            content = replacePlaceholder(heading, buffer.toString(), 2);
            panelHeaderHeight += getImageHeight(45);
        } else {
            panelHeaderHeight += fontHeight(3);
            if (textWidth(3, stringTable[39 + panelIndex - 1]) >= 154) {
                panelHeaderHeight += fontHeight(3);
            }
            content = buffer.toString();
        }
        layoutTextInBox(3, content, 11, 1, 154, 220 - fontHeight(3), 0, 6, 0, true);
    }

    private static void drawPanel(int screen) {
        switch (screen) {
            case 9:
            case 7:
                backGraphics.setColor(878240);
                backGraphics.fillRect(0, 0, 176, panelHeaderHeight + 3);
                backGraphics.setColor(16777215);
                backGraphics.drawLine(0, panelHeaderHeight + 3, 176, panelHeaderHeight + 3);
                applyPendingMove();
                setClipRect(11, 0, messageBoxWidth, messageBoxHeight);
                drawLines(messageFont, 11, 0, topLine);
                setClipRect(0, 0, 176, 220);
                drawScrollArrows(topLine > 0, topLine < visibleLines - 1);
                if (screen == 7) {
                    drawSideArrows(true, true, 132, panelHeaderHeight - getImageHeight(45));
                } else {
                    drawSideArrows(true, true, 132, panelHeaderHeight - fontHeight(3));
                }
                drawHints(-1, 6);
                break;
            default:
                break;
        }
    }

    private static void resetSlides() {
        listOpenOffset = 0;
        boardOpenOffset = 0;
        counterOffsetX = 0;
        listCloseOffset = 0;
        boardCloseOffset = 0;
        slideOffsetX = 0;
        wordListShown = false;
        newLettersShown = false;
        wordsRevealed = false;
        introOnly = false;
        listScrolling = false;
    }

    private static void startLevelSlide() {
        slideOffsetX = 0x16000;
        if (gameMode == 1) {
            codeTable[446] = 0;
        }
    }

    private static void moveSelection() {
        int last = 2;
        if (menuStack[menuDepth] == 7) {
            last = 5;
        }
        if (panelMove < 0) {
            if (--panelIndex < 1) panelIndex = last;
        } else if (panelMove > 0) {
            if (++panelIndex > last) panelIndex = 1;
        }
        buildPanelText(menuStack[menuDepth]);
    }

    private static void applyPendingMove() {
        if (panelMove == 0) return;
        moveSelection();
        panelMove = 0;
    }

    private static void handlePanelKeys(int keys, int screen) {
        switch (screen) {
            case 7:
            case 9:
                if (containsShort(keys, 43)) {
                    panelIndex = 1;
                    inPanel = false;
                    popMenu();
                } else if (containsShort(keys, 131076)) {
                    panelMove = -1;
                } else if (containsShort(keys, 131078)) {
                    panelMove = 1;
                } else if (containsShort(keys, 131072)) {
                    if (topLine > 0) {
                        navigatePage(4);
                        // panelHeaderHeight follows the scroll by one line so the header offset stays
                        // aligned with the text.
                        panelHeaderHeight += fontHeight(3);
                    }
                } else if (containsShort(keys, 131074) && topLine < visibleLines - 1) {
                    navigatePage(2);
                    panelHeaderHeight -= fontHeight(3);
                }
                break;
            default:
                break;
        }
    }

    private static int getRankThreshold(int mode, int rank) {
        if (mode == 0) {
            switch (rank) {
                case 0:
                    return 9000;
                case 1:
                    return 7000;
                case 2:
                    return 4000;
                case 3:
                    return 1500;
                case 4:
                    return 800;
                default:
                    break;
            }
        }
        if (mode == 1) {
            switch (rank) {
                case 0:
                    return 5000;
                case 1:
                    return 3000;
                case 2:
                    return 1500;
                case 3:
                    return 800;
                case 4:
                    return 300;
                default:
                    break;
            }
        }
        return 800;
    }

    private static int initialValue() {
        return 0;
    }

    private static String getTableString(int index) {
        return stringTable[22 + index];
    }

    private static void allocateWordState() {
        wordsPerLength = new int[5];
        foundPerLength = new int[5];
        candidateWords = new String[1];
        foundFlags = new byte[512];
    }

    private static void setupLetters(int letters) {
        letterCount = letters;
        wordResult = 0;
        letterPool = new int[letterCount];
        setupRound();
    }

    private static void setupRound() {
        roundStartTime = 0;
        if (!resumingGame) {
            do {
                currentLetters = pickRandomText(letterCount, letterCount);
            } while (!addRecentWord(currentLetters));
        }
        for (int i = 0; i < letterCount; i++) {
            letterPool[i] = currentLetters.charAt(i);
        }
        foundCount = 0;
        if (!resumingGame) {
            for (int i = 0; i < 5; i++) {
                foundPerLength[i] = 0;
                wordsPerLength[i] = 0;
            }
        } else {
            for (int i = 0; i < 5; i++) {
                wordsPerLength[i] = 0;
                foundCount += foundPerLength[i];
            }
        }
        if (!resumingGame) {
            for (int i = 0; i < 512; i++) {
                foundFlags[i] = 0;
            }
        }
        buildWordList();
        shuffleLetters(false);
    }

    private static void buildWordList() {
        targetTotal = 0;
        // When resuming (resumingGame), the score earned so far is kept.
        if (!resumingGame) {
            collected = 0;
        }
        candidateWords = null;
        candidateWords = listWords(currentLetters);
        wordCount = candidateWords.length;
        for (int i = 0; i < wordCount; i++) {
            wordsPerLength[candidateWords[i].length() - 3]++;
            // targetTotal is the sum of squared lengths. Example: words of 3, 4 and 7 letters give 9
            // + 16 + 49 = 74.
            targetTotal += candidateWords[i].length() * candidateWords[i].length();
        }
        sortWordsByLength();
    }

    // Reorders the candidate words by length, shortest (3 letters) first.
    private static void sortWordsByLength() {
        int count = wordCount;
        String[] words = new String[count];
        int length = 3;
        for (int i = 0; i < count; i++) {
            words[i] = candidateWords[i];
        }
        int next = 0;
        for (int i = 0; i < count; i++) {
            if (words[i].length() == length) {
                candidateWords[next++] = words[i];
                words[i] = "";
            }
            if (i == count - 1) {
                i = -1;
                length++;
                if (length > letterCount) {
                    return;
                }
            }
        }
    }

    // Shuffles the letter slots; without animation it reshuffles until the
    // letters no longer spell one of the full-length words.
    private static void shuffleLetters(boolean animate) {
        if (animate) {
            playSound(0, 1);
        }
        int length = currentLetters.length();
        int[] original = new int[length];
        int[] pool = new int[length];
        int[] order = new int[length];
        if (animate) {
            stopFlights();
        }
        lettersMoving = animate;
        while (true) {
            boolean isWord = false;
            for (int i = 0; i < length; i++) {
                pool[i] = i;
                original[i] = letterPool[i];
            }
            for (int i = 0; i < length; i++) {
                // Draw without replacement: the picked slot is refilled from the last unused one,
                // and order[i] records where each letter came from so the tiles can be animated
                // there. nextInt() must be non-negative here.
                int pick = nextInt() % (length - i);
                order[i] = pool[pick];
                pool[pick] = pool[length - i - 1];
                letterPool[i] = original[order[i]];
            }
            if (!animate) {
                String shuffled = intArrayToString(letterPool);
                for (int i = wordCount - wordsPerLength[letterCount - 3]; i < wordCount; i++) {
                    if (shuffled.equals(candidateWords[i])) {
                        isWord = true;
                        break;
                    }
                }
            }
            if (!isWord) {
                if (animate) {
                    for (int i = 0; i < length; i++) {
                        if (letterPool[i] != 32) {
                            startFlight(length, length, letterPool[i], order[i], i, 2);
                        }
                    }
                }
                return;
            }
        }
    }

    // Picks a word not yet found and returns its letters scrambled so that
    // they do not spell any candidate word (limited number of tries).
    private static int[] pickScrambledWord() {
        int range = foundCount + wordsPerLength[0] + (wordsPerLength[1] >> 2);
        if (range <= foundCount) {
            range = foundCount + 1;
        }
        if (range > wordCount - 1) {
            range = wordCount;
        }
        int index;
        String word;
        do {
            index = nextInt() % range;
            word = candidateWords[index];
        } while (foundFlags[index] == 1);
        int[] letters = new int[word.length()];
        for (int i = 0; i < word.length(); i++) {
            letters[i] = word.charAt(i);
        }
        int length = word.length();
        int[] pool = new int[length];
        for (int i = 0; i < length; i++) {
            pool[i] = letters[i];
        }
        int tries = length * 6;
        boolean isWord;
        do {
            isWord = false;
            for (int i = 0; i < length; i++) {
                int pick = nextInt() % (length - i);
                letters[i] = pool[pick];
                pool[pick] = pool[length - i - 1];
            }
            String shuffled = intArrayToString(letters);
            for (int i = 0; i < wordCount; i++) {
                if (shuffled.equals(candidateWords[i])) {
                    isWord = true;
                    for (int j = 0; j < word.length(); j++) {
                        letters[j] = word.charAt(j);
                        pool[j] = letters[j];
                    }
                    break;
                }
            }
        } while (--tries >= 0 && isWord);
        return letters;
    }

    // Returns the length of a newly found word, -1 if it was already found, 0 if no match.
    private static int checkWord(int[] letters) {
        int length;
        for (length = 0; length < letters.length && (letters[length] != 32 && letters[length] != 0); length++) {}
        for (int i = 0; i < wordCount; i++) {
            if (length == candidateWords[i].length()) {
                if (foundFlags[i] == 1) {
                    boolean same = true;
                    for (int j = 0; j < length; j++) {
                        if (letters[j] != candidateWords[i].charAt(j)) {
                            same = false;
                            break;
                        }
                    }
                    if (same) {
                        wordResult = -1;
                        return -1;
                    }
                    continue;
                }
                for (int j = 0; j < candidateWords[i].length() && letters[j] == candidateWords[i].charAt(j); j++) {
                    if (j + 1 == length) {
                        foundFlags[i] = 1;
                        foundCount++;
                        foundPerLength[length - 3]++;
                        if (gameMode == 1) {
                            records[2]++;
                        } else if (gameMode == 2) {
                            records[3]++;
                        }
                        // Each word is worth its length squared, the same weight buildWordList
                        // sums into targetTotal.
                        collected += length * length;
                        wordResult = length;
                        return length;
                    }
                }
            }
        }
        wordResult = 0;
        return 0;
    }

    private static void clearLetterPool() {
        letterPool = null;
    }

    private static void drawLetter(String text, int kind, int x, int y) {
        int offset = 0;
        if (kind == 1 && !lettersMoving) {
            offset = sineTable[gameTime & 255] >> 12;
            offset += fontHeight(3) * 7 / 6 >> 3;
        }
        if (text.charAt(0) != ' ') {
            drawTile(kind, x, y - offset);
            drawText(3, text.toUpperCase(), x + (fontHeight(3) * 7 / 6 - textWidth(3, text.toUpperCase()) + 1 >> 1), y - offset - (fontHeight(3) >> 1), 20);
            if (kind == 1 && !lettersMoving) {
                drawImageAligned(247, x + (fontHeight(3) * 7 / 6 >> 1), y + (fontHeight(3) * 7 / 6 >> 1) - (fontHeight(3) * 7 / 6 >> 3), 3, 0);
            }
        } else if (wrongWord && (gameTime & 255) < 128 && y == wordY) {
            drawTile(-1, x, y);
        } else if (y == poolY && !wordListShown) {
            drawTile(2, x, y);
        } else {
            drawTile(3, x, y);
        }
    }

    private static void drawTile(int kind, int x, int y) {
        int top = y - fontHeight(3) * 7 / 6 / 2;
        int firstSprite;
        if (kind != 2 && kind != -1) {
            if (kind == 3) {
                firstSprite = 2 + (gameMode - 1) * 3;
                backGraphics.setColor(2539199);
            } else {
                firstSprite = (gameMode - 1) * 3;
                backGraphics.setColor(gameMode == 1 ? 16755238 : 16739622);
            }
        } else if (kind == -1) {
            firstSprite = 4;
            backGraphics.setColor(8463910);
        } else {
            firstSprite = 1 + (gameMode - 1) * 3;
            backGraphics.setColor(gameMode == 1 ? 2514527 : 8463910);
        }
        firstSprite *= 8;
        backGraphics.fillRect(x + 4, top + 4, fontHeight(3) * 7 / 6 - 8, fontHeight(3) * 7 / 6 - 8);
        for (int j = 0; j < (fontHeight(3) * 7 / 6 / 4) - 2; j++) {
            drawImageAligned(1 + firstSprite, x + (j + 1) * 4, top, 20, 0);
            drawImageAligned(5 + firstSprite, x + (j + 1) * 4, top + fontHeight(3) * 7 / 6, 36, 0);
            drawImageAligned(3 + firstSprite, x + fontHeight(3) * 7 / 6, top + (j + 1) * 4, 24, 0);
            drawImageAligned(7 + firstSprite, x, top + (j + 1) * 4, 20, 0);
        }
        drawImageAligned(1 + firstSprite, x + fontHeight(3) * 7 / 6 - 4, top, 24, 0);
        drawImageAligned(5 + firstSprite, x + fontHeight(3) * 7 / 6 - 4, top + fontHeight(3) * 7 / 6, 40, 0);
        drawImageAligned(3 + firstSprite, x + fontHeight(3) * 7 / 6, top + fontHeight(3) * 7 / 6 - 4, 40, 0);
        drawImageAligned(7 + firstSprite, x, top + fontHeight(3) * 7 / 6 - 4, 36, 0);
        drawImageAligned(0 + firstSprite, x, top, 20, 0);
        drawImageAligned(2 + firstSprite, x + fontHeight(3) * 7 / 6, top, 24, 0);
        drawImageAligned(6 + firstSprite, x, top + fontHeight(3) * 7 / 6, 36, 0);
        drawImageAligned(4 + firstSprite, x + fontHeight(3) * 7 / 6, top + fontHeight(3) * 7 / 6, 40, 0);
    }

    private static void updateListScroll() {
        if (listScrolling) {
            int step = frameDelta;
            if (frameDelta > 150) step = 150;
            if (containsShort(listScrollKey, 131072)) {
                listScroll += step;
            } else if (containsShort(listScrollKey, 131074) && !listAtEnd) {
                listScroll -= step;
            }
        }
        // listScroll never goes above 0.
        if (listScroll > 0) listScroll = 0;
    }


    /**
     * Only one slide advances per frame, in this order: list down (listOpenOffset), list up
     * (listCloseOffset), answer slide-in (counterOffsetX), then slideOffsetX. Offsets are in 1/512
     * pixel, so >> 9 gives pixels. A value under 512 reads as 0, which ends a slide once less than
     * one pixel remains or after it overshoots.
     */
    private static void updateTransitions() {
        updateListScroll();
        if (listOpenOffset != 0) {
            listOpenOffset -= frameDelta * 220;
            boardOpenOffset -= frameDelta * 220;
            if (listOpenOffset >> 9 <= 0) {
                listOpenOffset = 0;
                boardOpenOffset = 0;
            }
            return;
        }
        if (listCloseOffset != 0) {
            listCloseOffset += frameDelta * 220;
            boardCloseOffset += frameDelta * 220;
            // The close slide ends after 220 px. After a reveal (wordsRevealed) the answer slides
            // in, and the round completes only if this was not the level intro alone (introOnly).
            if (listCloseOffset >> 9 >= 220) {
                listCloseOffset = 0;
                boardCloseOffset = 0;
                wordListShown = false;
                if (wordsRevealed) {
                    newLettersShown = true;
                    startSlideIn();
                    if (!introOnly) {
                        advanceStage();
                    }
                }
            }
            return;
        }
        if (counterOffsetX != 0) {
            counterOffsetX -= frameDelta * 176;
            if (counterOffsetX >> 9 <= 0) {
                counterOffsetX = 0;
                leftSoftkey = 84;
                rightSoftkey = 90;
            }
            return;
        }
        if (slideOffsetX != 0) {
            slideOffsetX -= frameDelta * 176;
            if (slideOffsetX >> 9 <= 0) {
                nextLevelShown = false;
                slideOffsetX = 0;
                newLettersShown = false;
                wordsRevealed = false;
                setGameSoftkeys();
                if (gameMode == 1) {
                    codeTable[446] = 0;
                }
                if (roundStartTime > -1) {
                    roundStartTime = gameTime;
                }
            }
        }
    }

    private static void startSlideIn() {
        centerX(letterPool.length);
        counterOffsetX = 90112;
    }

    private static void revealAllWords() {
        if (listOpenOffset == 0 && listCloseOffset == 0) {
            openWordList();
            for (int index = 0; index < foundFlags.length; index++) {
                if (foundFlags[index] == 0) {
                    foundFlags[index] = 2;
                }
            }
            wordsRevealed = true;
        }
    }

    private static void openWordList() {
        if (listOpenOffset == 0 && listCloseOffset == 0) {
            resetKeys();
            stopFlights();
            setSingleSoftkey();
            listScroll = 0;
            listScrollKey = 0;
            wordListShown = true;
            newLettersShown = false;
            wordsRevealed = false;
            // 112640 >> 9 = 220 px, the screen height. boardOpenOffset falls from 0 to -220 alongside
            // it, so the board slides out while the list slides in.
            listOpenOffset = 112640;
            boardOpenOffset = 0;
            introOnly = false;
        }
    }

    private static void showLevelIntro() {
        openWordList();
        // Start at 512 (one pixel) rather than 0, because 0 means idle to updateTransitions.
        // boardCloseOffset runs from -220 back up to 0 over the same slide.
        listCloseOffset = 512;
        boardCloseOffset = -112640;
        listOpenOffset = 0;
        nextLevelShown = true;
        wordsRevealed = true;
        introOnly = true;
        if (!resumingGame) {
            nextLevelPending = false;
        }
        leftSoftkey = -1;
        codeTable[446] = 2;
    }

    private static boolean handleWordListKeys(int key) {
        if (!wordListShown) {
            return true;
        }
        if (!containsShort(key, 131072) && !containsShort(key, 131074)) {
            if (containsShort(key, 196616) || containsShort(key, 98)) {
                if (listOpenOffset == 0) {
                    listCloseOffset = 512;
                    boardCloseOffset = -112640;
                }
                if (nextLevelPending) {
                    level++;
                    collected = 0;
                    targetTotal = 0;
                    codeTable[446] = 2;
                    nextLevelShown = true;
                    leftSoftkey = -1;
                    rightSoftkey = -1;
                    tutorialActive = false;
                } else {
                    setGameSoftkeys();
                }
            }
        } else {
            listScrolling = true;
            listScrollKey = key;
            updateListScroll();
        }
        return false;
    }

    private static void drawWordList() {
        if (introOnly) {
            return;
        }
        int charWidth = fontHeight(3) * 7 / 6 - 1;
        int lineStep = fontHeight(3) * 7 / 6 + 1;
        int x = fontHeight(3) * 7 / 6 >> 2;
        int gap = fontHeight(3) * 7 / 6 >> 2;
        int top = fontHeight(3) * 7 / 6 + ((listOpenOffset >> 9) + (listCloseOffset >> 9));
        int lastLength = 3;
        // listScroll scrolls the list in 1/64 of a line.
        int y = top + (lineStep * listScroll >> 6);
        for (int word = 0; word < wordCount; word++) {
            int length = candidateWords[word].length();
            // Words of a new length, or words that do not fit, start a new line
            if (lastLength != length || 176 - x - (length * charWidth + gap) < 0) {
                x = fontHeight(3) * 7 / 6 >> 2;
                y += lineStep;
                if (lastLength != length) {
                    y += lineStep >> 1;
                }
            }
            if (y >= (listOpenOffset >> 9) + (listCloseOffset >> 9) - lineStep) {
                if (y > 220 - fontHeight(3) + lineStep) {
                    break;
                }
                for (int index = 0; index < length; index++) {
                    int charX = x + index * charWidth;
                    if (foundFlags[word] == 1) {
                        drawLetter(candidateWords[word].charAt(index) + "", 0, charX, y);
                    } else if (foundFlags[word] == 2) {
                        drawLetter(candidateWords[word].charAt(index) + "", 3, charX, y);
                    } else {
                        drawLetter(" ", 2, charX, y);
                    }
                }
            }
            x = x + length * charWidth + gap;
            lastLength = length;
        }
        // listAtEnd is set when the whole list ends above the bottom, so there is nothing left to
        // scroll.
        if (y < 220 - fontHeight(3) - lineStep) {
            listAtEnd = true;
            return;
        }
        listAtEnd = false;
    }

    private static void initSlots() {
        poolY = 0;
        wordY = 0;
        flightMode = 0;
        pointsGained = 0;
        lettersMoving = false;
        wrongWord = false;
        flightTargets = new int[14];
        flightPositions = new int[14];
        flightStarts = new int[14];
        flightLetters = new int[14];
        // stopFlights writes into the flight arrays, so they must be allocated first.
        stopFlights();
        scoreTokens = new int[16];
        lastWordTime = 0;
        countUpStart = 0;
        tokenCount = 0;
        clearScoreTokens();
    }

    private static void stopFlights() {
        for (int index = 0; index < 14; index++) {
            flightTargets[index] = 0;
            flightStarts[index] = 0;
            flightPositions[index] = 0;
            flightLetters[index] = -1;
        }
    }

    private static void clearScoreTokens() {
        for (int index = 0; index < scoreTokens.length; index++) {
            scoreTokens[index] = -1;
        }
    }

    private static void drawSlotChars(String text, int x, int y) {
        for (int index = 0; index < text.length(); index++) {
            if (flightLetters[index * 2 + 1] == -1) {
                drawLetter(text.substring(index, index + 1), 0, x + fontHeight(3) * 7 / 6 * index, y);
            }
        }
    }

    private static void drawCenteredText(String text, int y, int color) {
        for (int index = 0; index < text.length(); index++) {
            int x = centerX(text.length()) + fontHeight(3) * 7 / 6 * index;
            String ch = text.substring(index, index + 1);
            int tint = 0;
            if (index == poolCursor) {
                tint = color;
            }
            drawLetter(ch, tint, x, y);
        }
        // Past this point, blank the destination cells of letters still in flight, but only when
        // drawing the row that the current mode (flightMode) targets.
        if ((flightMode != 0 || y != wordY) && (1 != flightMode || y != poolY) && (2 != flightMode || y != poolY)) {
            return;
        }

        for (int index = 0; index < letterCount; index++) {
            if (flightLetters[index * 2 + 1] != -1) {
                int x2 = centerX(text.length()) + fontHeight(3) * 7 / 6 * flightLetters[index * 2 + 1];
                drawLetter(" ", color, x2, y);
            }
        }
    }

    private static int centerX(int length) {
        return 88 - (length * (fontHeight(3) * 7 / 6) >> 1);
    }

    private static void drawFlights() {
        for (int index = 0; index < flightPositions.length; index += 2) {
            if (flightPositions[index] != 0 || flightPositions[index + 1] != 0) {
                drawLetter(((char) flightLetters[index]) + "", 0, flightPositions[index] >> 16, flightPositions[index + 1] >> 16);
            }
        }

        for (int index = 0; index < scoreTokens.length; index += 2) {
            if (scoreTokens[index] != -1 || scoreTokens[index + 1] != -1) {
                if (index == 14) {
                    // Multiplier sprites start at 249 for multiplier 2, and the token follows the
                    // board's vertical slide.
                    drawImageAligned(multiplier - 2 + 249, scoreTokens[index] >> 16, (scoreTokens[index + 1] >> 16) + ((boardOpenOffset >> 9)
                            + (boardCloseOffset >> 9)), 20, 0);
                } else {
                    drawNumber(10, scoreTokens[index] >> 16, scoreTokens[index + 1] >> 16);
                }
            }
        }

        if (bonusCountdown > 0) {
            drawNumber(bonusCountdown, 88, 1);
        }
    }

    private static void startFlight(int x, int y, int value, int slot, int col, int mode) {
        int index = slot * 2;
        flightLetters[index] = value;
        flightLetters[index + 1] = col;
        flightTargets[index] = centerX(y);
        flightStarts[index] = centerX(x);
        flightStarts[index] += fontHeight(3) * 7 / 6 * slot;
        flightTargets[index] += fontHeight(3) * 7 / 6 * col;
        flightMode = mode;
        switch (mode) {
            case 0:
                flightStarts[index + 1] = poolY;
                flightTargets[index + 1] = wordY;
                break;
            case 1:
                flightStarts[index + 1] = wordY;
                flightTargets[index + 1] = poolY;
                break;
            case 2:
                flightStarts[index + 1] = poolY;
                flightTargets[index + 1] = poolY;
        }
        cursorFrame = 1;
        // flightPositions holds the moving position as 16.16 fixed point. A pair that is exactly 0
        // counts as idle everywhere.
        flightPositions[index] = flightStarts[index] << 16;
        flightPositions[index + 1] = flightStarts[index + 1] << 16;
    }

    private static void drawIntChars(int[] values, int y) {
        drawCenteredText(intArrayToString(values), y, 1);
    }

    private static void drawIntCharsAt(int[] values, int x, int y) {
        drawSlotChars(intArrayToString(values), x, y);
    }

    private static String intArrayToString(int[] values) {
        return intPrefixToString(values, values.length);
    }

    private static String intPrefixToString(int[] values, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < count; index++) {
            buffer.append((char) values[index]);
        }
        return buffer.toString();
    }

    private static void updateWordScore() {
        if (lastWordTime == 0) {
            return;
        }
        int startRow = tokenCount;
        if (gameMode == 1) {
            startRow = letterCount;
        }
        int basePos = tokenCount;
        boolean done = true;
        // scoreTokens holds 8 pairs of 16.16 coordinates, and -1 marks an empty pair. Pair 7
        // (indices 14 and 15) is the multiplier image, and the others are per-letter tokens.
        for (int index = 0; index < scoreTokens.length >> 1; index++) {
            if (scoreTokens[index * 2 + 1] != -1) {
                done = false;
                if (gameTime - lastWordTime < 800 + index * 200) {
                    scoreTokens[index * 2] = centerX(startRow) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index << 16;
                    scoreTokens[index * 2 + 1] = wordY - 8 - (fontHeight(3) * 7 / 6 >> 1) << 16;
                    if (index == 7) {
                        multiplier = basePos - 2;
                        scoreTokens[14] = centerX(startRow) + fontHeight(3) * 7 / 6 * (1 + multiplier) << 16;
                        scoreTokens[15] = wordY + (fontHeight(3) * 7 / 6 >> 1) << 16;
                    }
                } else if (gameTime - lastWordTime < 1300 + index * 200) {
                    returnTypedLetter(index);
                    if (index == 7 && gameMode == 1) {
                        scoreTokens[index * 2] = (centerX(startRow) + fontHeight(3) * 7 / 6 * (1 + multiplier) << 16) + ((88 - (centerX(startRow)
                                + fontHeight(3) * 7 / 6 * (1 + multiplier))) * (500 + (gameTime - lastWordTime - index * 200 - 1300)) / 500 << 16);
                        scoreTokens[index * 2 + 1] = (wordY + (fontHeight(3) * 7 / 6 >> 1) << 16) + ((1 - (wordY
                                + (fontHeight(3) * 7 / 6 >> 1))) * (500 + (gameTime - lastWordTime - index * 200 - 1300)) / 500 << 16);
                    } else {
                        scoreTokens[index * 2] = (centerX(startRow) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index << 16)
                                + ((88 - (centerX(startRow) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index)) * (500
                                        + (gameTime - lastWordTime - index * 200 - 1300)) / 500 << 16);
                        scoreTokens[index * 2 + 1] = (wordY - 8 - (fontHeight(3) * 7 / 6 >> 1) << 16)
                                + ((1 - (wordY - 8 - (fontHeight(3) * 7 / 6 >> 1))) * (500 + (gameTime - lastWordTime - index * 200 - 1300)) / 500
                                        << 16);
                    }
                } else {
                    scoreTokens[index * 2] = -1;
                    scoreTokens[index * 2 + 1] = -1;
                    if (index == 7) {
                        for (int row = 0; row < letterCount; row++) {
                            for (int col = 0; col < 10; col++) {
                                // Burst letterCount*10 particles from (88, 1) in 16.16. Velocities
                                // are (-2..2)*2048 per axis and lifetimes 300..699.
                                spawnParticle(88 << 16, 65536, (nextInt() % 5 - 2) * 2048, (nextInt() % 5 - 2) * 2048, 268,
                                        300 + nextInt() % 400);
                            }
                        }

                        bonusCountdown *= multiplier;
                    } else {
                        bonusCountdown += 10;
                    }
                }
            }
        }

        if (done) {
            if (countUpStart == 0) {
                countUpStart = gameTime;
            }
            // Count the bonus over into the score between 800 and 1300 ms
            if (gameTime - countUpStart > 800 && gameTime - countUpStart < 1300) {
                // Take back what the previous frame added before adding the new share, so the
                // score never counts the bonus twice. This relies on bonusCountdown equalling
                // pointsGained on the first frame of the window.
                score -= pointsGained - bonusCountdown;
                bonusCountdown = pointsGained - pointsGained * (gameTime - countUpStart - 800) / 500;
                score += pointsGained * (gameTime - countUpStart - 800) / 500;
                return;
            }
            if (gameTime - countUpStart > 1300) {
                lastWordTime = 0;
                countUpStart = 0;
                bonusCountdown = -1;
                score = scoreBeforeWord + pointsGained;
                switch (gameMode) {
                    case 1:
                        finishWord();
                        break;
                    case 2:
                        finishScrambledWord();
                }

                saveGame();
            }
        }
    }

    private static void updateFlights() {
        boolean done = false;
        updateWordScore();
        for (int index = 0; index < 14; index += 2) {
            if (flightPositions[index] != 0 || flightPositions[index + 1] != 0) {
                done = true;
                flightPositions[index] -= (flightStarts[index] - flightTargets[index]) * (frameDelta << 8);
                flightPositions[index + 1] -= (flightStarts[index + 1] - flightTargets[index + 1]) * (frameDelta << 8);
                if ((flightStarts[index] - flightTargets[index] < 0 ? -1 : 1) * (flightPositions[index] >> 16) <= (flightStarts[index] - flightTargets[index] < 0 ? -1 : 1)
                        * flightTargets[index] && (flightStarts[index + 1] - flightTargets[index + 1] < 0 ? -1 : 1) * (flightPositions[index + 1] >> 16) <= (flightStarts[index + 1]
                                - flightTargets[index + 1] < 0 ? -1 : 1) * flightTargets[index + 1]) {
                    // In game mode 2, one arrival clears every flight at once and ends the loop.
                    if (gameMode == 2) {
                        stopFlights();
                        break;
                    }
                    flightPositions[index] = 0;
                    flightPositions[index + 1] = 0;
                    flightLetters[index] = 32;
                    cursorFrame = 0;
                    flightLetters[index + 1] = -1;
                }
            }
        }

        if (!done) {
            lettersMoving = false;
        }
    }

    private static void startScoreTokens(int count, int x) {
        bonusCountdown = 0;
        tokenCount = count;
        for (int index = 0; index < count; index++) {
            scoreTokens[index * 2] = centerX(x) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index << 16;
            scoreTokens[index * 2 + 1] = wordY - 8 - (fontHeight(3) * 7 / 6 >> 1) << 16;
        }
    }

    private static void setMultiplierToken(int index, int x) {
        if (index < 4) {
            scoreTokens[14] = -1;
            scoreTokens[15] = -1;
            multiplier = 1;
        } else {
            multiplier = index - 2;
            scoreTokens[14] = centerX(x) + fontHeight(3) * 7 / 6 * (1 + multiplier) << 16;
            scoreTokens[15] = wordY + (fontHeight(3) * 7 / 6 >> 1) << 16;
        }
    }

    private static void drawNumber(int value, int x, int y) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        String text = buffer.toString();
        int px = x - (7 * text.length() >> 1);
        for (int index = 0; index < text.length(); index++) {
            drawImageAligned(253 + (text.charAt(index) - 48), px, y, 20, 0);
            px += getImageWidth(253 + (text.charAt(index) - 48));
        }
    }

    private static void returnTypedLetter(int index) {
        // lettersMoving stays set while any token is in flight. updateFlights clears it once no flight
        // remains.
        lettersMoving = true;
        if (gameMode != 1) {
            return;
        }
        if (index >= letterCount) {
            return;
        }
        if (typedLetters[index] == 32) {
            return;
        }
        for (int slot = 0; slot < letterCount; slot++) {
            if (letterPool[slot] == 32) {
                letterPool[slot] = typedLetters[index];
                startFlight(maxTyped, letterPool.length, typedLetters[index], index, slot, 1);
                typedLetters[index] = 32;
                typedCount--;
                break;
            }
        }
    }

    private static void initWords() {
        bannerActive = false;
        listAtEnd = false;
        bannerLine2Y = 0;
        bannerLine1Y = 0;
        typedLetters = new int[letterCount];
        resetWords();
        setMultiplierToken(0, 0);
    }

    private static void resetWords() {
        maxTyped = letterCount;
        for (int index = 0; index < letterCount; index++) {
            typedLetters[index] = 32;
        }

        poolCursor = 0;
        typedCount = 0;
        scoreAnimating = false;
        fullWordFound = false;
        if (!resumingGame) {
            levelCleared = false;
        }
    }

    private static void updateMode1() {
        // wordY is the midpoint between the board top + 10 and the bar top. poolY
        // is the bar top plus half the bar, + 1. With a 12 px font the bar is 14 + 7 = 21 px, its
        // top is 220 - 12 - 21 = 187, and poolY = 187 + 10 + 1 = 198.
        wordY = wordAreaTop() + 10 + (220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1))
                - (wordAreaTop() + 10) >> 1) + 1;
        poolY = 220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1)) + (fontHeight(3) * 7 / 6
                + (fontHeight(3) * 7 / 6 >> 1) >> 1) + 1;
        updateFlights();
        updatePopup();
        updateBanner();
        if (bannerActive && !popupActive) {
            showLevelCleared();
            bannerActive = false;
        }
    }

    private static void paintMode1() {
        if (wordListShown) {
            drawWordList();
            if (listOpenOffset == 0 && listCloseOffset == 0) {
                return;
            }
        }

        drawHud();
        drawStripedBar(220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1)) + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), 0, 87960,
                59368, 102584, 96683);
        drawCounters();
        drawProgressBar(26214, 16777215, 16755200, 43519);
        if (!nextLevelShown) {
            drawIntChars(letterPool, poolY + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)));
            if (!levelCleared) {
                drawCenteredText(intArrayToString(typedLetters), wordY + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9) >> 1), 0);
            }
        }

        if (newLettersShown) {
            for (int index = 0; index < letterPool.length; index++) {
                int x = (counterOffsetX >> 9) + centerX(letterPool.length) + fontHeight(3) * 7 / 6 * index;
                drawLetter(((char) letterPool[index]) + "", 0, x, poolY);
            }

            if (slideOffsetX != 0) {
                for (int index = 0; index < typedLetters.length; index++) {
                    int x2 = (slideOffsetX >> 9) + centerX(typedLetters.length) + fontHeight(3) * 7 / 6 * index;
                    drawLetter(((char) typedLetters[index]) + "", 0, x2, wordY);
                }
            }
        }

        drawFlights();
        drawMessageBox();
        drawBanner();
    }

    private static void handleMode1Keys(int keys) {
        if (containsShort(keys, 131076)) {
            previousPoolLetter();
        }

        if (containsShort(keys, 131078)) {
            nextPoolLetter();
        }

        if (containsShort(keys, 131072)) {
            typeSelectedLetter();
        }

        if (containsShort(keys, 131074)) {
            stopFlights();
            removeLastLetter();
        }

        if (containsShort(keys, 44)) {
            shuffleLetters(true);
            if (letterPool[poolCursor] == 32) {
                nextPoolLetter();
            }
            return;
        }

        if (containsShort(keys, 131083)) {
            if (typedCount == 0) {
                return;
            }
            stopFlights();
            submitTypedWord();
        }

        if (containsShort(keys, 98)) {
            openWordList();
            return;
        }

        if (!bannerActive && containsShort(keys, 131083) && wordResult > 0 && scoreAnimating) {
            scoreAnimating = false;
        }
    }

    private static void checkWordDone() {
        // The round ends when the stage is cleared, when all letterCount slots fill without
        // goalReached, or when foundCount reaches wordCount, the number of words in the list.
        if (checkGoalReached() || (!goalReached && wordResult == letterCount) || wordCount == foundCount) {
            spawnParticles();
            if (!askConfirm()) {
                bannerActive = true;
            }
        }
    }

    private static void spawnParticles() {
        for (int index = 0; index < letterCount; index++) {
            for (int count = 0; count < targetTotal; count++) {
                // letterCount*targetTotal particles start at x 88..98, y 110, in 16.16.
                spawnParticle(20 + 68 + nextInt() % 11 << 16, 110 << 16, (nextInt() % 5 - 2) * 2048, (nextInt() % 5 - 2)
                        * 2048, 268, 300 + nextInt() % 400);
            }
        }
    }

    private static void clearTypedLetters() {
        typedLetters = null;
    }

    private static void showLevelCleared() {
        resetKeys();
        levelCleared = true;
        bannerLine2Y = 225280;
        bannerLine1Y = 0;
        stopAllSounds();
        playSound(2, 1);
        setSingleSoftkey();
        nextLevelPending = true;
        fadeDirection = -1;
        saveGame();
    }


    // Positions are fixed point with 10 fractional bits
    private static void updateBanner() {
        if (!levelCleared) {
            return;
        }
        bannerLine2Y -= frameDelta << 8;
        if (bannerLine2Y >> 10 <= 110 + fontHeight(3) * 7 / 6) {
            bannerLine2Y = 110 + fontHeight(3) * 7 / 6 << 10;
        }
        bannerLine1Y += frameDelta << 8;
        if (bannerLine1Y >> 10 >= 110 - fontHeight(3) * 7 / 6) {
            bannerLine1Y = 110 - fontHeight(3) * 7 / 6 << 10;
        }
    }

    // Draws the two banner lines letter by letter along a sine wave
    private static void drawBanner() {
        if (levelCleared && !awardShown) {
            String line1 = stringTable[94];
            for (int index = 0; index < line1.length(); index++) {
                drawLetter(line1.substring(index, index + 1), 2, centerX(line1.length()) + fontHeight(3) * 7 / 6 * index,
                        (fontHeight(3) * 7 / 6 * sineTable[gameTime + 30 * index & 0x1ff] >> 16) + (bannerLine1Y >> 10));
            }
            String line2 = stringTable[95];
            for (int index = 0; index < line2.length(); index++) {
                drawLetter(line2.substring(index, index + 1), 2, centerX(line2.length()) + fontHeight(3) * 7 / 6 * index,
                        (fontHeight(3) * 7 / 6 * sineTable[gameTime + 30 * index & 0x1ff] >> 16) + (bannerLine2Y >> 10));
            }
        }
    }

    private static void drawStripedBar(int y, int height, int fillColor, int edgeColor, int innerColor, int innermostColor) {
        if (height == 0) {
            height = fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1);
        }
        backGraphics.setColor(fillColor);
        backGraphics.fillRect(0, y, 176, height);
        backGraphics.setColor(edgeColor);
        fillHLine(0, y, 176);
        fillHLine(0, y - 1 + height, 176);
        backGraphics.setColor(innerColor);
        fillHLine(0, y + 2, 176);
        fillHLine(0, y - 3 + height, 176);
        backGraphics.setColor(innermostColor);
        fillHLine(0, y + 4, 176);
        fillHLine(0, y - 5 + height, 176);
    }

    private static void typeSelectedLetter() {
        if (typedCount > maxTyped - 1) {
            return;
        }
        playSound(5, 1);
        startFlight(letterPool.length, maxTyped, letterPool[poolCursor], poolCursor, typedCount, 0);
        typedLetters[typedCount] = letterPool[poolCursor];
        letterPool[poolCursor] = 32;
        typedCount++;
        setMultiplierToken(typedCount, letterCount);
        nextPoolLetter();
    }

    // Moves the cursor to the next pool slot that still holds a letter
    private static void nextPoolLetter() {
        if (typedCount > maxTyped - 1) {
            return;
        }
        do {
            if (++poolCursor > letterCount - 1) {
                poolCursor = 0;
            }
        } while (letterPool[poolCursor] == 32);
    }

    private static void previousPoolLetter() {
        if (typedCount > maxTyped - 1) {
            return;
        }
        do {
            if (--poolCursor < 0) {
                poolCursor = letterCount - 1;
            }
        } while (letterPool[poolCursor] == 32);
    }

    private static void submitTypedWord() {
        // Read the word now, without its empty slots, because returnTypedLetters below resets every
        // typed slot to 32 and the message still needs the word.
        String typedWord = intArrayToString(typedLetters).trim();
        checkWord(typedLetters);
        // A word using all letters in game type 1 ends the round. A markerBlinkEnd of -1 stays -1;
        // any other value moves to 800 ms from now. The scoring below still runs.
        if (wordResult == letterCount && gameMode == 1) {
            if (markerBlinkEnd != -1) {
                markerBlinkEnd = gameTime + 800;
            }
            fullWordFound = true;
            checkWordDone();
        }
        if (wordResult > 0) {
            scoreBeforeWord = score;
            pointsGained = 10 * wordResult;
            if (multiplier > 1) {
                pointsGained *= multiplier;
            }
            scoreAnimating = true;
            playSound(1, 1);
            lastWordTime = gameTime;
            startScoreTokens(typedCount, letterCount);
            return;
        }
        if (wordResult == -1) {
            playSound(1, 1);
        } else {
            wrongWord = true;
            playSound(4, 1);
        }
        returnTypedLetters();
        String message;
        if (wordResult == 0) {
            message = stringTable[91];
        } else {
            if (wordResult != -1) {
                return;
            }
            message = stringTable[92];
        }
        showMessage(replacePlaceholder(message.toLowerCase(), typedWord.toUpperCase(), 1), true);
    }

    // Puts every typed letter back into the first free pool slots
    private static void returnTypedLetters() {
        if (wordResult > 0) {
            return;
        }
        lettersMoving = true;
        int firstFree = 0;
        for (int typedIndex = 0; typedIndex < letterCount; typedIndex++) {
            if (typedLetters[typedIndex] != 32) {
                for (int poolIndex = firstFree; poolIndex < letterCount; poolIndex++) {
                    if (letterPool[poolIndex] == 32) {
                        letterPool[poolIndex] = typedLetters[typedIndex];
                        startFlight(maxTyped, letterPool.length, typedLetters[typedIndex], typedIndex, poolIndex, 1);
                        break;
                    }
                }
                firstFree++;
            }
            typedLetters[typedIndex] = 32;
        }
        typedCount = 0;
        setMultiplierToken(typedCount, typedCount);
    }

    private static void removeLastLetter() {
        if (typedCount < 1) {
            return;
        }
        playSound(6, 1);
        lettersMoving = true;
        // The letter returns to the highest-numbered empty pool slot. If no slot is empty nothing
        // moves, but the sound still plays and lettersMoving is still set.
        int poolIndex = letterPool.length - 1;
        while (poolIndex > -1) {
            if (letterPool[poolIndex] != 32) {
                poolIndex--;
                continue;
            }
            startFlight(maxTyped, letterPool.length, typedLetters[typedCount - 1], typedCount - 1, poolIndex, 1);
            letterPool[poolIndex] = typedLetters[typedCount - 1];
            typedLetters[typedCount - 1] = 32;
            typedCount--;
            setMultiplierToken(typedCount, letterCount);
            break;
        }
        if (letterPool[poolCursor] == 32) {
            nextPoolLetter();
        }
    }

    private static void finishWord() {
        typedCount = 0;
        if (wordResult == 7) {
            checkAward(4, gameTime - roundStartTime);
        } else {
            checkAward(2, records[2]);
        }
        if (!awardShown) {
            // Outside the tutorial a new round starts at once. If the full word was found,
            // stringTable[87] is shown instead.
            if (!fullWordFound) {
                resetWords();
                return;
            }
            showMessage(stringTable[87], true);
        }
    }

    private static void initScrambleMode() {
        advancePending = false;
        wordY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        poolY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        cursorFrame = 0;
        holdRound = false;
        wordFinished = false;
        swapCursor = 0;
        if (resumingGame) {
            scrambledWord = new int[lastEntry.length()];
            for (int index = 0; index < lastEntry.length(); index++) {
                scrambledWord[index] = lastEntry.charAt(index);
            }
        } else {
            scrambledWord = pickScrambledWord();
            lastEntry = intArrayToString(scrambledWord);
        }
        wordLength = scrambledWord.length;
        displayedWord = intArrayToString(scrambledWord);
        setMultiplierToken(0, 0);
        slideStartTime = 0;
        oldWordTime = 0;
    }

    private static void newScrambledWord() {
        initSlots();
        scrambledWord = null;
        scrambledWord = pickScrambledWord();
        wordLength = scrambledWord.length;
        displayedWord = intArrayToString(scrambledWord);
        swapCursor = 0;
    }

    private static void updateScrambleMode() {
        wordY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        poolY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        if (gameTime - slideStartTime > 500) {
            slideStartTime = 0;
        }
        if (gameTime - oldWordTime > 500) {
            oldWordTime = 0;
            holdRound = false;
        }
        updatePopup();
        updateFlights();
        updateBanner();
        if (advancePending && !popupActive) {
            advanceWord();
            advancePending = false;
        }
    }

    private static void advanceWord() {
        // First time at the goal: ask (string 85). After Yes, or when every word is found after a
        // No, the level is cleared.
        if (!askConfirm()) {
            showLevelCleared();
        }
    }

    private static void paintMode2() {
        if (wordListShown) {
            drawWordList();
            if (listOpenOffset != 0 || listCloseOffset != 0) {
                if (!levelCleared) {
                    drawScrambledWord((boardOpenOffset >> 9) + (boardCloseOffset >> 9));
                }
                drawCounters();
            }
            return;
        }
        drawHud();
        drawProgressBar(4849664, 16777215, 16754073, 14885926);
        if (!levelCleared) {
            drawScrambledWord(0);
        }
        drawCounters();
        if (!nextLevelShown && !levelCleared && !resultsShown) {
            drawFlights();
        }
        drawMessageBox();
        drawBanner();
    }

    private static int wordAreaTop() {
        int top = 1 + fontHeight(3) + 2 + 10 + 3 + 6 + fontHeight(3) + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9));
        if (letterCount > 5) {
            return top + 2 + 6 + fontHeight(3);
        }
        return top;
    }

    // Draws the found/total counter for each word length with its progress pips
    private static void drawCounters() {
        int barHeight = 19 + fontHeight(3);
        int firstRowY = 1 + fontHeight(3) + 3 + 5;
        int rowY = firstRowY;
        if (letterCount > 5) {
            barHeight += 8 + fontHeight(3);
        }
        if (gameMode == 1) {
            drawStripedBar(1 + fontHeight(3) + 2 + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), barHeight, 87960, 59368, 102584, 96683);
        } else if (gameMode == 2) {
            drawStripedBar(1 + fontHeight(3) + 2 + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), barHeight, 4849664, 12787713, 10819585, 8457728);
        }
        if (nextLevelShown && (listOpenOffset != 0 || listCloseOffset != 0)) {
            return;
        }
        for (int counter = 0; counter < 5; counter++) {
            if (counter > letterCount - 3) {
                return;
            }
            String label = replacePlaceholder(replacePlaceholder(stringTable[99], String.valueOf(foundPerLength[counter]), 1),
                    String.valueOf(wordsPerLength[counter]), 2);
            if (counter > 2) {
                rowY = firstRowY + 6 + 2 + fontHeight(3);
            }
            int centerX = counterX(counter) + (counterOffsetX >> 9);
            drawText(3, label, centerX, rowY + 6 + 1 + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), 17);
            int halfWidth = (3 + counter) * 6 >> 1;
            for (int pip = 0; pip < 3 + counter; pip++) {
                if (wordsPerLength[counter] != 0 && foundPerLength[counter] != wordsPerLength[counter]) {
                    if ((3 + counter) * foundPerLength[counter] / wordsPerLength[counter] > pip) {
                        drawImageAligned(246, centerX - halfWidth + pip * 6, rowY + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), 20, 0);
                    } else {
                        drawImageAligned(245, centerX - halfWidth + pip * 6, rowY + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), 20, 0);
                    }
                } else {
                    drawImageAligned(246, centerX - halfWidth + pip * 6, rowY + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), 20, 0);
                }
            }
        }
    }

    private static int counterX(int counter) {
        if (counter == 0) {
            return 29;
        }
        if (counter == 1) {
            return 88;
        }
        if (counter == 2) {
            return 147;
        }
        if (counter == 3) {
            if (letterCount == 6) {
                return 88;
            }
            return 58;
        }
        if (counter == 4) {
            return 118;
        }
        return 0;
    }

    private static void checkRoundComplete() {
        if (checkGoalReached() || wordCount == foundCount) {
            advancePending = true;
            checkWordDone();
            slideStartTime = 0;
        }
    }

    private static void handleScrambleKeys(int keys) {
        if (slideStartTime != 0) {
            return;
        }
        wordFinished = false;
        if (containsShort(keys, 44)) {
            lastEntry = intArrayToString(scrambledWord);
            loadNextScrambledWord();
            return;
        }
        if (containsShort(keys, 131072)) {
            int swapped = scrambledWord[swapCursor];
            stopFlights();
            startFlight(scrambledWord.length, scrambledWord.length, scrambledWord[swapCursor], swapCursor, swapCursor + 1, 2);
            startFlight(scrambledWord.length, scrambledWord.length, scrambledWord[swapCursor + 1], swapCursor + 1, swapCursor, 2);
            scrambledWord[swapCursor] = scrambledWord[swapCursor + 1];
            scrambledWord[swapCursor + 1] = swapped;
            playSound(7, 1);
        }
        if (containsShort(keys, 131083)) {
            displayedWord = intArrayToString(scrambledWord);
            int result = checkWord(scrambledWord);
            if (result != 0) {
                if (result == -1) {
                    if (!popupActive) {
                        showMessage(replacePlaceholder(stringTable[92], displayedWord.toUpperCase(), 1), true);
                    }
                } else {
                    scoreBeforeWord = score;
                    pointsGained = 10 * result;
                    playSound(1, 1);
                    lastWordTime = gameTime;
                    startScoreTokens(wordLength, wordLength);
                }
            } else {
                playSound(4, 1);
                if (!popupActive) {
                    showMessage(replacePlaceholder(stringTable[91], displayedWord.toUpperCase(), 1), true);
                }
            }
        }
        if (containsShort(keys, 131076)) {
            swapCursor--;
            clampSwapCursor();
        }
        if (containsShort(keys, 131078)) {
            swapCursor++;
            clampSwapCursor();
        }
    }

    private static void clampSwapCursor() {
        if (swapCursor < 0) {
            swapCursor = 0;
            return;
        }
        if (swapCursor > scrambledWord.length - 2) {
            swapCursor = scrambledWord.length - 2;
        }
    }

    private static void releaseScrambledWord() {
        scrambledWord = null;
    }

    // The new word slides in from the right while the old one slides out over 500 ms
    private static void drawScrambledWord(int yOffset) {
        if (!resultsShown && (!nextLevelShown || slideOffsetX != 0)) {
            int wordX = 88 - (wordLength * (fontHeight(3) * 7 / 6) >> 1);
            if (slideStartTime != 0) {
                wordX = 88 - (wordLength * (fontHeight(3) * 7 / 6) >> 1) + 176 - 176 * (gameTime - slideStartTime) / 500;
            }
            drawIntCharsAt(scrambledWord, (slideOffsetX >> 9) + wordX, wordY + yOffset);
            if (oldWordTime != 0) {
                int oldWordX = 88 - (displayedWord.length() * (fontHeight(3) * 7 / 6) >> 1) + 176 - 176 * (gameTime - slideStartTime) / 500;
                drawSlotChars(displayedWord, oldWordX - 176, wordY + yOffset);
            }
            if (slideStartTime == 0 && bonusCountdown == -1) {
                int cursorX = (slideOffsetX >> 9) + 88 - (wordLength * (fontHeight(3) * 7 / 6) >> 1) + (swapCursor + 1) * (fontHeight(3) * 7 / 6);
                drawImageAligned(263 + cursorFrame, cursorX, wordY + yOffset, 3, 0);
            }
        }
    }

    private static void finishScrambledWord() {
        // This blocks a second call until handleScrambleKeys clears the flag on its next pass.
        if (wordFinished) {
            return;
        }
        wordFinished = true;
        loadNextScrambledWord();
        if (wordResult == 7) {
            checkAward(4, gameTime - roundStartTime);
        } else {
            checkAward(3, records[3]);
        }
        if (!awardShown) {
            checkRoundComplete();
        }
    }

    private static void loadNextScrambledWord() {
        if (wordCount == foundCount) {
            return;
        }
        displayedWord = intArrayToString(scrambledWord);
        scrambledWord = null;
        scrambledWord = pickScrambledWord();
        lastEntry = intArrayToString(scrambledWord);
        wordLength = scrambledWord.length;
        clampSwapCursor();
        slideStartTime = gameTime;
        oldWordTime = gameTime;
    }

    // Width in the high 16 bits, height in the low 16 bits
    private static int letterCellSize() {
        if (awardShown) {
            return 1441816;
        }
        return fontHeight(3) * 7 / 6 << 16 | fontHeight(3) * 7 / 6;
    }

    private static void drawAwardIcon(int x, int y) {
        if (awardShown) {
            int iconRow;
            if (awardCategory < 2) {
                iconRow = 0;
            } else if (awardCategory < 4) {
                iconRow = 1;
            } else {
                iconRow = awardCategory - 2;
            }
            drawImageAligned(42 + iconRow * 3 + awardTier - 1, x, y, 20, 0);
        }
        if (inPanel) {
            if (options[panelIndex - 1 + 4] > 0) {
                int iconRow;
                if (panelIndex - 1 < 2) {
                    iconRow = 0;
                } else if (panelIndex - 1 > 1 && panelIndex - 1 < 4) {
                    iconRow = 1;
                } else {
                    iconRow = panelIndex - 3;
                }
                drawImageAligned(42 + iconRow * 3 + options[panelIndex - 1 + 4] - 1, 88, panelHeaderHeight, 33, 0);
                return;
            }
            drawImageAligned(41, 88, panelHeaderHeight, 33, 0);
        }
    }

    private static void showHighlightedMessage(String text, boolean popup) {
        showMessage(text, popup);
        messageTextOffset = 0;
        messageHighlighted = true;
    }

    private static void showMessage(String text, boolean popup) {
        resetKeys();
        messageHighlighted = false;
        popupY = 0;
        popupActive = popup;
        messageTextOffset = 6;
        if (popup) {
            layoutTextInBox(3, text, 11, 27, 154, 164, 5, 6, 15, true);
            messageOpen = false;
            popupStartTime = gameTime;
            popupY = -(messageBoxHeight << 9);
            return;
        }
        setSingleSoftkey();
        layoutTextInBox(3, text, 11, 27, 154, 164, 5, 6, 12, true);
        messageOpen = true;
        popupStartTime = 0;
    }

    private static void closePopup() {
        popupY = -(messageBoxHeight << 9);
        wrongWord = false;
        popupActive = false;
        fullWordFound = false;
        if (!holdRound) {
            switch (gameMode) {
                case 1:
                    resetWords();
                    return;
                case 2:
                    checkRoundComplete();
                    break;
                default:
                    break;
            }
        }
    }

    // The popup drops in from above and closes itself after 1.5 seconds
    private static void updatePopup() {
        if (popupActive) {
            if (gameTime - popupStartTime > 1500) {
                closePopup();
                return;
            }
            // popupY has 9 fractional bits, so the box drops frameDelta / 2 pixels per update
            // until it is centred on titleBaseY().
            popupY += frameDelta << 8;
            if (popupY >> 9 > titleBaseY() - (messageBoxHeight >> 1)) {
                popupY = titleBaseY() - (messageBoxHeight >> 1) << 9;
            }
        }
    }

    private static void drawMessageBox() {
        if (!messageOpen && !popupActive) {
            return;
        }
        int fillColor = 0;
        int borderColor = 0;
        int textColor = 16777215;
        if (awardShown) {
            fillColor = 878240;
            borderColor = 16777215;
        } else if (gameMode == 1) {
            fillColor = 87960;
            borderColor = 59368;
        } else if (gameMode == 2) {
            fillColor = 4849664;
            borderColor = 12787713;
        }
        if (popupActive) {
            if (wordResult > 0) {
                fillColor = 5682633;
            } else if (wordResult == 0) {
                fillColor = 16733184;
            }
            backGraphics.setColor(fillColor);
            backGraphics.fillRect(messageBoxX, popupY >> 9, messageBoxWidth, messageBoxHeight);
            backGraphics.setColor(borderColor);
            backGraphics.drawRect(messageBoxX, popupY >> 9, messageBoxWidth, messageBoxHeight);
            backGraphics.setColor(textColor);
            setClipRect(88 - (messageBoxWidth >> 1), popupY >> 9, messageBoxWidth, messageBoxHeight);
            drawLines(messageFont, 17, (popupY >> 9) + messageTextOffset, topLine);
            setClipRect(0, 0, 176, 220);
            return;
        }
        if (messageOpen) {
            backGraphics.setColor(fillColor);
            backGraphics.fillRect(messageBoxX, messageBoxY, messageBoxWidth, messageBoxHeight);
            if (!messageHighlighted) {
                backGraphics.setColor(borderColor);
            } else {
                backGraphics.setColor(16776960);
            }
            backGraphics.drawRect(messageBoxX, messageBoxY, messageBoxWidth, messageBoxHeight);
            backGraphics.setColor(textColor);
            // With tutorialActive set, only linesPerPage lines of text show.
            if (tutorialActive) {
                setClipRect(messageBoxX, messageBoxY + messageTextOffset, messageBoxWidth, linesPerPage * fontHeight(3));
            } else {
                setClipRect(messageBoxX, messageBoxY + messageTextOffset, messageBoxWidth, messageBoxHeight);
            }
            drawLines(messageFont, messageTextX, messageTextY, topLine);
            setClipRect(0, 0, 176, 220);
        }
    }

    private static void handleMessageKeys(int keys) {
        if (!messageOpen) {
            return;
        }
        if (containsShort(keys, 131072)) {
            navigateLine(3);
            return;
        }
        if (containsShort(keys, 131074)) {
            navigateLine(1);
            return;
        }
        if (containsShort(keys, 196616) || containsShort(keys, 43)) {
            // Closing also clears tutorialActive, so the next message is clipped to the whole box.
            tutorialActive = false;
            messageOpen = false;
        }
    }

    // Room for 100 particles of 19 ints each
    private static void allocParticles() {
        particles = new int[1900];
    }

    private static void initParticles(int effect) {
        fadeColor = nextInt();
        fadeLevel = 0;
        particleAreaWidth = 176;
        particleAreaHeight = 220;
        fadeStarted = true;
        if (effect != 0) {
            fadeDirection = 1;
        } else {
            fadeDirection = 0;
        }
        particleCount = 0;
        int[] table = readIntBlock(0, 62, 4940, null);
        for (int index = 0; index < 1900; index++) {
            particles[index] = 0;
        }
        for (int row = 0; row < table.length; row += 19) {
            if (table[row] == effect) {
                for (int copy = 0; copy < table[row + 2]; copy++) {
                    for (int field = 0; field < 19; field++) {
                        // -1 in the table asks for a random value
                        if (table[row + field] == -1) {
                            if (field != 16 && field != 17) {
                                particles[19 * particleCount + field] = nextInt() % 176 << 16;
                            } else {
                                particles[19 * particleCount + field] = nextInt() % 64 + 1;
                            }
                        } else if (field != 16 && field != 11) {
                            if (field != 17 && field != 12) {
                                if (field == 3) {
                                    particles[19 * particleCount + field] = 176 * (table[row + field] / 1024);
                                } else if (field == 4) {
                                    particles[19 * particleCount + field] = 220 * (table[row + field] / 1024);
                                } else {
                                    particles[19 * particleCount + field] = table[row + field];
                                }
                            } else {
                                particles[19 * particleCount + field] = 220 * ((table[row + field] << 16) / 1024);
                            }
                        } else {
                            particles[19 * particleCount + field] = 176 * ((table[row + field] << 16) / 1024);
                        }
                    }
                    particleCount++;
                }
            }
        }
    }

    private static void rescaleParticles() {
        for (int base = 0; base < particleCount * 19; base += 19) {
            particles[base + 4] = 220 * (particles[base + 4] / particleAreaHeight);
            particles[base + 3] = 176 * (particles[base + 3] / particleAreaWidth);
            particles[base + 17] = 220 * (particles[base + 17] / particleAreaHeight);
            particles[base + 16] = 176 * (particles[base + 16] / particleAreaWidth);
            particles[base + 12] = 220 * (particles[base + 12] / particleAreaHeight);
            particles[base + 11] = 176 * (particles[base + 11] / particleAreaWidth);
        }
        particleAreaHeight = 220;
        particleAreaWidth = 176;
    }


    private static void updateParticles() {
        if (220 != particleAreaHeight || 176 != particleAreaWidth) {
            rescaleParticles();
        }
        for (int offset = 0; offset < particleCount * 19; offset += 19) {
            particles[offset + 5] += frameDelta * particles[offset + 7] >> 8;
            particles[offset + 6] += frameDelta * particles[offset + 8] >> 8;
            particles[offset + 3] += frameDelta * particles[offset + 5];
            particles[offset + 4] += frameDelta * particles[offset + 6];
            if (particles[offset + 18] == 4) {
                if (gameTime > particles[offset + 15] || !inGame && gameStarted) {
                    removeParticle(offset);
                }
            } else {
                // bounce off the horizontal bounds
                if (particles[offset + 9] > particles[offset + 3]) {
                    particles[offset + 3] += particles[offset + 9] - particles[offset + 3] << 1;
                    particles[offset + 7] = -particles[offset + 7];
                    particles[offset + 5] = -particles[offset + 5];
                } else if (particles[offset + 11] < particles[offset + 3]) {
                    particles[offset + 3] += particles[offset + 11] - particles[offset + 3] << 1;
                    particles[offset + 7] = -particles[offset + 7];
                    particles[offset + 5] = -particles[offset + 5];
                }
                // bounce off the vertical bounds
                if (particles[offset + 10] > particles[offset + 4]) {
                    particles[offset + 4] += particles[offset + 10] - particles[offset + 4] << 1;
                    particles[offset + 8] = -particles[offset + 8];
                    particles[offset + 6] = -particles[offset + 6];
                } else if (particles[offset + 12] < particles[offset + 4]) {
                    particles[offset + 4] += particles[offset + 12] - particles[offset + 4] << 1;
                    particles[offset + 8] = -particles[offset + 8];
                    particles[offset + 6] = -particles[offset + 6];
                }
            }
        }
    }

    private static void removeParticle(int offset) {
        // overwrite with the last particle
        for (int i = 0; i < 19; i++) {
            particles[offset + i] = particles[(particleCount - 1) * 19 + i];
        }
        particleCount--;
    }

    private static void drawParticles(int x, int y) {
        for (int offset = 0; offset < particleCount * 19; offset += 19) {
            int frameStep;
            if (particles[offset + 15] == 0) {
                setFadedColor(particles[offset + 13]);
                frameStep = 0;
            } else {
                frameStep = gameTime % particles[offset + 15] * (1 + particles[offset + 14] - particles[offset + 13]) / particles[offset + 15];
                if (gameTime % (particles[offset + 15] << 1) < particles[offset + 15]) {
                    setFadedColor(blendColor(particles[offset + 13], particles[offset + 14], (gameTime % particles[offset + 15] << 8) / particles[offset + 15]));
                } else {
                    setFadedColor(blendColor(particles[offset + 13], particles[offset + 14], 256 - (gameTime % particles[offset + 15] << 8) / particles[offset + 15]));
                }
            }
            switch (particles[offset + 1]) {
                case 2:
                    backGraphics.fillRect(x + (particles[offset + 3] >> 16) - (particles[offset + 16] >> 17),
                            y + (particles[offset + 4] >> 16) - (particles[offset + 17] >> 17), particles[offset + 16] >> 16, particles[offset + 17] >> 16);
                    break;
                case 4:
                    backGraphics.fillArc(x + (particles[offset + 3] >> 16) - (particles[offset + 16] >> 17),
                            y + (particles[offset + 4] >> 16) - (particles[offset + 17] >> 17), particles[offset + 16] >> 16, particles[offset + 17] >> 16, 0,
                            360);
                    break;
                case 5:
                    drawImageAligned(particles[offset + 13] + frameStep, x + (particles[offset + 3] >> 16), y + (particles[offset + 4] >> 16), 3, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawAllParticles() {
        drawParticles(0, 0);
    }

    private static void setFadedColor(int color) {
        if (!fadeStarted && fadeLevel == 0) {
            fadeColor = nextInt();
            fadeStarted = true;
            fadeDirection = 1;
        }
        fadeLevel += fadeDirection * frameDelta;
        if (fadeLevel >> 8 > 128) {
            fadeLevel = 32768;
        } else if (fadeLevel < 0) {
            fadeLevel = 0;
        }
        backGraphics.setColor(blendColor(color, fadeColor, fadeLevel >> 8));
    }

    private static void spawnParticle(int x, int y, int accelX, int accelY, int frame, int lifetime) {
        if (particleCount >= 100) {
            return;
        }
        int offset = particleCount * 19;
        particles[offset + 1] = 5;
        particles[offset + 3] = x;
        particles[offset + 4] = y;
        particles[offset + 5] = 0;
        particles[offset + 6] = 0;
        particles[offset + 7] = accelX;
        particles[offset + 8] = accelY;
        particles[offset + 13] = frame;
        particles[offset + 14] = frame + 1;
        particles[offset + 9] = 0;
        particles[offset + 10] = 0;
        particles[offset + 11] = 176;
        particles[offset + 12] = 220;
        particles[offset + 15] = gameTime + lifetime;
        particles[offset + 18] = 4;
        particleCount++;
    }

    private static void resetRound() {
        records = new int[5];
        recentWords = new String[5];
        clearRecords();
        lastCollected = 0;
        scoreBeforeWord = 0;
        bonusCountdown = -1;
        markerBlinkEnd = 0;
        barAnimating = false;
        awardThresholds = readIntBlock(0, 5002, 72, null);
        awardShown = false;
        goalReached = false;
        confirmDeclined = false;
        resumingGame = false;
        score = 0;
        level = 0;
        savedMode = 0;
        targetTotal = 0;
        collected = 0;
        multiplier = 2;
        barFill = 0;
        awardCategory = -1;
        awardTier = 0;
        lastEntry = "";
        displayedWord = "";
        clearRecentWords();
    }

    private static void clearRecords() {
        for (int i = 0; i < records.length; i++) {
            records[i] = 0;
        }
    }

    private static boolean checkGoalReached() {
        if (!confirmDeclined && !goalReached) {
            goalReached = false;
            if (isGoalMet() || gameMode == 1 && wordResult == letterCount) {
                if (markerBlinkEnd != -1) {
                    markerBlinkEnd = gameTime + 800;
                }
                goalReached = true;
            }
            return goalReached;
        }
        return false;
    }

    private static boolean isGoalMet() {
        // required percentage grows with the level, capped at 80
        int percent = 20 + (level - 1) * 60 / 19;
        if (percent > 80) {
            percent = 80;
        }
        return collected > targetTotal * percent / 100;
    }

    private static void advanceStage() {
        fadeStarted = false;
        confirmDeclined = false;
        codeTable[454] = 2;
        barFill = 0;
        markerBlinkEnd = 0;
        // Stages below 7 pick the next stage from the level (5, 6 or 7); a stage of 7 or more ends
        // the game, whose last frame still draws the typed word.
        if (letterCount < 7) {
            clearTypedLetters();
            clearLetterPool();
            if (level < 4) {
                letterCount = 5;
            } else if (level < 7) {
                letterCount = 6;
            } else {
                letterCount = 7;
            }
            setupLetters(letterCount);
            switch (gameMode) {
                case 1:
                    initWords();
                    break;
                case 2:
                    initScrambleMode();
                    break;
                default:
                    break;
            }
            return;
        }
        endRound();
    }

    private static void clearRecentWords() {
        recentWordIndex = 0;
        for (int i = 0; i < 5; i++) {
            recentWords[i] = "";
        }
    }

    private static boolean addRecentWord(String word) {
        for (int i = 0; i < 5; i++) {
            if (recentWords[i].equals(word)) {
                return false;
            }
        }
        recentWords[recentWordIndex] = word;
        if (++recentWordIndex > 4) {
            recentWordIndex = 0;
        }
        return true;
    }

    private static void drawHud() {
        backGraphics.setColor(16777215);
        drawText(3, replacePlaceholder(stringTable[93], String.valueOf(level), 1), 2, 1 + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), 20);
        drawText(3, String.valueOf(score), 174, 1 + ((boardOpenOffset >> 9) + (boardCloseOffset >> 9)), 24);
    }

    private static int titleBaseY() {
        if (gameMode == 1) {
            return (boardOpenOffset >> 9) + (boardCloseOffset >> 9) + wordAreaTop()
                    + (220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1)) - wordAreaTop() >> 1);
        }
        return (boardOpenOffset >> 9) + (boardCloseOffset >> 9) + wordAreaTop() + (220 - fontHeight(3) - wordAreaTop() >> 1);
    }

    private static void drawLevelTitle() {
        if (nextLevelShown) {
            String title = replacePlaceholder(stringTable[93], String.valueOf(level), 1);
            String levelNumber = null;
            int lift = fontHeight(3) * 7 / 6;
            int shift = 0;
            // too wide for one line: put the number on a line of its own
            if (title.length() * (fontHeight(3) * 7 / 6) - (fontHeight(3) * 7 / 6 >> 1) > 176) {
                title = replacePlaceholder(stringTable[93], "", 1);
                levelNumber = String.valueOf(level);
                lift += fontHeight(3) * 7 / 6;
                shift = fontHeight(3) * 7 / 6 * 5 / 6 >> 3;
            }
            int gap = 0;
            for (int i = 0; i < title.length(); i++) {
                if (title.charAt(i) != ' ') {
                    drawLetter(title.substring(i, i + 1), 2,
                            fontHeight(3) * 7 / 6 * 5 / 6 / 2 + (slideOffsetX >> 9) - (slideOffsetX != 0 ? 176 : 0)
                            + (88 - ((title.length() - 1) * (fontHeight(3) * 7 / 6) + fontHeight(3) * 7 / 6 >> 1)) + fontHeight(3) * 7 / 6 * i
                            - gap + shift, titleBaseY() + (fontHeight(3) * 7 / 6 * sineTable[gameTime + 30 * i & 0x1ff] >> 16) - lift);
                } else {
                    gap = fontHeight(3) * 7 / 6 * 5 / 6;
                }
            }
            if (levelNumber != null) {
                for (int i = 0; i < levelNumber.length(); i++) {
                    drawLetter(levelNumber.substring(i, i + 1), 2,
                            (slideOffsetX >> 9) - (slideOffsetX != 0 ? 176 : 0) + centerX(levelNumber.length()) + fontHeight(3) * 7 / 6 * i,
                            titleBaseY() + (fontHeight(3) * 7 / 6 * sineTable[gameTime + 30 * i & 0x1ff] >> 16) + fontHeight(3) * 7 / 6 - 4
                            - fontHeight(3) * 7 / 6 * 3 / 2 + shift);
                }
            }
            String subtitle = replacePlaceholder(stringTable[84], String.valueOf(level), 1);
            for (int i = 0; i < subtitle.length(); i++) {
                drawLetter(subtitle.substring(i, i + 1), 2, (slideOffsetX >> 9) - (slideOffsetX != 0 ? 176 : 0) + centerX(subtitle.length()) + fontHeight(3) * 7 / 6 * i,
                        titleBaseY() + (fontHeight(3) * 7 / 6 * sineTable[gameTime + 30 * i & 0x1ff] >> 16) + fontHeight(3) * 7 / 6 - 4);
            }
        }
    }

    private static void checkAward(int category, int value) {
        if (awardShown) {
            return;
        }
        awardCategory = -1;
        awardTier = -1;
        if (category == 0) {
            if (value > records[0]) {
                records[0] = value;
            }
        } else if (category == 1 && value > records[1]) {
            records[1] = value;
        }
        for (int tier = 0; tier < 3; tier++) {
            // options[category + 4] holds the tier reached (0..3) for each category, so options
            // needs at least ten entries.
            if (options[category + 4] < tier + 1) {
                // category 4 is a time: lower is better
                if (category == 4) {
                    if (value <= awardThresholds[category * 3 + tier] * 1000) {
                        options[category + 4] = (byte) (tier + 1);
                        saveOptions();
                        awardCategory = category;
                        awardTier = tier + 1;
                        records[4] = value;
                    }
                } else if (value >= awardThresholds[category * 3 + tier]) {
                    options[category + 4] = (byte) (tier + 1);
                    saveOptions();
                    awardCategory = category;
                    awardTier = tier + 1;
                }
            }
        }
        if (category == 5) {
            return;
        }
        if (awardCategory > -1) {
            awardShown = true;
            String message = replacePlaceholder(stringTable[98], stringTable[39 + category], 1);
            if (category != 0 && category != 1) {
                if (category != 2 && category != 3) {
                    if (category == 4) {
                        message = replacePlaceholder(replacePlaceholder(message, stringTable[52], 2),
                                String.valueOf(awardThresholds[12 + awardTier - 1]), 1);
                    }
                } else {
                    int unitIndex = 0;
                    if (category == 3) {
                        unitIndex = 1;
                    }
                    message = replacePlaceholder(replacePlaceholder(replacePlaceholder(message, stringTable[50], 2),
                            String.valueOf(value), 1), stringTable[27 + unitIndex], 2);
                }
            } else {
                message = replacePlaceholder(replacePlaceholder(replacePlaceholder(message, stringTable[48], 2),
                        String.valueOf(value), 1), stringTable[27 + category], 2);
            }
            stopAllSounds();
            playSound(3, 1);
            showMessage(message, false);
        }
    }

    private static void drawProgressBar(int backColor, int highlightColor, int fillColor, int borderColor) {
        if (targetTotal == 0) {
            return;
        }
        int barY = wordAreaTop();
        backGraphics.setColor(backColor);
        backGraphics.fillRect(0, barY, 176, 10);
        int goalWidth = (20 + (level - 1) * 60 / 19) * 174;
        if (goalWidth / 174 > 80) {
            goalWidth = 13920;
        }
        int targetWidth = (174 * collected << 4) / targetTotal;
        if (lastCollected != collected && countUpStart != 0) {
            barAnimating = true;
            lastCollected = collected;
        }
        if (barAnimating) {
            if (targetWidth > barFill) {
                barFill += frameDelta;
            }
            if (targetWidth <= barFill) {
                barAnimating = false;
                barFill = targetWidth;
            }
        } else if (lastCollected == collected) {
            barFill = targetWidth;
        }
        backGraphics.setColor(fillColor);
        if (confirmDeclined || levelCleared || fullWordFound || barFill >= (goalWidth << 4) / 100 || goalReached) {
            backGraphics.setColor(8453888);
        }
        backGraphics.fillRect(1, barY, barFill >> 4, 10);
        backGraphics.setColor(blendColor(fillColor, 0, 128));
        if ((gameTime / 100 & 1) == 0) {
            backGraphics.fillRect(1 + (barFill >> 4), barY, (targetWidth >> 4) - (barFill >> 4), 10);
        }
        backGraphics.setColor(highlightColor);
        backGraphics.fillRect(1, barY, barFill >> 4, 3);
        backGraphics.setColor(borderColor);
        backGraphics.drawRect(0, barY, 175, 10);
        // goal marker, blinking for a while after the goal is reached
        if (markerBlinkEnd == 0) {
            drawImageAligned(248, 1 + goalWidth / 100, barY, 20, 0);
            return;
        }
        if (gameTime < markerBlinkEnd) {
            if ((gameTime / 100 & 1) == 0) {
                drawImageAligned(248, 1 + goalWidth / 100, barY, 20, 0);
            }
            return;
        }
        markerBlinkEnd = -1;
    }

    private static void saveGame() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            saveStream.writeInt(savedMode);
            saveStream.writeUTF(currentLetters);
            saveStream.writeInt(score);
            saveStream.writeInt(level);
            for (int i = 0; i < 512; i++) {
                saveStream.writeByte(foundFlags[i]);
            }
            for (int i = 0; i < 5; i++) {
                saveStream.writeInt(foundPerLength[i]);
            }
            for (int i = 0; i < 5; i++) {
                saveStream.writeUTF(recentWords[i]);
            }
            saveStream.writeUTF(lastEntry);
            if (codeTable[366] == 2) {
                saveStream.writeByte(0);
            } else {
                saveStream.writeByte(1);
            }
            saveStream.writeInt(targetTotal);
            saveStream.writeInt(collected);
            saveStream.writeBoolean(confirmDeclined);
            for (int i = 0; i < records.length; i++) {
                saveStream.writeInt(records[i]);
            }
            saveStream.writeBoolean(levelCleared);
            saveStream.writeBoolean(goalReached);
            // Written only once every field is in, so a failed save leaves the last record whole.
            byte[] data = saveBuffer.toByteArray();
            writeRecord("savegame", data);
        } catch (Exception ignored) {}
        saveBuffer = null;
        saveStream = null;
    }

    private static boolean loadGame() {
        byte[] data = readRecord("savegame");
        // Returns false when no saved record exists, or when it cannot be read to the end.
        if (data == null) {
            return false;
        }
        try {
            loadBuffer = new ByteArrayInputStream(data);
            loadReader = new DataInputStream(loadBuffer);
            savedMode = loadReader.readInt();
            currentLetters = loadReader.readUTF();
            score = loadReader.readInt();
            level = loadReader.readInt();
            for (int i = 0; i < 512; i++) {
                foundFlags[i] = loadReader.readByte();
            }
            for (int i = 0; i < 5; i++) {
                foundPerLength[i] = loadReader.readInt();
            }
            for (int i = 0; i < 5; i++) {
                recentWords[i] = loadReader.readUTF();
            }
            lastEntry = loadReader.readUTF();
            if (loadReader.readByte() == 0) {
                codeTable[366] = 2;
            } else {
                codeTable[366] = 0;
            }
            targetTotal = loadReader.readInt();
            collected = loadReader.readInt();
            confirmDeclined = loadReader.readBoolean();
            for (int i = 0; i < records.length; i++) {
                records[i] = loadReader.readInt();
            }
            levelCleared = loadReader.readBoolean();
            goalReached = loadReader.readBoolean();
            loadBuffer = null;
            loadReader = null;
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    private static void updateLoading() {
        if (lastLoadingTick > currentTime) {
            lastLoadingTick = currentTime - 1000;
        }
        if (loadingTicks < 0) {
            loadingTicks = 0;
        }
        // one more step every half second
        if (currentTime - lastLoadingTick > 500) {
            loadingTicks++;
            lastLoadingTick = currentTime;
        }
    }

    private static void drawLoadingBackground() {
        backGraphics.setColor(1010612);
        backGraphics.fillRect(0, 0, 176, 220);
        if (imagesLoaded) {
            for (int i = 0; i < (loadingTicks & 7); i++) {
                drawTile(0, centerX(7) + i * (fontHeight(3) * 7 / 6), 104);
            }
            return;
        }
        backGraphics.setColor(16740608);
        for (int i = 0; i < (loadingTicks & 7); i++) {
            backGraphics.fillRect(22 * (i + 1) - 5, 104, 11, 13);
        }
    }

    private static void startIntro() {
        introPhaseStart = currentTime;
        introPhase = 0;
        introDurations = new int[5];
        introDurations[0] = 2000;
        introDurations[1] = 1000;
        introDurations[2] = 1000;
        introDurations[3] = 2000;
        introDurations[4] = 1000;
        requestSoundGroup(0);
    }

    private static void drawIntro() {
        if (introDurations[introPhase] < currentTime - introPhaseStart) {
            if (introPhase == introDurations.length - 1) {
                instance.keyPressed(codeTable[17] - 50);
                return;
            }
            // skip phases with no duration
            while (introDurations[++introPhase] == 0) {}
            introPhaseStart = currentTime;
        }
        backGraphics.setColor(1010612);
        backGraphics.fillRect(0, 0, 176, 220);
        switch (introPhase) {
            case 0:
                backGraphics.setColor(255);
                drawImageAligned(244, 88, 110, 3, 0);
                return;
            case 1:
                {
                    int rise = 220 * (currentTime - introPhaseStart) / introDurations[introPhase];
                    drawImageAligned(244, 88, 110 - rise, 3, 0);
                    updateParticles();
                    drawParticles(0, 220 - rise);
                    return;
                }
            case 2:
                updateParticles();
                drawAllParticles();
                drawImageAligned(40, -88 + 176 * (currentTime - introPhaseStart) / introDurations[introPhase], 55, 17, 0);
                return;
            case 3:
                updateParticles();
                drawAllParticles();
                drawImageAligned(40, 88, 55, 17, 0);
                return;
            case 4:
                updateParticles();
                drawAllParticles();
                drawImageAligned(40, 88, 55 - 55 * (currentTime - introPhaseStart) / introDurations[introPhase], 17, 0);
                break;
            default:
                break;
        }
    }

    private static void endIntro() {
        introDurations = null;
    }

    public GameCore() {
        super(false);
    }

    public GameCore(GameMidlet midlet) {
        super(false);
        app = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
