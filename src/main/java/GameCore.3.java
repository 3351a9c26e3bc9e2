import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas driving the menus; menu and item definitions come from codeTable, and text
 * from stringTable.
 */
public final class GameCore extends GameCanvas implements Runnable {
    //<editor-fold>
    private static final int FMT_OPTION_LABEL = 4;
    private static final int FMT_SLIDER = 5;

    private static final int ACT_EXIT = 11;
    private static final int ACT_CANCEL = 15;

    private static final int ITM_LEVELS = 1;
    private static final int ITM_SOUND = 4;
    private static final int ITM_VOLUME = 5;
    //</editor-fold>

    public static int animTick;
    public static boolean blinkPhase;
    public static int blinkStart;//value of currentTime at when the blink flag was set to true
    public static int currentTime;
    public static int tickCount;

    public static int avgFrameMs;
    public static int frameDelta;
    public static int frameCounter;
    public static int[] frameTimes = new int[4];
    public static int cachedColor;
    public static boolean needsRedraw;
    public static int levelCount;

    public static int activeLevel;
    public static int kCount;

    public static Graphics backGraphics;
    public static Image[] sprites = new Image[270];
    public static byte[] cellState;
    public static short[] codeTable;
    public static String[] stringTable = new String[100];
    public static byte defaultVolume;
    public static boolean imageReady;
    public static int imageIndex;
    public static boolean blankImgCreated = false;
    public static int[] palette;
    public static int paletteCount;
    // PNG chunk type tags
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static byte[] dataBuf = new byte[39732];
    public static byte[] compressedData;
    public static Object[] cachedObjects;


    public static int cachedFont = -1;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int hintTimer;
    public static int cachedX = -1;

    public static int[] keyQueue = new int[20];
    public static boolean[] keyFlags = new boolean[20];
    public static int animFrame = 0;

    public static boolean buttonDown, idle, exitRequested;
    public static boolean demoMode;
    public static boolean dialogOpen, helpCloseable;

    public static int bonusCount;

    public static String dialogText;
    public static int[] levelStatus = new int[5];
    public static int[] keyHistory = new int[5];
    public static int[] frameDurations = new int[8];

    public static int chapterCount;
    public static int itemCursor;
    public static int bossHp;
    public static int comboCount;
    public static int bonusPoints;
    public static int scrollPos;
    public static int dialogSelection;
    public static int dataKey;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;

    public static int[] scoreData;
    public static String[] labels;
    public static int cellHeight;
    public static int dialogBottom;
    public static int cacheX;
    public static int cacheY;

