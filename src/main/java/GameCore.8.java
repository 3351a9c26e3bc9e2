import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCore extends GameCanvas implements Runnable {
    public static int[] levelTable;
    public static int gameState;
    public static int gameSubState;
    public static int fontIndex;
    public static Image[] sprites = new Image[270];
    public static byte[] spriteData;
    public static boolean dataLoaded = false;
    public static int currentTrack = -1;
    public static int nextTrack = -1;
    public static int levelIndex;
    public static int currentTime;
    public static int frameDelta;
    public static int menuIndex;
    public static byte[] itemLevels;
    public static byte[] saveData;
    public static boolean soundOn;
    public static int loadStep;
    public static DataInputStream dataStream;
    public static String[] texts = new String[100];
    public static int textCount = 0;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static int screenMode;
    public static int pauseState;
    public static int messageLineCount;
    public static int messageBoxX;
    public static int messageBoxY;
    public static int messageBoxWidth;
    public static int messageBoxHeight;
    public static int messageTextX;
    public static int messageTextY;
    public static int messageFirstLine;
    public static int messageLastLine;
    public static String statusText;
    public static int menuCursor;
    public static int gameType;
    public static int menuScroll;
    public static short[] sineTable;
    public static boolean countersHidden;
    public static boolean wordHidden;
    public static boolean clipToLines;
    public static int itemSlot;
    public static int itemX;
    public static int itemY;
    public static boolean showItem;
    public static int wordResult;
    public static String resultText;
    public static int[] letterPool;
    public static int[] totalCounts;
    public static int[] foundCounts;
    public static int foundWords;
    public static int totalWords;
    public static int roundStartTime;
    public static int letterCount;
    public static int introOffset;
    public static int panelOffset;
    public static boolean transitionActive;
    public static int outroOffset;
    public static int panelBounce;
    public static int counterOffsetX;
    public static int wordOffsetX;
    public static int poolY;
    public static int wordY;
    public static int scrollPosition;
    public static int scoreTime;
    public static int scoreStep;
    public static int scoreFrame;
    public static boolean lettersReturned;
    public static boolean wrongWord;
    public static int pointsGained;
    public static int[] typedLetters;
    public static int maxTyped;
    public static int poolCursor;
    public static int typedCount;
    public static boolean fullWordFound;
    public static boolean bannerVisible;
    public static boolean scoreAnimating;
    public static int bannerLine2Y;
    public static int bannerLine1Y;
    public static int effectTimer;
    public static int effectStep;
    public static int[] scrambledWord;
    public static int swapCursor;
    public static int slideStartTime;
    public static int oldWordTime;
    public static String currentWord;
    public static String displayedWord;
    public static boolean holdRound;
    public static int cursorFrame;
    public static int wordLength;
    public static boolean wordSkipped;
    public static boolean advancePending;
    public static boolean messageOpen;
    public static boolean popupActive;
    public static boolean messageHighlighted;
    public static int popupStartTime;
    public static int popupY;
    public static int messageTextOffset;
    public static int[] particles;
    public static int particleCount;
    public static int particleSeed;
    public static int particleTime;
    public static int particleAreaWidth;
    public static int particleAreaHeight;
    public static boolean particlesActive;
    public static int particleMode;
    public static int[] actionValues;
    public static int score;
    public static int displayedScore;
    public static int selectedSlot;
    public static boolean customWordMode;
    public static boolean tutorialMode;
    public static int itemLevel;
    public static int itemFrame;
    public static int bonusEndTime;
    public static int multiplier;

    // Positions are fixed point with 10 fractional bits
    private static void updateBanner() {
        if (!bannerVisible) {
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
        if (bannerVisible && !tutorialMode) {
            String line1 = texts[94];
            for (int index = 0; index < line1.length(); index++) {
                // Each letter sits one cell (font height * 7 / 6, e.g. 14 for height 12) right of
                // the last. The phase steps 30 of the 512 table entries per letter, so the letters
                // ripple. sineTable holds shorts, so the swing is at most about half a cell.
                drawChar(line1.substring(index, index + 1), 2, centeredX(line1.length()) + fontHeight(3) * 7 / 6 * index,
                        (fontHeight(3) * 7 / 6 * sineTable[currentTime + 30 * index & 0x1ff] >> 16) + (bannerLine1Y >> 10));
            }
            String line2 = texts[95];
            for (int index = 0; index < line2.length(); index++) {
                drawChar(line2.substring(index, index + 1), 2, centeredX(line2.length()) + fontHeight(3) * 7 / 6 * index,
                        (fontHeight(3) * 7 / 6 * sineTable[currentTime + 30 * index & 0x1ff] >> 16) + (bannerLine2Y >> 10));
            }
            return;
        }
    }

    private static void drawStripedBar(int y, int height, int fillColor, int edgeColor, int innerColor, int innermostColor) {
        // Height 0 means one and a half cells; e.g. a 14-pixel cell gives 14 + 7 = 21.
        if (height == 0) {
            height = fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1);
        }
        backGraphics.setColor(fillColor);
        backGraphics.fillRect(0, y, 176, height);
        // Edge lines go on the outer rows, then 2 and 4 pixels in from each side.
        backGraphics.setColor(edgeColor);
        drawHLine(0, y, 176);
        drawHLine(0, y - 1 + height, 176);
        backGraphics.setColor(innerColor);
        drawHLine(0, y + 2, 176);
        drawHLine(0, y - 3 + height, 176);
        backGraphics.setColor(innermostColor);
        drawHLine(0, y + 4, 176);
        drawHLine(0, y - 5 + height, 176);
    }

    private static void typeSelectedLetter() {
        // Nothing is typed once maxTyped letters are in place.
        if (typedCount > maxTyped - 1) {
            return;
        }
        playSound(5, 1);
        // The move starts before the slot is set to 32, because it is passed the letter still in
        // the pool.
        startLetterMove(letterPool.length, maxTyped, letterPool[poolCursor], poolCursor, typedCount, 0);
        typedLetters[typedCount] = letterPool[poolCursor];
        letterPool[poolCursor] = 32;
        typedCount++;
        updateTypedDisplay(typedCount, letterCount);
        // The cursor's slot is now empty, so the cursor moves on to a letter.
        nextPoolLetter();
    }

    // Moves the cursor to the next pool slot that still holds a letter
    private static void nextPoolLetter() {
        if (typedCount > maxTyped - 1) {
            return;
        }
        // The loop only ends on a slot that is not 32 (the empty marker), so it must not run while
        // every pool slot is empty.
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
        // The same rule applies here: at least one pool slot must still hold a letter.
        do {
            if (--poolCursor < 0) {
                poolCursor = letterCount - 1;
            }
        } while (letterPool[poolCursor] == 32);
    }

    private static void submitTypedWord() {
        // Read the word now, because returnTypedLetters below resets every typed slot to 32 and
        // the message still needs the word.
        String typedWord = lettersToString(typedLetters);
        checkWord(typedLetters);
        // A word using all letters in game type 1 ends the round. A bonusEndTime of -1 stays -1;
        // any other value moves to 800 ms from now. The scoring below still runs.
        if (wordResult == letterCount && gameType == 1) {
            if (bonusEndTime != -1) {
                bonusEndTime = currentTime + 800;
            }
            fullWordFound = true;
            finishRound();
        }
        if (wordResult > 0) {
            displayedScore = score;
            // Each unit of wordResult is worth 10 points, multiplied when multiplier is above 1;
            // e.g. 6 with multiplier 3 gives 180.
            pointsGained = 10 * wordResult;
            if (multiplier > 1) {
                pointsGained *= multiplier;
            }
            scoreAnimating = true;
            playSound(1, 1);
            scoreTime = currentTime;
            startScoreEffect(typedCount, letterCount);
            return;
        }
        // -1 plays the same sound as a scoring word and leaves wrongWord unset. Any other
        // non-positive result counts as a wrong word.
        if (wordResult == -1) {
            playSound(1, 1);
        } else {
            wrongWord = true;
            playSound(4, 1);
        }
        returnTypedLetters();
        String message;
        if (wordResult == 0) {
            message = texts[91];
        } else {
            // Results below -1 return the letters but show no message.
            if (wordResult != -1) {
                return;
            }
            message = texts[92];
        }
        showMessage(formatText(message.toLowerCase(), typedWord.toUpperCase(), 1), true);
    }

    // Puts every typed letter back into the first free pool slots
    private static void returnTypedLetters() {
        // Letters stay typed after a positive result.
        if (wordResult > 0) {
            return;
        }
        lettersReturned = true;
        int firstFree = 0;
        for (int typedIndex = 0; typedIndex < letterCount; typedIndex++) {
            if (typedLetters[typedIndex] != 32) {
                // Each letter goes to the lowest empty pool slot from firstFree on, so returned
                // letters keep their typed order.
                for (int poolIndex = firstFree; poolIndex < letterCount; poolIndex++) {
                    if (letterPool[poolIndex] == 32) {
                        letterPool[poolIndex] = typedLetters[typedIndex];
                        startLetterMove(maxTyped, letterPool.length, typedLetters[typedIndex], typedIndex, poolIndex, 1);
                        break;
                    }
                }
                firstFree++;
            }
            typedLetters[typedIndex] = 32;
        }
        typedCount = 0;
        // Both counts at 0 clear the typed display.
        updateTypedDisplay(typedCount, typedCount);
    }

    private static void removeLastLetter() {
        if (typedCount < 1) {
            return;
        }
        playSound(6, 1);
        lettersReturned = true;
        // The letter returns to the highest-numbered empty pool slot. If no slot is empty nothing
        // moves, but the sound still plays and lettersReturned is still set.
        int poolIndex = letterPool.length - 1;
        while (poolIndex > -1) {
            if (letterPool[poolIndex] != 32) {
                poolIndex--;
                continue;
            }
            startLetterMove(maxTyped, letterPool.length, typedLetters[typedCount - 1], typedCount - 1, poolIndex, 1);
            letterPool[poolIndex] = typedLetters[typedCount - 1];
            typedLetters[typedCount - 1] = 32;
            typedCount--;
            updateTypedDisplay(typedCount, letterCount);
            break;
        }
        // If the cursor rests on an empty slot, move it to a letter.
        if (letterPool[poolCursor] == 32) {
            nextPoolLetter();
        }
    }

    private static void skipRound() {
        typedCount = 0;
        // A wordResult of 7 records the time spent on the round instead of the stored action
        // value.
        if (wordResult == 7) {
            recordAction(4, currentTime - roundStartTime);
        } else {
            recordAction(2, actionValues[2]);
        }
        if (!tutorialMode) {
            // Outside the tutorial a new round starts at once. If the full word was found,
            // texts[87] is shown instead.
            if (!fullWordFound) {
                newRound();
                return;
            }
            showMessage(texts[87], true);
        }
    }

    private static void initScrambleMode() {
        advancePending = false;
        // This centres a font-height row between 10 pixels below the word area and the 220-pixel
        // screen bottom. E.g. top 100 and font height 12 give 110 + (98 >> 1) = 159.
        wordY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        poolY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        cursorFrame = 0;
        holdRound = false;
        wordSkipped = false;
        swapCursor = 0;
        if (customWordMode) {
            // Custom words keep their character codes as letter values.
            scrambledWord = new int[currentWord.length()];
            for (int index = 0; index < currentWord.length(); index++) {
                scrambledWord[index] = currentWord.charAt(index);
            }
        } else {
            scrambledWord = pickScrambledWord();
            currentWord = lettersToString(scrambledWord);
        }
        wordLength = scrambledWord.length;
        displayedWord = lettersToString(scrambledWord);
        updateTypedDisplay(0, 0);
        slideStartTime = 0;
        oldWordTime = 0;
    }

    private static void newScrambledWord() {
        resetWordState();
        scrambledWord = null;
        scrambledWord = pickScrambledWord();
        wordLength = scrambledWord.length;
        displayedWord = lettersToString(scrambledWord);
        swapCursor = 0;
    }

    private static void updateScrambleMode() {
        wordY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        poolY = wordAreaTop() + 10 + (220 - fontHeight(3) - (wordAreaTop() + 10) >> 1);
        // Slides last 500 ms. Clearing slideStartTime ends the slide and lets keys through again.
        if (currentTime - slideStartTime > 500) {
            slideStartTime = 0;
        }
        if (currentTime - oldWordTime > 500) {
            oldWordTime = 0;
            if (holdRound) {
                holdRound = false;
            }
        }
        updatePopup();
        updateTransition();
        updateBanner();
        // The next word waits until any popup has closed.
        if (advancePending && !popupActive) {
            advanceWord();
            advancePending = false;
        }
    }

    private static void drawGame() {
        if (transitionActive) {
            drawTransition();
            // During the transition, the word and counters are drawn only while the panel slides
            // in or out. Panel offsets have 9 fractional bits.
            if (introOffset != 0 || outroOffset != 0) {
                if (!bannerVisible) {
                    drawScrambledWord((panelOffset >> 9) + (panelBounce >> 9));
                }
                fontHeight(3);
                drawCounters();
            }
            return;
        }
        drawBackdrop();
        fillBackground(4849664, 16777215, 16754073, 14885926);
        if (!bannerVisible) {
            drawScrambledWord(0);
        }
        fontHeight(3);
        drawCounters();
        if (!countersHidden && !bannerVisible && !wordHidden) {
            drawLetterPool();
        }
        drawMessageBox();
        drawBanner();
    }

    private static int wordAreaTop() {
        int top = 1 + fontHeight(3) + 2 + 10 + 3 + 6 + fontHeight(3) + ((panelOffset >> 9) + (panelBounce >> 9));
        // With more than five letters, a second counter row is added, which pushes the word area
        // down.
        if (letterCount > 5) {
            return top + 2 + 6 + fontHeight(3);
        }
        return top;
    }

    // Draws the found/total counter for each word length with its progress pips
    private static void drawCounters() {
        int barHeight = 19 + fontHeight(3);
        int firstRowY;
        int rowY = firstRowY = 1 + fontHeight(3) + 3 + 5;
        if (letterCount > 5) {
            barHeight += 8 + fontHeight(3);
        }
        if (gameType == 1) {
            drawStripedBar(1 + fontHeight(3) + 2 + ((panelOffset >> 9) + (panelBounce >> 9)), barHeight, 87960, 59368, 102584, 96683);
        } else if (gameType == 2) {
            drawStripedBar(1 + fontHeight(3) + 2 + ((panelOffset >> 9) + (panelBounce >> 9)), barHeight, 4849664, 12787713, 10819585, 8457728);
        }
        if (countersHidden && (introOffset != 0 || outroOffset != 0)) {
            return;
        }
        // Counter c has 3 + c pips and is shown only while 3 + c does not exceed letterCount; five
        // letters give counters 0 to 2.
        for (int counter = 0; counter < 5; counter++) {
            if (counter > letterCount - 3) {
                return;
            }
            String withFound;
            String label = formatText(withFound = formatText(texts[99], new StringBuffer().append(foundCounts[counter]).toString(), 1),
                    new StringBuffer().append(totalCounts[counter]).toString(), 2);
            // Counters 3 and 4 go on the second row.
            if (counter > 2) {
                rowY = firstRowY + 6 + 2 + fontHeight(3);
            }
            int centerX = counterX(counter) + (counterOffsetX >> 9);
            drawText(3, label, centerX, rowY + 6 + 1 + ((panelOffset >> 9) + (panelBounce >> 9)), 17);
            // Pips are 6 pixels apart and centred on centerX; e.g. counter 1 spans 24 pixels
            // starting at centerX - 12.
            int halfWidth = (3 + counter) * 6 >> 1;
            for (int pip = 0; pip < 3 + counter; pip++) {
                if (totalCounts[counter] != 0 && foundCounts[counter] != totalCounts[counter]) {
                    // Filled pips are the found fraction rounded down; e.g. 2 of 5 found on 4 pips
                    // fills 1. A finished counter, or one with total 0, is drawn all filled, so
                    // the division never sees 0.
                    if ((3 + counter) * foundCounts[counter] / totalCounts[counter] > pip) {
                        drawImage(246, centerX - halfWidth + pip * 6, rowY + ((panelOffset >> 9) + (panelBounce >> 9)), 20, 0);
                    } else {
                        drawImage(245, centerX - halfWidth + pip * 6, rowY + ((panelOffset >> 9) + (panelBounce >> 9)), 20, 0);
                    }
                } else {
                    drawImage(246, centerX - halfWidth + pip * 6, rowY + ((panelOffset >> 9) + (panelBounce >> 9)), 20, 0);
                }
            }
        }
    }

    /**
     * The first row has three columns, centred at 29, 88 and 147 across the 176-pixel screen. The
     * second row has one counter centred at 88 for six letters, or two at 58 and 118.
     */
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
        // advancePending makes the next word wait for any popup to close.
        if (roundTimeUp() || foundWords == totalWords) {
            advancePending = true;
            finishRound();
            slideStartTime = 0;
        }
    }

    private static void handleScrambleKeys(int keys) {
        // Keys are ignored while a new word slides in.
        if (slideStartTime != 0) {
            return;
        }
        wordSkipped = false;
        if (keyHit(keys, 44)) {
            currentWord = lettersToString(scrambledWord);
            loadNextScrambledWord();
            return;
        }
        if (keyHit(keys, 131072)) {
            // Keep the left letter before it is overwritten. Both moves start from the unswapped
            // positions.
            int swapped = scrambledWord[swapCursor];
            stopLetterMoves();
            startLetterMove(scrambledWord.length, scrambledWord.length, scrambledWord[swapCursor], swapCursor, swapCursor + 1, 2);
            startLetterMove(scrambledWord.length, scrambledWord.length, scrambledWord[swapCursor + 1], swapCursor + 1, swapCursor, 2);
            scrambledWord[swapCursor] = scrambledWord[swapCursor + 1];
            scrambledWord[swapCursor + 1] = swapped;
            playSound(7, 1);
        }
        if (keyHit(keys, 131083)) {
            displayedWord = lettersToString(scrambledWord);
            int result;
            if ((result = checkWord(scrambledWord)) != 0) {
                if (result == -1) {
                    if (!popupActive) {
                        showMessage(formatText(texts[92], displayedWord.toUpperCase(), 1), true);
                    }
                } else {
                    displayedScore = score;
                    pointsGained = 10 * result;
                    playSound(1, 1);
                    scoreTime = currentTime;
                    startScoreEffect(wordLength, wordLength);
                }
            } else {
                playSound(4, 1);
                if (!popupActive) {
                    showMessage(formatText(texts[91], displayedWord.toUpperCase(), 1), true);
                }
            }
        }
        if (keyHit(keys, 131076)) {
            swapCursor--;
            clampSwapCursor();
        }
        if (keyHit(keys, 131078)) {
            swapCursor++;
            clampSwapCursor();
        }
    }

    private static void clampSwapCursor() {
        // swapCursor stays between 0 and length - 2, so the pair at swapCursor and swapCursor + 1
        // exists.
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
        if (!wordHidden && (!countersHidden || wordOffsetX != 0)) {
            int wordX = 88 - (wordLength * (fontHeight(3) * 7 / 6) >> 1);
            if (slideStartTime != 0) {
                // The slide offset falls from 176 to 0 over 500 ms. At 250 ms the word sits 88
                // pixels right of its centred place.
                wordX = 88 - (wordLength * (fontHeight(3) * 7 / 6) >> 1) + 176 - 176 * (currentTime - slideStartTime) / 500;
            }
            drawLetters(scrambledWord, (wordOffsetX >> 9) + wordX, wordY + yOffset);
            if (oldWordTime != 0) {
                // The old word is timed from slideStartTime too, which loadNextScrambledWord sets
                // together with oldWordTime.
                int oldWordX = 88 - (displayedWord.length() * (fontHeight(3) * 7 / 6) >> 1) + 176 - 176 * (currentTime - slideStartTime) / 500;
                // Drawn a full screen width further left, the old word leaves as the new one
                // enters.
                drawLetters(displayedWord, oldWordX - 176, wordY + yOffset);
            }
            if (slideStartTime == 0 && selectedSlot == -1) {
                // The cursor sits on the boundary between the letters at swapCursor and swapCursor
                // + 1.
                int cursorX = (wordOffsetX >> 9) + 88 - (wordLength * (fontHeight(3) * 7 / 6) >> 1) + (swapCursor + 1) * (fontHeight(3) * 7 / 6);
                drawImage(263 + cursorFrame, cursorX, wordY + yOffset, 3, 0);
            }
            return;
        }
    }

    private static void skipScrambledWord() {
        // This blocks a second skip until handleScrambleKeys clears the flag on its next pass.
        if (wordSkipped) {
            return;
        }
        wordSkipped = true;
        loadNextScrambledWord();
        if (wordResult == 7) {
            recordAction(4, currentTime - roundStartTime);
        } else {
            recordAction(3, actionValues[3]);
        }
        if (!tutorialMode) {
            checkRoundComplete();
        }
    }

    private static void loadNextScrambledWord() {
        if (foundWords == totalWords) {
            return;
        }
        // The outgoing word is kept in displayedWord so it can slide out while the new one slides
        // in.
        displayedWord = lettersToString(scrambledWord);
        scrambledWord = null;
        scrambledWord = pickScrambledWord();
        currentWord = lettersToString(scrambledWord);
        wordLength = scrambledWord.length;
        // The new word may be shorter, so the cursor is clamped again.
        clampSwapCursor();
        slideStartTime = currentTime;
        oldWordTime = currentTime;
    }

    // Width in the high 16 bits, height in the low 16 bits
    private static int letterCellSize() {
        if (tutorialMode) {
            // The tutorial cell is fixed: 1441816 packs width 22 and height 24.
            return 1441816;
        }
        return fontHeight(3) * 7 / 6 << 16 | fontHeight(3) * 7 / 6;
    }

    private static void drawItemIcon(int x, int y) {
        int unusedFrame = 0;
        if (tutorialMode) {
            int iconRow;
            // Icons come three frames per row. Levels 0 and 1 share row 0, levels 2 and 3 share
            // row 1, and each higher level has its own row.
            if (itemLevel < 2) {
                iconRow = 0;
            } else if (itemLevel < 4) {
                iconRow = 1;
            } else {
                iconRow = itemLevel - 2;
            }
            drawImage(42 + iconRow * 3 + itemFrame - 1, x, y, 20, 0);
        }
        if (showItem) {
            // Item levels are stored from index 4 on, so slot 1 reads index 4. Level 0 shows icon
            // 41.
            if (itemLevels[itemSlot - 1 + 4] > 0) {
                int iconRow;
                if (itemSlot - 1 < 2) {
                    iconRow = 0;
                } else if (itemSlot - 1 > 1 && itemSlot - 1 < 4) {
                    iconRow = 1;
                } else {
                    iconRow = itemSlot - 3;
                }
                drawImage(42 + iconRow * 3 + itemLevels[itemSlot - 1 + 4] - 1, 88, itemY, 33, 0);
                return;
            }
            drawImage(41, 88, itemY, 33, 0);
        }
    }

    private static void showHighlightedMessage(String text, boolean popup) {
        messageTextOffset = 0;
        showMessage(text, popup);
        messageHighlighted = true;
    }

    private static void showMessage(String text, boolean popup) {
        clearMessage();
        messageHighlighted = false;
        popupY = 0;
        popupActive = popup;
        messageTextOffset = 6;
        // A popup starts one box height above the top, with 9 fractional bits, and drops in by
        // itself. Otherwise the game halts and the box stays until a key closes it.
        if (popup) {
            layoutText(3, text, 11, 27, 154, 164, 5, 6, 15, true);
            messageOpen = false;
            popupStartTime = currentTime;
            popupY = -(messageBoxHeight << 9);
            return;
        }
        haltGame();
        layoutText(3, text, 11, 27, 154, 164, 5, 6, 12, true);
        messageOpen = true;
        popupStartTime = 0;
    }

    private static void closePopup() {
        popupY = -(messageBoxHeight << 9);
        wrongWord = false;
        popupActive = false;
        fullWordFound = false;
        // In game type 1, closing the popup starts a new round unless holdRound is set.
        if (!holdRound) {
            switch (gameType) {
                case 1:
                    newRound();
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
            if (currentTime - popupStartTime > 1500) {
                closePopup();
                return;
            }
            // popupY has 9 fractional bits, so the box drops frameDelta / 2 pixels per update
            // until it is centred on popupRestY().
            popupY += frameDelta << 8;
            if (popupY >> 9 > popupRestY() - (messageBoxHeight >> 1)) {
                popupY = popupRestY() - (messageBoxHeight >> 1) << 9;
            }
            return;
        }
    }

    private static void drawMessageBox() {
        if (!messageOpen && !popupActive) {
            return;
        }
        int fillColor = 0;
        int borderColor = 0;
        int textColor = 16777215;
        if (tutorialMode) {
            fillColor = 878240;
            borderColor = 16777215;
        } else if (gameType == 1) {
            fillColor = 87960;
            borderColor = 59368;
        } else if (gameType == 2) {
            fillColor = 4849664;
            borderColor = 12787713;
        }
        if (popupActive) {
            // Positive results and 0 each replace the theme fill with their own colour; other
            // results keep it.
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
            setClip(88 - (messageBoxWidth >> 1), popupY >> 9, messageBoxWidth, messageBoxHeight);
            drawMessageLines(messageFirstLine, 17, (popupY >> 9) + messageTextOffset, messageLastLine);
            // Reset the clip to the full 176x220 screen so later drawing is not cut off.
            setClip(0, 0, 176, 220);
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
            // With clipToLines set, only messageLineCount lines of text show.
            if (clipToLines) {
                setClip(messageBoxX, messageBoxY + messageTextOffset, messageBoxWidth, messageLineCount * fontHeight(3));
            } else {
                setClip(messageBoxX, messageBoxY + messageTextOffset, messageBoxWidth, messageBoxHeight);
            }
            drawMessageLines(messageFirstLine, messageTextX, messageTextY, messageLastLine);
            setClip(0, 0, 176, 220);
        }
    }

    private static void handleMessageKeys(int keys) {
        if (!messageOpen) {
            return;
        }
        if (keyHit(keys, 131072)) {
            scrollMessage(3);
            return;
        }
        if (keyHit(keys, 131074)) {
            scrollMessage(1);
            return;
        }
        if (keyHit(keys, 196616) || keyHit(keys, 43)) {
            // Closing also clears clipToLines, so the next message is clipped to the whole box.
            clipToLines = false;
            messageOpen = false;
        }
    }

    // Room for 100 particles of 19 ints each
    private static void allocParticles() {
        particles = new int[1900];
    }

    private static void initParticles(int effect) {
        particleSeed = nextRandom();
        particleTime = 0;
        particleAreaWidth = 176;
        particleAreaHeight = 220;
        particlesActive = true;
        if (effect != 0) {
            particleMode = 1;
        } else {
            particleMode = 0;
        }
        particleCount = 0;
        int[] table = loadTable(0, 62, 4940, (int[]) null);
        // Clear all 100 slots so no fields from the previous effect remain past particleCount.
        for (int index = 0; index < 1900; index++) {
            particles[index] = 0;
        }
        // Table rows hold 19 ints like a particle: field 0 picks the effect and field 2 gives how
        // many copies to spawn. The copies for one effect must total at most 100, or the writes
        // run past the array.
        for (int row = 0; row < table.length; row += 19) {
            if (table[row] == effect) {
                for (int copy = 0; copy < table[row + 2]; copy++) {
                    for (int field = 0; field < 19; field++) {
                        // -1 in the table asks for a random value
                        if (table[row + field] == -1) {
                            // Fields 16 and 17 get a random value from 1 to 64. Any other random
                            // field gets an x of 0 to 175 in 16.16 fixed point.
                            if (field != 16 && field != 17) {
                                particles[19 * particleCount + field] = nextRandom() % 176 << 16;
                            } else {
                                particles[19 * particleCount + field] = nextRandom() % 64 + 1;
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
        // This maps stored positions and sizes from the last particle area onto the 176x220
        // screen, then records the screen as the current area.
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
}
