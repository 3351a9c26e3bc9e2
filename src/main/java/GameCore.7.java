import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCore extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int bestScore2;
    public static int cursorPos;
    public static final byte[] chunkIEND = "IEND".getBytes();
    public static byte[] buffer = new byte[4096];
    public static int lineHeight;
    public static Image[] sprites = new Image[270];
    public static byte[] compressedData;
    public static int cachedFont = -1;
    public static int frameCounter;
    public static int frameDelta;
    public static int lives2;
    public static int avgFrameMs;
    public static byte[] cellState;
    public static short[] codeTable;
    public static boolean gameOver3;
    public static String[] stringTable = new String[100];
    public static boolean[] keyDown = new boolean[111];
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static int[] keyHistory = new int[5];
    public static int menuCursor;
    public static int dialogSelection;
    public static int lastTick;
    public static int scrollOffset;
    public static int activeLevel;
    public static String currentWord;
    public static int maxNameLength;
    public static int cursorBlink;
    public static int bestScore;
    public static int lastKeyTime;
    public static int cycleIndex;
    public static int checksum;
    public static int difficulty;
    public static int colOffset;
    public static int cursorCol;
    public static boolean isBossPhase;
    public static boolean hasKey;
    public static boolean hintShown;
    public static int bonusTimer;
    public static int bonusIndex;
    public static int animStep;
    public static int filledCount;
    public static int[] answerSlots;
    public static String[] candidateWords;
    public static byte[] boardData;
    public static int bulletSpeed;
    public static int fireDelay;
    public static int checkpoint;
    public static int gridSize;
    public static int combo;
    public static int flashTimer;
    public static boolean bonusA;
    public static boolean bonusB;
    public static boolean bonusC;
    public static boolean bonusD;
    public static boolean dragging;
    public static int dashTimer;
    public static int crouchHeight;
    public static int multiplier;
    public static int bonusState;
    public static int[] platformX;
    public static int[] platformY;
    public static int[] platformW;
    public static int[] platformH;
    public static int platformCount;
    public static int bottomRowIndex;
    public static int checkpointX;
    public static int[] checkpointsY;
    public static int lastWordTime;
    public static int hasTimer;
    public static int hintIndex;
    public static boolean hinting;
    public static boolean highlightOn;
    public static int bonusBase;
    public static int[] rowSource;
    public static int maxSlots;
    public static int cursorSlot;
    public static int filledSlots;
    public static boolean flashing;
    public static boolean hasWon;
    public static boolean isVisible;
    public static int bannerOffset;
    public static int bannerY;
    public static int dragAccum;
    public static int dragKey;
    public static boolean bannerActive;
    public static boolean dragLocked;
    public static int titleY;
    public static int bonusFrames;
    public static boolean isConfirmDialog;
    public static int clipHeight;
    public static int colorDelta;
    public static boolean autoAdvance;
    public static int bonusScore;
    public static int baseBonus;
    public static int bonusCountdown;
    public static int attempts;
    public static boolean hintShown2;
    public static int cursorSpeed;
    public static int barWidth;
    public static int bonusSlot;

    /**
     * Only one slide advances per frame, in this order: list down (combo), list up (dashTimer),
     * answer slide-in (multiplier), then bonusState. Offsets are in 1/512 pixel, so >> 9 gives
     * pixels. A value under 512 reads as 0, which ends a slide once less than one pixel remains or
     * after it overshoots.
     */
    private static void updateTransitions() {
        scrollWordList();
        if (combo != 0) {
            combo -= frameDelta * 220;
            flashTimer -= frameDelta * 220;
            if (combo >> 9 <= 0) {
                combo = 0;
                flashTimer = 0;
            }
            return;
        }
        if (dashTimer != 0) {
            dashTimer += frameDelta * 220;
            crouchHeight += frameDelta * 220;
            // The close slide ends after 220 px. After a reveal (bonusC) the answer slides in, and
            // the round completes only if the word was not given up (bonusD).
            if (dashTimer >> 9 >= 220) {
                dashTimer = 0;
                crouchHeight = 0;
                bonusA = false;
                if (bonusC) {
                    bonusB = true;
                    startSlideIn();
                    if (!bonusD) {
                        completeRound();
                    }
                }
            }
            return;
        }
        if (multiplier != 0) {
            multiplier -= frameDelta * 176;
            if (multiplier >> 9 <= 0) {
                multiplier = 0;
                colOffset = 84;
                cursorCol = 90;
            }
            return;
        }
        if (bonusState != 0) {
            bonusState -= frameDelta * 176;
            if (bonusState >> 9 <= 0) {
                hasKey = false;
                bonusState = 0;
                bonusB = false;
                bonusC = false;
                resumePlay();
                if (difficulty == 1) {
                    codeTable[446] = 0;
                }
                if (checkpoint > -1) {
                    checkpoint = frameCounter;
                }
            }
        }
    }

    private static void startSlideIn() {
        centerX(answerSlots.length);
        // 90112 >> 9 = 176 px, the screen width, so the answer row enters from off the right edge.
        multiplier = 90112;
    }

    private static void revealAllWords() {
        if (combo == 0 && dashTimer == 0) {
            openWordList();
            for (int index = 0; index < boardData.length; index++) {
                // Only unfound words (0) become revealed (2). Found words keep 1, so they stay
                // drawn differently.
                if (boardData[index] == 0) {
                    boardData[index] = 2;
                }
            }
            bonusC = true;
        }
    }

    private static void openWordList() {
        // Does nothing while either list slide is running.
        if (combo == 0 && dashTimer == 0) {
            resetKeys();
            clearSlots();
            clearSoftKey();
            dragAccum = 0;
            dragKey = 0;
            bonusA = true;
            bonusB = false;
            bonusC = false;
            // 112640 >> 9 = 220 px, the screen height. flashTimer falls from 0 to -220 alongside
            // it, so the board slides out while the list slides in.
            combo = 112640;
            flashTimer = 0;
            bonusD = false;
        }
    }

    private static void giveUpWord() {
        // Skip the open slide and go straight to closing, with the board starting 220 px up.
        openWordList();
        // Start at 512 (one pixel) rather than 0, because 0 means idle to updateTransitions.
        // crouchHeight runs from -220 back up to 0 over the same slide.
        dashTimer = 512;
        crouchHeight = -112640;
        combo = 0;
        hasKey = true;
        bonusC = true;
        bonusD = true;
        if (!hintShown2) {
            isBossPhase = false;
        }
        colOffset = -1;
        codeTable[446] = 2;
    }

    /**
     * Returns true when the list is closed, leaving the key to normal play. Otherwise the key is
     * consumed.
     */
    private static boolean handleWordListKeys(int key) {
        if (!bonusA) {
            return true;
        }
        if (!containsShort(key, 131072) && !containsShort(key, 131074)) {
            if (containsShort(key, 196616) || containsShort(key, 98)) {
                // Start the close slide only once the open slide has finished.
                if (combo == 0) {
                    dashTimer = 512;
                    crouchHeight = -112640;
                }
                if (isBossPhase) {
                    attempts++;
                    barWidth = 0;
                    cursorSpeed = 0;
                    codeTable[446] = 2;
                    hasKey = true;
                    colOffset = -1;
                    cursorCol = -1;
                    if (hintShown) {
                        hintShown = false;
                    }
                } else {
                    resumePlay();
                }
            }
        } else {
            dragging = true;
            dragKey = key;
            scrollWordList();
        }
        return false;
    }

    private static void layoutText2() {
        if (bonusD) {
            return;
        }
        // Words are grouped by length. A new length, or a word that would pass the 176 px width,
        // starts a new line, and a new length also gets an extra half line.
        int charWidth = fontHeight(3) * 7 / 6 - 1;
        int lineStep = fontHeight(3) * 7 / 6 + 1;
        int x = fontHeight(3) * 7 / 6 >> 2;
        int gap = fontHeight(3) * 7 / 6 >> 2;
        int top = fontHeight(3) * 7 / 6 + ((combo >> 9) + (dashTimer >> 9));
        int lastLength = 3;
        // dragAccum scrolls the list in 1/64 of a line.
        int y = top + (lineStep * dragAccum >> 6);
        for (int word = 0; word < bulletSpeed; word++) {
            int length = candidateWords[word].length();
            // Words of a new length, or words that do not fit, start a new line
            if (lastLength != length || 176 - x - (length * charWidth + gap) < 0) {
                x = fontHeight(3) * 7 / 6 >> 2;
                y += lineStep;
                if (lastLength != length) {
                    y += lineStep >> 1;
                }
            }
            // Lines above the visible list are laid out but not drawn. Drawing stops once a line
            // falls below the bottom.
            if (y >= (combo >> 9) + (dashTimer >> 9) - lineStep) {
                if (y > 220 - fontHeight(3) + lineStep) {
                    break;
                }
                for (int index = 0; index < length; index++) {
                    int charX = x + index * charWidth;
                    // 1 draws the letters of a found word, 2 draws a revealed word in tint 3, and
                    // any other value draws blank cells.
                    if (boardData[word] == 1) {
                        drawWordLabel(candidateWords[word].charAt(index) + "", 0, charX, y);
                    } else if (boardData[word] == 2) {
                        drawWordLabel(candidateWords[word].charAt(index) + "", 3, charX, y);
                    } else {
                        drawWordLabel(" ", 2, charX, y);
                    }
                }
            }
            x = x + length * charWidth + gap;
            lastLength = length;
        }
        // dragLocked is set when the whole list ends above the bottom, so there is nothing left to
        // scroll.
        if (y < 220 - fontHeight(3) - lineStep) {
            dragLocked = true;
            return;
        }
        dragLocked = false;
    }

    private static void initSlots() {
        platformCount = 0;
        bottomRowIndex = 0;
        checkpointX = 0;
        bonusBase = 0;
        hinting = false;
        highlightOn = false;
        platformY = new int[14];
        platformW = new int[14];
        platformH = new int[14];
        platformX = new int[14];
        // clearSlots writes into the platform arrays, so they must be allocated first.
        clearSlots();
        checkpointsY = new int[16];
        lastWordTime = 0;
        hasTimer = 0;
        hintIndex = 0;
        resetCheckpoints();
    }

    private static void clearSlots() {
        for (int index = 0; index < 14; index++) {
            platformY[index] = 0;
            platformH[index] = 0;
            platformW[index] = 0;
            platformX[index] = -1;
        }
    }

    private static void resetCheckpoints() {
        for (int index = 0; index < checkpointsY.length; index++) {
            checkpointsY[index] = -1;
        }
    }

    private static void drawSlotChars(String text, int x, int y) {
        for (int index = 0; index < text.length(); index++) {
            // Draws only letters with no flight pending in their column. text must not be longer
            // than 7.
            if (platformX[index * 2 + 1] == -1) {
                drawWordLabel(text.substring(index, index + 1), 0, x + fontHeight(3) * 7 / 6 * index, y);
            }
        }
    }

    private static void drawCenteredText(String text, int y, int color) {
        for (int index = 0; index < text.length(); index++) {
            int x = centerX(text.length()) + fontHeight(3) * 7 / 6 * index;
            String ch = text.substring(index, index + 1);
            int tint = 0;
            if (index == cursorSlot) {
                tint = color;
            }
            drawWordLabel(ch, tint, x, y);
        }
        // Past this point, blank the destination cells of letters still in flight, but only when
        // drawing the row that the current mode (checkpointX) targets.
        if ((checkpointX != 0 || y != bottomRowIndex) && (1 != checkpointX || y != platformCount) && (2 != checkpointX || y != platformCount)) {
            return;
        }

        for (int index = 0; index < gridSize; index++) {
            if (platformX[index * 2 + 1] != -1) {
                int x2 = centerX(text.length()) + fontHeight(3) * 7 / 6 * platformX[index * 2 + 1];
                drawWordLabel(" ", color, x2, y);
            }
        }
    }

    private static int centerX(int length) {
        // 88 is half of the 176 px width, and a cell is fontHeight(3)*7/6 px. With a 12 px font a
        // cell is 14 px, so 5 cells start at 88 - 35 = 53.
        return 88 - (length * (fontHeight(3) * 7 / 6) >> 1);
    }

    private static void drawSlots() {
        for (int index = 0; index < platformW.length; index += 2) {
            if (platformW[index] != 0 || platformW[index + 1] != 0) {
                drawWordLabel(((char) platformX[index]) + "", 0, platformW[index] >> 16, platformW[index + 1] >> 16);
            }
        }

        for (int index = 0; index < checkpointsY.length; index += 2) {
            if (checkpointsY[index] != -1 || checkpointsY[index + 1] != -1) {
                if (index == 14) {
                    // Multiplier sprites start at 249 for bonusSlot 2, and the token follows the
                    // board's vertical slide.
                    drawImageAligned(bonusSlot - 2 + 249, checkpointsY[index] >> 16, (checkpointsY[index + 1] >> 16) + ((flashTimer >> 9)
                            + (crouchHeight >> 9)), 20, 0);
                } else {
                    drawNumber(10, checkpointsY[index] >> 16, checkpointsY[index + 1] >> 16);
                }
            }
        }

        // A bonusCountdown of -1 or 0 hides the counter.
        if (bonusCountdown > 0) {
            drawNumber(bonusCountdown, 88, 1);
        }
    }

    /**
     * Start x is centerX(x) + cell*slot and target x is centerX(y) + cell*col. mode picks the
     * rows: 0 moves from the answer row to the source row, 1 the reverse, 2 stays on the answer
     * row. slot must be below 7, because the arrays hold 7 pairs.
     */
    private static void setSlot(int x, int y, int value, int slot, int col, int mode) {
        int index = slot * 2;
        platformX[index] = value;
        platformX[index + 1] = col;
        platformY[index] = centerX(y);
        platformH[index] = centerX(x);
        platformH[index] += fontHeight(3) * 7 / 6 * slot;
        platformY[index] += fontHeight(3) * 7 / 6 * col;
        checkpointX = mode;
        switch (mode) {
            case 0:
                platformH[index + 1] = platformCount;
                platformY[index + 1] = bottomRowIndex;
                break;
            case 1:
                platformH[index + 1] = bottomRowIndex;
                platformY[index + 1] = platformCount;
                break;
            case 2:
                platformH[index + 1] = platformCount;
                platformY[index + 1] = platformCount;
        }
        bonusFrames = 1;
        // platformW holds the moving position as 16.16 fixed point. A pair that is exactly 0
        // counts as idle everywhere.
        platformW[index] = platformH[index] << 16;
        platformW[index + 1] = platformH[index + 1] << 16;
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
        String text = null;
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < count; index++) {
            // Each value becomes one char, so 32 shows as a blank cell.
            buffer.append((char) values[index]);
        }
        text = buffer.toString();
        return text;
    }

    private static void updateRows() {
        if (lastWordTime == 0) {
            return;
        }
        int startRow = hintIndex;
        if (difficulty == 1) {
            startRow = gridSize;
        }
        int basePos = hintIndex;
        boolean done = true;
        // checkpointsY holds 8 pairs of 16.16 coordinates, and -1 marks an empty pair. Pair 7
        // (indices 14 and 15) is the multiplier image, and the others are per-letter tokens.
        for (int index = 0; index < checkpointsY.length >> 1; index++) {
            if (checkpointsY[index * 2 + 1] != -1) {
                done = false;
                if (frameCounter - lastWordTime < 800 + index * 200) {
                    checkpointsY[index * 2] = centerX(startRow) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index << 16;
                    checkpointsY[index * 2 + 1] = bottomRowIndex - 8 - (fontHeight(3) * 7 / 6 >> 1) << 16;
                    if (index == 7) {
                        bonusSlot = basePos - 2;
                        checkpointsY[14] = centerX(startRow) + fontHeight(3) * 7 / 6 * (1 + bonusSlot) << 16;
                        checkpointsY[15] = bottomRowIndex + (fontHeight(3) * 7 / 6 >> 1) << 16;
                    }
                } else if (frameCounter - lastWordTime < 1300 + index * 200) {
                    moveWordToSlot(index);
                    if (index == 7 && difficulty == 1) {
                        // Flight progress is (500 + t - index*200 - 1300) / 500, which runs from 0
                        // at t = 800 + index*200 to 1 at t = 1300 + index*200. Entry 2, for
                        // example, flies from 1200 to 1700 and ends on the bonus counter drawn at
                        // (88, 1).
                        checkpointsY[index * 2] = (centerX(startRow) + fontHeight(3) * 7 / 6 * (1 + bonusSlot) << 16) + ((88 - (centerX(startRow)
                                + fontHeight(3) * 7 / 6 * (1 + bonusSlot))) * (500 + (frameCounter - lastWordTime - index * 200 - 1300)) / 500 << 16);
                        checkpointsY[index * 2 + 1] = (bottomRowIndex + (fontHeight(3) * 7 / 6 >> 1) << 16) + ((1 - (bottomRowIndex
                                + (fontHeight(3) * 7 / 6 >> 1))) * (500 + (frameCounter - lastWordTime - index * 200 - 1300)) / 500 << 16);
                    } else {
                        checkpointsY[index * 2] = (centerX(startRow) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index << 16)
                                + ((88 - (centerX(startRow) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index)) * (500
                                        + (frameCounter - lastWordTime - index * 200 - 1300)) / 500 << 16);
                        checkpointsY[index * 2 + 1] = (bottomRowIndex - 8 - (fontHeight(3) * 7 / 6 >> 1) << 16)
                                + ((1 - (bottomRowIndex - 8 - (fontHeight(3) * 7 / 6 >> 1))) * (500 + (frameCounter - lastWordTime - index * 200 - 1300)) / 500
                                        << 16);
                    }
                } else {
                    checkpointsY[index * 2] = -1;
                    checkpointsY[index * 2 + 1] = -1;
                    if (index == 7) {
                        for (int row = 0; row < gridSize; row++) {
                            for (int col = 0; col < 10; col++) {
                                // Burst gridSize*10 particles from (88, 1) in 16.16. Velocities
                                // are (-2..2)*2048 per axis and lifetimes 300..699.
                                addObject(88 << 16, 65536, (randomNonNegative() % 5 - 2) * 2048, (randomNonNegative() % 5 - 2) * 2048, 268,
                                        300 + randomNonNegative() % 400);
                            }
                        }

                        // The multiplier token arriving multiplies the collected bonus. Every
                        // other token adds 10.
                        bonusCountdown *= bonusSlot;
                    } else {
                        bonusCountdown += 10;
                    }
                }
            }
        }

        if (done) {
            if (hasTimer == 0) {
                hasTimer = frameCounter;
            }
            // Count the bonus over into the score between 800 and 1300 ms
            if (frameCounter - hasTimer > 800 && frameCounter - hasTimer < 1300) {
                // Take back what the previous frame added before adding the new share, so the
                // score never counts the bonus twice. This relies on bonusCountdown equalling
                // bonusBase on the first frame of the window.
                bonusScore -= bonusBase - bonusCountdown;
                bonusCountdown = bonusBase - bonusBase * (frameCounter - hasTimer - 800) / 500;
                bonusScore += bonusBase * (frameCounter - hasTimer - 800) / 500;
                return;
            }
            if (frameCounter - hasTimer > 1300) {
                lastWordTime = 0;
                hasTimer = 0;
                bonusCountdown = -1;
                // Set the final total directly so the result does not depend on which frame times
                // fell inside the window.
                bonusScore = baseBonus + bonusBase;
                switch (difficulty) {
                    case 1:
                        finishRound();
                        break;
                    case 2:
                        showResult();
                }

                saveGame();
            }
        }
    }

    private static void updateSlots() {
        boolean done = false;
        updateRows();
        for (int index = 0; index < 14; index += 2) {
            if (platformW[index] != 0 || platformW[index + 1] != 0) {
                done = true;
                // Each step moves (start - target) * frameDelta / 256 px, so every flight takes
                // the same 256 frameDelta units whatever its length.
                platformW[index] -= (platformH[index] - platformY[index]) * (frameDelta << 8);
                platformW[index + 1] -= (platformH[index + 1] - platformY[index + 1]) * (frameDelta << 8);
                // Arrival means the position has reached or passed the target along the direction
                // of travel, tested per axis with the sign of start - target.
                if ((platformH[index] - platformY[index] < 0 ? -1 : 1) * (platformW[index] >> 16) <= (platformH[index] - platformY[index] < 0 ? -1 : 1)
                        * platformY[index] && (platformH[index + 1] - platformY[index + 1] < 0 ? -1 : 1) * (platformW[index + 1] >> 16) <= (platformH[index + 1]
                                - platformY[index + 1] < 0 ? -1 : 1) * platformY[index + 1]) {
                    // In difficulty 2, one arrival clears every flight at once and ends the loop.
                    if (difficulty == 2) {
                        clearSlots();
                        break;
                    }
                    platformW[index] = 0;
                    platformW[index + 1] = 0;
                    platformX[index] = 32;
                    bonusFrames = 0;
                    platformX[index + 1] = -1;
                }
            }
        }

        if (!done) {
            hinting = false;
        }
    }

    private static void initRows(int count, int x) {
        bonusCountdown = 0;
        hintIndex = count;
        for (int index = 0; index < count; index++) {
            checkpointsY[index * 2] = centerX(x) + (fontHeight(3) * 7 / 6 >> 1) + fontHeight(3) * 7 / 6 * index << 16;
            checkpointsY[index * 2 + 1] = bottomRowIndex - 8 - (fontHeight(3) * 7 / 6 >> 1) << 16;
        }
    }

    private static void setBonusSlot(int index, int x) {
        // Words under 4 letters get no multiplier. Otherwise it is length - 2, for example x4 for
        // six letters, and it is drawn one cell to the right of that letter index.
        if (index < 4) {
            checkpointsY[14] = -1;
            checkpointsY[15] = -1;
            bonusSlot = 1;
        } else {
            bonusSlot = index - 2;
            checkpointsY[14] = centerX(x) + fontHeight(3) * 7 / 6 * (1 + bonusSlot) << 16;
            checkpointsY[15] = bottomRowIndex + (fontHeight(3) * 7 / 6 >> 1) << 16;
        }
    }

    private static void drawNumber(int value, int x, int y) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        String text = buffer.toString();
        // Centring assumes 7 px per digit. Digit sprites are 253 + (c - '0'), so value must not be
        // negative.
        int px = x - (7 * text.length() >> 1);
        for (int index = 0; index < text.length(); index++) {
            drawImageAligned(253 + (text.charAt(index) - 48), px, y, 20, 0);
            px += getImageWidth(253 + (text.charAt(index) - 48));
        }
    }

    private static void moveWordToSlot(int index) {
        // hinting stays set while any token is in flight. updateSlots clears it once no flight
        // remains.
        hinting = true;
        if (difficulty != 1) {
            return;
        }
        if (index >= gridSize) {
            return;
        }
        if (rowSource[index] == 32) {
            return;
        }
        for (int slot = 0; slot < gridSize; slot++) {
            // A value of 32 (space) marks an empty answer slot. The letter takes the first one and
            // leaves a space in its source.
            if (answerSlots[slot] == 32) {
                answerSlots[slot] = rowSource[index];
                setSlot(maxSlots, answerSlots.length, rowSource[index], index, slot, 1);
                rowSource[index] = 32;
                filledSlots--;
                break;
            }
        }
    }

    private static void initWords() {
        bannerActive = false;
        dragLocked = false;
        bannerOffset = 0;
        bannerY = 0;
        rowSource = new int[gridSize];
        resetWords();
        setBonusSlot(0, 0);
    }

    private static void resetWords() {
        maxSlots = gridSize;
        for (int index = 0; index < gridSize; index++) {
            rowSource[index] = 32;
        }

        cursorSlot = 0;
        filledSlots = 0;
        isVisible = false;
        flashing = false;
        if (!hintShown2) {
            hasWon = false;
        }
    }

    private static void updateLayout() {
        // bottomRowIndex is the midpoint between the board top + 10 and the bar top. platformCount
        // is the bar top plus half the bar, + 1. With a 12 px font the bar is 14 + 7 = 21 px, its
        // top is 220 - 12 - 21 = 187, and platformCount = 187 + 10 + 1 = 198.
        bottomRowIndex = getBoardTop() + 10 + (220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1))
                - (getBoardTop() + 10) >> 1) + 1;
        platformCount = 220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1)) + (fontHeight(3) * 7 / 6
                + (fontHeight(3) * 7 / 6 >> 1) >> 1) + 1;
        updateSlots();
        updateDialog();
        updateScrollBounds();
        // Wait for any confirm dialog to close before moving on to the next level.
        if (bannerActive && !isConfirmDialog) {
            startNextLevel();
            bannerActive = false;
        }
    }

    private static void render() {
        if (bonusA) {
            layoutText2();
            if (combo == 0 && dashTimer == 0) {
                return;
            }
        }

        drawScoreHud();
        drawLines(220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1)) + ((flashTimer >> 9) + (crouchHeight >> 9)), 0, 87960,
                59368, 102584, 96683);
        fontHeight(3);
        drawLetterSlots();
        drawProgressBar(26214, 16777215, 16755200, 43519);
        if (!hasKey) {
            drawIntChars(answerSlots, platformCount + ((flashTimer >> 9) + (crouchHeight >> 9)));
            if (!hasWon) {
                drawCenteredText(intArrayToString(rowSource), bottomRowIndex + ((flashTimer >> 9) + (crouchHeight >> 9) >> 1), 0);
            }
        }

        if (bonusB) {
            for (int index = 0; index < answerSlots.length; index++) {
                int x = (multiplier >> 9) + centerX(answerSlots.length) + fontHeight(3) * 7 / 6 * index;
                drawWordLabel(((char) answerSlots[index]) + "", 0, x, platformCount);
            }

            if (bonusState != 0) {
                for (int index = 0; index < rowSource.length; index++) {
                    int x2 = (bonusState >> 9) + centerX(rowSource.length) + fontHeight(3) * 7 / 6 * index;
                    drawWordLabel(((char) rowSource[index]) + "", 0, x2, bottomRowIndex);
                }
            }
        }

        drawSlots();
        drawDialog();
        drawScrollingTitles();
    }

    private static void handleKeys(int keys) {
        if (containsShort(keys, 131076)) {
            moveCursorBack();
        }

        if (containsShort(keys, 131078)) {
            moveCursorForward();
        }

        if (containsShort(keys, 131072)) {
            placeLetterOnSlot();
        }

        if (containsShort(keys, 131074)) {
            clearSlots();
            removeLastLetter();
        }

        // Shuffling returns at once, so a submit or list key in the same frame is ignored.
        if (containsShort(keys, 44)) {
            scrambleGrid(true);
            if (answerSlots[cursorSlot] == 32) {
                moveCursorForward();
            }
            return;
        }

        if (containsShort(keys, 131083)) {
            // Submitting with no letters placed is ignored.
            if (filledSlots == 0) {
                return;
            }
            clearSlots();
            submitAnswer();
        }

        if (containsShort(keys, 98)) {
            openWordList();
            return;
        }

        if (!bannerActive && containsShort(keys, 131083) && filledCount > 0 && isVisible) {
            isVisible = false;
        }
    }

    private static void checkWordDone() {
        // The round ends when the stage is cleared, when all gridSize slots fill without
        // autoAdvance, or when fireDelay reaches bulletSpeed, the number of words in the list.
        if (checkStageClear() || (!autoAdvance && filledCount == gridSize) || bulletSpeed == fireDelay) {
            spawnParticles();
            if (!tryStartGame()) {
                bannerActive = true;
            }
        }
    }

    private static void spawnParticles() {
        for (int index = 0; index < gridSize; index++) {
            for (int count = 0; count < cursorSpeed; count++) {
                // gridSize*cursorSpeed particles start at x 88..98, y 110, in 16.16.
                addObject(20 + 68 + randomNonNegative() % 11 << 16, 110 << 16, (randomNonNegative() % 5 - 2) * 2048, (randomNonNegative() % 5 - 2)
                        * 2048, 268, 300 + randomNonNegative() % 400);
            }
        }
    }

    private static void clearWords() {
        if (rowSource != null) {
            rowSource = null;
        }
    }

    private static void startNextLevel() {
        resetKeys();
        hasWon = true;
        // 225280 >> 9 = 440 px.
        bannerOffset = 225280;
        bannerY = 0;
        stopAllSounds();
        playSound(2, 1);
        clearSoftKey();
        isBossPhase = true;
        colorDelta = -1;
        saveGame();
    }

}