    /**
     * Returns false when it opens a confirmation for the item, so the caller holds back the
     * command. Returns true when a dialog is already open or the item's second field is not
     * ITM_LEVELS, so the command runs at once. bonusCount keeps the item to run on confirm.
     */
    private static boolean tryOpenDialog(int id) {
        short kind = codeTable[364 + (id * 4 + 1)];
        if (!dialogOpen && kind == ITM_LEVELS) {
            dialogOpen = true;
            bonusCount = id;
            dialogText = getScreenTitle(id);
            if (dialogText == null) {
                dialogText = replacePlaceholder(stringTable[4], stringTable[codeTable[364 + (id * 4 + 3)]], 1);
            }
            layoutTextBlock(3, dialogText, 154, 219 - fontHeight(3) -46, false);
            dialogSelection = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int index, int action) {
        // Item records are four shorts from 364: kind, arg, flag, label string. Item indexes are
        // also passed straight to runCommand as command ids.
        short kind = codeTable[364 + index * 4];
        short arg = codeTable[364 + (index * 4 + 1)];
        if (kind == ITM_LEVELS && action == 1) {
            pushMenu(arg);
        }
        if (kind == ITM_SOUND && action == 1) {
            // Toggles between 0 and 1; the option is saved before its side effect runs.
            cellState[arg] = (byte) (1 - cellState[arg]);
            saveOptions();
            if (arg == 0) stopAllSounds();
            if (arg == 1) updateLights();
        }
        if (kind == ITM_VOLUME) {
            if (action == 1) adjustVolume(arg, 100);
            if (action == 2) adjustVolume(arg, 1);
            if (action == 3) adjustVolume(arg, -1);
            if (arg == 0 && cellState[arg] == 0) stopAllSounds();
            saveOptions();
        }
        if ((kind == 2) && action == 1 && tryOpenDialog(index)) runCommand(index);
        if ((kind == 3) && action == 1 && tryOpenDialog(index)) applyCommand(index);
    }

    private static void runCommand(int command) {
        if (command == ACT_EXIT) {
            exitRequested = true;
        }
        if (command == 5) {
            updateScreen();
        }
        if (command == 13) {
            popMenu();
        }
        if (command == 14) {
            // Runs while dialogOpen is still true, so tryOpenDialog lets the confirmed item run
            // instead of opening the dialog again; the flag is cleared only afterwards.
            activateItem(bonusCount, 1);
            dialogOpen = false;
        }
        if (command == ACT_CANCEL) dialogOpen = false;
        if (command == 7) resetAllScores();
        if (command == 9) {
            cellState[2] = defaultVolume;
            // Falls back to 64, the top of the volume range, when no default is set.
            if (cellState[2] == 0) cellState[2] = 64;
            cellState[0] = 1;
            setVolume(cellState[2]);
            loadSounds();
        }

    }

    private static void handleKey2(int key) {
        if (exitRequested)
            return;
        if (dialogOpen) {
            if (containsShort(key, 196625)) activateItem(14, 1);
            if (containsShort(key, 43)) activateItem(ACT_CANCEL, 1);
            if (containsShort(key, 131085) && --dialogSelection < 0) dialogSelection = 0;
            // Keeps the selection within 0..dialogBottom - 1.
            if (containsShort(key, 131087) && ++dialogSelection >= dialogBottom - 1) dialogSelection = dialogBottom - 1;
            return;
        }
        if (demoMode) {
            if (helpCloseable && containsShort(key, 262166)) {
                demoMode = false;
                resetState2();
                resetKeys();
            }
            return;
        }
        switch (comboCount) {
            case 0:
                int step = 0;
                if (containsShort(key, 131085)) step = -1;
                if (containsShort(key, 131087)) step = 1;
                // Repeats the step until the cursor lands on an item whose flag is 0, wrapping at
                // both ends. The level needs at least one such item, or this loop never ends.
                while (step != 0) {
                    blinkPhase = true;
                    blinkStart = currentTime;
                    itemCursor += step;
                    if (itemCursor < 0) itemCursor = bossHp - 1;
                    if (itemCursor >= bossHp) itemCursor = 0;
                    short kind ;
                    if ((kind = codeTable[364 + (frameDurations[itemCursor] * 4 + 2)]) == 0) step = 0;
                }
                int item = frameDurations[itemCursor];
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
                    activeLevel = kCount;
                    navigateLine(1);
                    kCount = activeLevel;
                }
                if (containsShort(key, 131085)) {
                    activeLevel = kCount;
                    navigateLine(3);
                    kCount = activeLevel;
                }
                if (kCount > cacheX) kCount = cacheX;
                if (kCount < 0) kCount = 0;
                break;
            case 2:
                handleKeyPress(key, levelStatus[chapterCount]);
                if (containsShort(key, 131085) || containsShort(key, 131087)) {
                    blinkPhase = true;
                    blinkStart = currentTime;

                }
                // Returns before the back-key branch below, so that branch never runs for this
                // screen type.
                return;
        }
        if (containsShort(key, 43)) {
            // At the root, back runs exit or item 5 depending on buttonDown; deeper levels pop one
            // level. The hint chosen in paint2 follows the same rule.
            if (chapterCount == 0) {
                if (buttonDown) activateItem(ACT_EXIT, 1);
                else activateItem(5, 1);
            } else activateItem(13, 1);
            return;
        }
    }

    private static void resetMenuIndex() {
        chapterCount = -1;
    }

    private static void loadMenuLevel() {
        int level = levelStatus[chapterCount];
        short menu = codeTable[352 + level];
        comboCount = codeTable[290 + menu];
        bonusPoints = codeTable[290 + (menu + 1)];
        bossHp = 0;
        scrollPos = 0;
        // Number of rows that fit between y 46 and the hint line, e.g. (219 - 14 - 46) / 14 = 11
        // for a 14 pixel font.
        levelCount = (219 - fontHeight(3) - 46) / fontHeight(3);
        if (comboCount == 0) {
            int firstOpen = -1;
            // Menu record at 290+menu: type, title string, entry count, then the entry item ids.
            // Ids of -1 and items with flag 2 are left out. Flag 1 items are listed but greyed.
            for (int idx = 3; idx < codeTable[290 + (menu + 2)] + 3; idx++) {
                short entry;
                if ((entry = codeTable[290 + (menu + idx)]) != -1) {
                    if (codeTable[364 + (entry * 4 + 2)] != 2) {
                        frameDurations[bossHp] = entry;
                        if (firstOpen == -1 && codeTable[364 + (entry * 4 + 2)] == 0) {
                            firstOpen = bossHp;
                        }
                        bossHp++;
                    }
                }
            }
            // If the cursor restored from keyHistory points at a disabled item, it moves to the
            // first selectable one.
            if (codeTable[364 + (frameDurations[itemCursor] * 4 + 2)] != 0 && firstOpen > -1) {
                itemCursor = firstOpen;
            }
            return;
        }
        if (comboCount == 1) {
            String text = "";
            short textType = codeTable[290 + ( menu+2)];
            short textId = codeTable[290 + (menu+3)];
            switch (textType) {
                case 1:
                    text = stringTable[textId];
                    // Level 3's text page gets stringTable[68] appended after a blank line.
                    if (level == 3) text = text + "\n\n" + stringTable[68];
                    break;
                case 2:
                    if (textId < 256) text = serializeScores(textId);
                    break;
            }
            layoutTextBlock(3, text, 154, 219 - fontHeight(3) -46, false);
            kCount = 0;
            // A text page counts as one item.
            ++bossHp;
            return;
        }
        if (comboCount == 2) {
            buildStatusText(level);
            return;
        }
    }

    private static void pushMenu(int item) {
        // Saves the cursor of the level being left so popMenu can restore it. chapterCount -1
        // means an empty stack, and levelStatus limits the depth to 5.
        if (chapterCount >= 0) keyHistory[chapterCount] = itemCursor;
        levelStatus[++chapterCount] = item;
        itemCursor = 0;
        loadMenuLevel();
    }

    private static void popMenu() {
        // Requires chapterCount of at least 1.
        itemCursor = keyHistory[--chapterCount];
        loadMenuLevel();
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (needsRedraw) return;
        // Shift binds looser than minus, so this is (1 + fontHeight(3)) >> 1, e.g. 7 for a 14
        // pixel font.
        int arrowSize = 220 - (219 - fontHeight(3)) >> 1;
        int baseY = 220 - arrowSize;
        int arrowWidth = arrowSize;
        baseY -= 1;
        backGraphics.setColor(13951999);
        if (showUp) {
            // DirectGraphics takes ARGB; the mask forces full alpha onto the current RGB color.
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
        // Tip length is kept odd: a half of 7 gives 7, and a half of 8 gives 9.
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
        // An arrow that had to be clamped inside the 176 pixel width is drawn only while
        // blinkPhase is set.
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
        hintTimer = 0;
        backGraphics.setColor(16777215);
        if (first != -1) drawText(3, stringTable[first], 2, 219 - fontHeight(3), 20);
        if (second != -1) drawText(3, stringTable[second], 174, 219 - fontHeight(3), 24);
    }

    private static void drawHeader() {
        hintTimer = 0;
        backGraphics.setColor(16777215);
        drawText(3, stringTable[bonusPoints], 88, 13, 17);
    }
    private static void paint2() {
        setClipRect(0, 0, 176, 220);

        if (dialogOpen) {
            drawBoard();
            int row = 0;
            backGraphics.setColor(16777215);
            drawLines(3, 11, 46, dialogSelection *cellHeight);
            boolean upVisible = false;
            if (dialogSelection > 0) upVisible = true;

            boolean downVisible = false;
            if (dialogSelection < dialogBottom - 1) downVisible = true;

            drawScrollArrows(upVisible, downVisible);
            drawHints(2, 3);

            return;
        }

        if (demoMode) {
            startFrameB();
            drawHints(65, -1);
            return;
        }

        idle = true;
        drawBoard();
        int y = 46;
        int hintIndex = -1;
        int spare =0;
        boolean showUp = false;
        boolean showDown = false;
        int hintAction;
        if (chapterCount > 0) hintAction = 6;
        else if (buttonDown) hintAction = 9;
        else hintAction = 8;

        short kind;
        String text;
        switch (comboCount) {
            case 0:

                for (int row = scrollPos; row < bossHp && (row - scrollPos) < levelCount; row++) {
                    int base = frameDurations[row] * 4;
                    kind = codeTable[364 + base];
                    short arg = codeTable[364 + (base + 1)];
                    short flag = codeTable[364 + (base + 2)];
                    short label = codeTable[364 + (base + 3)];
                    text = stringTable[label];
                    int color = 13951999;
                    if (kind == FMT_OPTION_LABEL) {
                        String prefix = text + " : ";
                        if (cellState[arg] == 1) text = prefix + stringTable[10];
                        else text = prefix + stringTable[11];
                    }

                    int x = 88;
                    if (kind == FMT_SLIDER) {
                        text = text + " : ";
                        int w;
                        int textX;
                        // Centres label plus slider on x 88 and puts the bar right after the
                        // label; x is the label's centre for anchor 17. With w 60 and slot 44,
                        // textX is 88 - 52 + 60 = 96 and x is 66.
                        x = (textX = 88 - ((w = textWidth(3, text)) + getSlotWidth() >> 1) + w) - (w >> 1);
                        if (arg == 0) drawBar(textX, y, getSlotWidth(), fontHeight(3), cellState[2]);
                        else drawBar(textX, y, getSlotWidth(), fontHeight(3), cellState[arg]);
                    }

                    if (flag == 1) color = 5592405;
                    else if (row == itemCursor) {
                        color = 16777215;
                        if (kind == FMT_OPTION_LABEL) {
                            hintIndex = 7;
                        } else if (kind == FMT_SLIDER) {
                            // The volume slider (arg 0) reads its level from cellState[2]; the
                            // hint is 10 when silent and 11 otherwise.
                            if (arg == 0) {
                                int on = 0;
                                if (cellState[2] != 0) on = 1;
                                hintIndex = on + 10;
                            } else {
                                int on = 0;
                                if (cellState[arg] != 0) on = 1;
                                hintIndex = on + 10;
                            }
                        } else {
                            hintIndex = 5;
                        }
                    }

                    hintTimer = 0;

                    backGraphics.setColor(color);
                    drawText(3, text, x, y, 17);

                    if ((kind == 5 || kind == 6) && row == itemCursor) {
                        // (base >> 2) * 4 equals base, so this is the current row's label.
                        int w = textWidth(3, stringTable[codeTable[364 + ((base >> 2) * 4 + 3)]] + (kind == FMT_SLIDER ? " : " : ""));
                        int gap =1;
                        if (kind == FMT_SLIDER) gap = getSlotWidth();
                        drawSideArrows(true, true, w + gap + 2 + 2, y);
                    }

                    y += fontHeight(3);
                }

                if (scrollPos > 0) showUp = true;
                if (scrollPos < bossHp - levelCount) showDown = true;

                drawScrollArrows(showUp, showDown);
                drawHints(hintIndex, hintAction);
                return;

            case 1:
                backGraphics.setColor(13951999);
                drawLines(3, 11, 46, kCount);
                if (kCount > 0) showUp = true;
                if (kCount < cacheX) showDown = true;
                drawScrollArrows(showUp, showDown);
                drawHints(-1, hintAction);
                return;

            case 2:
                drawStatusPanel(levelStatus[chapterCount]);
                break;
        }
    }
    /**
     * Only target 0 is handled, the master volume in cellState[2]. Volume stays in 0..64 in steps
     * of 8 and wraps: 64 + 8 goes to 0, and 0 - 8 goes to 64. Delta 100 toggles between 0 and 64.
     * cellState[0] follows it and is 0 when silent.
     */
    private static void adjustVolume(int target, int delta) {
        if (target == 0) {
            if (delta == 100) {
                if (cellState[2] > 0) cellState[2] = 0;
                else cellState[2] = 64;
            } else if (delta > 0) {
                if ((cellState[2] += 8) > 64) cellState[2] = 0;
            } else if ((cellState[2] -= 8) < 0) {
                cellState[2] = 64;
            }
            if (cellState[2] == 0) cellState[0] = 0;
            else {
                cellState[0] = 1;
                loadSounds();
            }
            setVolume(cellState[2]);
            return;
        }
    }

    private static int getSlotWidth() {
        return 64 - 20;
    }

    private static void drawBar(int x, int y, int width, int height, int value) {
        // Segment width in 8.8 fixed point: width 44 gives 1408, so 5 pixels per segment, drawn 4
        // wide with a 1 pixel gap.
        int segment = (width << 8) / 8;
        for (int seg = 0; seg < 8; seg++) {
            // Lit segments are value*8/64: 64 lights all 8, 32 lights 4, and 7 lights none.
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
            // Only a strictly greater score places, so a tie with a stored score does not. Returns
            // the 0-based row, or -1.
            if (score > scoreData[rank]) {
                return rank;
            }
        }
        return -1;
    }

    /**
     * Layout of scoreData, five rows per column: 0-4 score, 5-9 rank, 10-14 value, 15-19 time in
     * seconds, 20-24 kind. labels holds the name at 0-4 and the note at 5-9. Returns the 0-based
     * row written, or -1 if the score did not place.
     */
    private static int insertScore(int key, String name, int score, int value, int kind, String note) {
        if (dataKey != key || scoreData == null) {
            loadScores(key);
        }
        int inserted = -1;
        int pos = 0;
        while (pos < 5) {
            if (score > scoreData[pos]) {
                if (kind == 0) {
                    // Shifts rows pos..3 down by one, so row 4 drops off the table.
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
                        // For a nonzero kind only one row per kind is kept. A better row of that
                        // kind blocks the insert, since break leaves inserted at -1. A worse one
                        // is overwritten, shifting only the rows in between.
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
                // Provisional; the rank pass below rewrites column 5.
                scoreData[pos + 5] = pos;
                scoreData[pos + 10] = value;
                // Seconds since the epoch, stored as int.
                scoreData[pos + 15] = (int) (System.currentTimeMillis() / 1000L);
                scoreData[pos + 20] = kind;
                labels[pos] = name;
                labels[pos + 5] = ((note == null) ? "" : note);
                inserted = pos;
                break;
            }
            pos++;
        }
        if (inserted < 0) {
            return -1;
        }
        // Ranks are 1-based and recomputed for all rows. Equal scores on rows with a nonzero kind
        // share the earlier rank, e.g. scores 50, 50, 40 give ranks 1, 1, 3.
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
        byte[] data;
        // Record name is "420" followed by the key. Only a missing record resets the table and
        // returns false.
        if ((data = readRecord(new StringBuffer("420").append(dataKey).toString())) != null) {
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
            return true;
        }
        resetScores(key);
        return false;
    }

    private static boolean saveScores() {
        // A negative dataKey means no table is selected, so nothing is written.
        if (dataKey < 0) {
            return false;
        }
        boolean result = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            // Write order must match loadScores: 25 ints, then 10 UTF strings.
            for (int i = 0; i < scoreData.length; i++) saveStream.writeInt(scoreData[i]);
            for (int i = 0; i < labels.length; i++) saveStream.writeUTF(labels[i]);
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            saveStream = null;
            result = writeRecord(new StringBuffer("420").append(dataKey).toString(), data);
        } catch (Exception ex) {
        }
        return result;
    }

    private static void resetAllScores() {
        // resetScores is given each key in turn; the previous dataKey is put back afterwards.
        int saved = dataKey;
        for (int i = 0; i < 2; i++) resetScores(i);
        dataKey = saved;
    }
}
