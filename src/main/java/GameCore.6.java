import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCore extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int stateCode;
    public static int subStateCode;
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    public static byte[] dataBuf = new byte[0x9b34];
    public static int loadStep;
    public static Image[] sprites = new Image[270];
    /**
     * Font constants: FACE_PROPORTIONAL (64), STYLE_BOLD (1), SIZE_MEDIUM (0). The next font uses
     * SIZE_LARGE (16).
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldCenterFont = Font.getFont(64, 1, 16);
    public static Graphics screenGraphics = null;
    public static int tickCount;
    public static int frameCounter;
    public static int frameDelta;
    public static int frameStart;
    public static int frameTime;
    public static int frameSleep;
    public static byte[] cellState;
    public static short[] codeTable;
    public static boolean paused;
    public static DataInputStream resourceStream;
    public static String[] stringTable = new String[100];
    public static int[] keyQueue = new int[20];
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static boolean exitRequested;
    public static boolean hideSelectionBar;
    public static boolean dialogOpen;
    public static int[] levelStatus = new int[5];
    public static int chapterCount;
    public static int menuStart;
    public static int menuEnd;
    public static int comboCount;
    public static int menuScroll;
    public static int menuStep;
    public static int menuCursor;
    public static int[] scoreData;
    public static String[] labels;
    public static short[] lineOffsets = new short[150];
    public static short[] imageSpans = new short[20];
    public static short[] lineLengths = new short[150];
    public static int rowCount;
    public static int cellHeight;
    public static int dialogBottom;
    public static int cacheX;
    public static int cacheY;
    public static int cacheWidth;
    public static int cacheHeight;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textAreaTop;
    public static int textAreaBottom;
    public static int lineHeight;
    public static int scrollOffset;
    public static int activeLevel;
    public static int optionIndex;
    public static int optionCount;
    public static int difficulty;
    public static short[] sineTable;
    public static boolean hasKey;
    public static boolean isInvincible;
    public static boolean isHurt;
    public static boolean demoMode;
    public static int bonusTimer;
    public static int bonusIndex;
    public static int animStep;
    public static boolean inPanel;
    public static int lastMatchLength;
    public static String currentLetters;
    public static int[] answerSlots;
    public static String[] candidateWords;
    public static byte[] foundFlags;
    public static int[] wordsPerLength;
    public static int[] foundPerLength;
    public static int wordCount;
    public static int foundCount;
    public static int typedCount;
    public static int letterCount;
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
    public static int platformCount;
    public static int bottomRowIndex;
    public static boolean hinting;
    public static boolean highlightOn;
    public static int dragAccum;
    public static int dragKey;
    public static boolean dragLocked;
    public static int objectCount;
    public static int objectFrame;
    public static int[] dialogOptions;
    public static int bestIndex;
    public static int[] bonusTable;
    public static int[] bestScores;
    public static int saveVersion;
    public static int stageStartTime;
    public static int stageElapsed;
    public static int menuSelected;
    public static boolean hintShown2;
    public static int maxScore;
    public static int score;
    public static int comboCount2;

    private static void applyCommand(int command) {
        if (command == 25) {
            resetAllScores();
            clearBestScores();
            for (int i = 0; i < 5; i++) {
                cellState[i + 4] = 0;
            }
            saveOptions();
            codeTable[366] = 2;
            setCellFlag(0);
            saveGame();
            return;
        }
        if (command == 0) {
            clearFlags();
            demoMode = true;
            isInvincible = true;
            hintShown2 = true;
            // difficulty is assigned from menuSelected after loadGame has run.
            loadGame();
            difficulty = menuSelected;
            codeTable[463] = 34;
            codeTable[458] = 0;
            exitRequested = true;
        }
        if (command == 23) {
            isInvincible = true;
            codeTable[366] = 2;
            setCellFlag(0);
            saveGame();
            if (difficulty == 1) {
                isHurt = true;
                hasKey = false;
                prepareNextRound();
                exitRequested = true;
            } else {
                isHurt = false;
                exitRequested = true;
                pauseGame();
            }
        }
        if (command == 24) {
            isInvincible = false;
            codeTable[366] = 0;
            saveGame();
            exitRequested = true;
            pauseGame();
        }
        if (command == 20) {
            resetRound();
            exitRequested = true;
        }
        if (command == 22) {
            startNextLevel();
            exitRequested = true;
        }
        if (command >= 26 && command <= 27) {
            clearFlags();
            demoMode = true;
            hintShown2 = false;
            isInvincible = true;
            // Commands 26 and 27 map to difficulty 1 and 2.
            difficulty = command - 26 + 1;
            menuSelected = difficulty;
            codeTable[463] = 34;
            codeTable[458] = 0;
            exitRequested = true;
        }
    }

    private static void beginStageTimes() {
        initStageTimes();
    }

    private static void tickStageTimer() {
        updateStageTimer();
    }

    private static void drawBoard() {
        if (dialogOptions == null) {
            backGraphics.setColor(2197460);
            backGraphics.fillRect(0, 0, 176, 220);
        } else {
            updateObjects();
            renderObjects();
        }
        // The bottom bar is one font line plus a 1 px rule, split at x = 88 on the 176 x 220
        // screen.
        fillGradientRect(0, 220 - fontHeight(3) - 1, 88, fontHeight(3) + 1, 2197460, 420532, 24);
        fillGradientRect(88, 220 - fontHeight(3) - 1, 176, fontHeight(3) + 1, 3774431, 1997503, 24);
        backGraphics.setColor(7584994);
        fillHLine(0, 220 - fontHeight(3) - 1, 176);
        if (levelStatus[chapterCount] == 0) {
            drawImageAligned(40, 88, 0, 17, 0);
        } else if (!dialogOpen && levelStatus[chapterCount] != 9 && levelStatus[chapterCount] != 7) {
            drawHeader();
        }
        if (!dialogOpen && !hideSelectionBar && comboCount == 0) {
            backGraphics.setColor(8569583);
            // The height works out to fontHeight(3), so the bar covers exactly one menu line.
            backGraphics.fillRect(0, menuCursor, 176, menuCursor + fontHeight(3) - menuCursor);
            backGraphics.setColor(16777215);
            fillHLine(0, menuCursor, 176);
            fillHLine(0, menuCursor + fontHeight(3), 176);
        }
    }

    private static String getScreenTitle(int screen) {
        if (screen >= 26 && screen <= 27) return stringTable[35];
        if (screen == 23) return stringTable[36];
        if (screen == 25) return stringTable[78];
        return null;
    }

    private static void buildStatusText(int screen) {
        String titlePrefix, template, dash;
        StringBuffer buffer = new StringBuffer();
        int idx, bestVal, reward;
        switch (screen) {
            case 9:
                loadScores(bonusTimer - 1);
                buffer.append(stringTable[27 + (bonusTimer - 1)]);
                buffer.append("\n\n");
                for (int i = 0; i < 5; i++) {
                    buffer.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(stringTable[29], new StringBuffer().append(i + 1).toString(), 1), labels[i], 2), new StringBuffer().append(scoreData[i]).toString(), 3));
                }
                break;
            case 7:
                idx = bonusTimer - 1;
                byte progress = cellState[idx + 4];
                bestVal = bestScores[idx];
                reward = -1;
                // bonusTable holds three tiers per entry. From progress 3 onward there is no
                // reward, and the reward line is blanked below.
                if (progress < 3) reward = bonusTable[idx * 3 + progress];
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
                        bestVal = bonusTable[idx * 3 + (progress - 1)];
                        titlePrefix = stringTable[52];
                        template = stringTable[53];
                        break;
                    case 5:
                        titlePrefix = stringTable[54];
                        template = stringTable[55];
                        break;
                }
                String bestLine = replacePlaceholder(replacePlaceholder(titlePrefix, new StringBuffer().append(bestVal).toString(), 1), dash, 2);
                // No best line is shown until a best score exists.
                if (bestScores[idx] == 0) bestLine = "";
                String header = replacePlaceholder(stringTable[79], bestLine, 1);
                String rewardLine = replacePlaceholder(replacePlaceholder(template, stringTable[45 + progress], 1), new StringBuffer().append(reward).toString(), 2);
                if (progress > 2) rewardLine = "";
                buffer.append(replacePlaceholder(header, rewardLine, 2));
                break;
        }
        String content;
        animStep = 0;
        if (screen == 7) {
            String heading = replacePlaceholder(stringTable[80], stringTable[39 + bonusTimer - 1], 1);
            inPanel = true;
            comboCount2 = bonusTimer - 1;
            animStep += fontHeight(3);
            // A title 154 px or wider wraps to a second line, so the header grows by another line.
            if (textWidth(3, stringTable[39 + bonusTimer - 1]) >= 154) {
                animStep += fontHeight(3);
            }
            content = replacePlaceholder(heading, buffer.toString(), 2);
            animStep += getImageHeight(45);
        } else {
            animStep += fontHeight(3);
            if (textWidth(3, stringTable[39 + bonusTimer - 1]) >= 154) {
                animStep += fontHeight(3);
            }
            content = buffer.toString();
        }
        // Text box at x = 11 with width 154 leaves 11 px margins on both sides of the 176 px
        // screen.
        layoutTextInBox(3, content, 11, 1, 154, 220 - fontHeight(3), 0, 6, 0, true);
    }

    private static void drawStatusPanel(int screen) {
        switch (screen) {
            case 9:
            case 7:
                backGraphics.setColor(878240);
                backGraphics.fillRect(0, 0, 176, animStep + 3);
                backGraphics.setColor(16777215);
                backGraphics.drawLine(0, animStep + 3, 176, animStep + 3);
                // A pending move is applied at draw time, so the text is rebuilt at most once per
                // frame.
                applyPendingMove();
                setClipRect(11, 0, boxWidth, boxHeight);
                drawLines(scrollOffset, 11, 0, activeLevel);
                // Restores the full-screen clip after drawing the scrolled lines.
                setClipRect(0, 0, 176, 220);
                boolean hasPrev = false;
                if (activeLevel > 0) {
                    hasPrev = true;
                }
                boolean hasNext = false;
                if (activeLevel < rowCount - 1) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                if (screen == 7) {
                    drawSideArrows(true, true, 132, animStep - getImageHeight(45));
                } else {
                    drawSideArrows(true, true, 132, animStep - fontHeight(3));
                }
                drawHints(-1, 6);
                break;
            default:
                break;
        }
    }

    private static void resetCounters() {
        combo = 0;
        flashTimer = 0;
        multiplier = 0;
        dashTimer = 0;
        crouchHeight = 0;
        bonusState = 0;
        bonusA = false;
        bonusB = false;
        bonusC = false;
        bonusD = false;
        dragging = false;
    }

    private static void setBonusState() {
        bonusState = 0x16000;
        if (difficulty == 1) {
            codeTable[446] = 0;
        }
    }

    private static void moveSelection() {
        int last = 2;
        if (levelStatus[chapterCount] == 7) {
            last = 5;
        }
        if (bonusIndex < 0) {
            // The selection wraps within 1..last: 1..5 on screen 7, otherwise 1..2.
            if (--bonusTimer < 1) bonusTimer = last;
        } else if (bonusIndex > 0) {
            if (++bonusTimer > last) bonusTimer = 1;
        }
        buildStatusText(levelStatus[chapterCount]);
    }

    private static void applyPendingMove() {
        if (bonusIndex == 0) return;
        moveSelection();
        bonusIndex = 0;
    }

    private static void handleKeyPress(int keys, int screen) {
        switch (screen) {
            case 7:
            case 9:
                if (containsShort(keys, 43)) {
                    bonusTimer = 1;
                    inPanel = false;
                    popMenu();
                } else if (containsShort(keys, 131076)) {
                    bonusIndex = -1;
                } else if (containsShort(keys, 131078)) {
                    bonusIndex = 1;
                } else if (containsShort(keys, 131072)) {
                    if (activeLevel > 0) {
                        navigatePage(4);
                        // animStep follows the scroll by one line so the header offset stays
                        // aligned with the text.
                        animStep += fontHeight(3);
                    }
                } else if (containsShort(keys, 131074) && activeLevel < rowCount - 1) {
                    navigatePage(2);
                    animStep -= fontHeight(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Thresholds fall with rank. An unknown mode or rank yields 800.
     */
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
        // Found flags are indexed by candidate word position, so findWords must return at most 512
        // words. setupRound clears exactly this many.
        foundFlags = new byte[512];
    }

    private static void startRound(int letters) {
        letterCount = letters;
        lastMatchLength = 0;
        // One slot per letter. setupRound fills them from currentLetters.
        answerSlots = new int[letterCount];
        setupRound();
    }

    private static void setupRound() {
        typedCount = 0;
        // When resuming, currentLetters must already hold at least letterCount letters, because
        // they are not regenerated.
        if (!hintShown2) {
            do {
                currentLetters = randomLetters(letterCount, letterCount);
            } while (!isValidLetterSet(currentLetters));
        }
        for (int i = 0; i < letterCount; i++) {
            answerSlots[i] = currentLetters.charAt(i);
        }
        foundCount = 0;
        if (!hintShown2) {
            for (int i = 0; i < 5; i++) {
                foundPerLength[i] = 0;
                wordsPerLength[i] = 0;
            }
        } else {
            // wordsPerLength is always zeroed because buildWordList counts it up again. When
            // resuming, foundCount is rebuilt from the per-length totals and foundFlags are kept.
            for (int i = 0; i < 5; i++) {
                wordsPerLength[i] = 0;
                foundCount += foundPerLength[i];
            }
        }
        if (!hintShown2) {
            for (int i = 0; i < 512; i++) {
                foundFlags[i] = 0;
            }
        }
        buildWordList();
        shuffleLetters(false);
    }

    private static void buildWordList() {
        maxScore = 0;
        // When resuming (hintShown2), the score earned so far is kept.
        if (!hintShown2) {
            score = 0;
        }
        candidateWords = null;
        candidateWords = findWords(currentLetters);
        wordCount = candidateWords.length;
        for (int i = 0; i < wordCount; i++) {
            // Index length - 3 requires every word to be 3 to 7 letters long (wordsPerLength has 5
            // entries).
            wordsPerLength[candidateWords[i].length() - 3]++;
            // maxScore is the sum of squared lengths. Example: words of 3, 4 and 7 letters give 9
            // + 16 + 49 = 74.
            maxScore += candidateWords[i].length() * candidateWords[i].length();
        }
        sortWordsByLength();
    }

    // Reorders the candidate words by length, shortest (3 letters) first.
    private static void sortWordsByLength() {
        // Words must be 3 to letterCount letters long. A longer or shorter word is never copied
        // back, and the slots that should hold it keep stale entries.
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
                // The blank marks the word as placed; its length 0 never equals a target length of
                // 3 or more.
                words[i] = "";
            }
            // At the end of each pass the scan restarts with the next length. Example: letterCount
            // 6 gives passes for lengths 3, 4, 5 and 6.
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
            startEffect(0, 1);
        }
        int length = currentLetters.length();
        int[] original = new int[length];
        int[] pool = new int[length];
        int[] order = new int[length];
        if (animate) {
            resetTileAnimation();
        }
        hinting = animate;
        while (true) {
            boolean isWord = false;
            for (int i = 0; i < length; i++) {
                pool[i] = i;
                // Each retry reshuffles the previous shuffle, not the starting letters.
                original[i] = answerSlots[i];
            }
            for (int i = 0; i < length; i++) {
                // Draw without replacement: the picked slot is refilled from the last unused one,
                // and order[i] records where each letter came from so the tiles can be animated
                // there. nextRandom() must be non-negative here.
                int pick = nextRandom() % (length - i);
                order[i] = pool[pick];
                pool[pick] = pool[length - i - 1];
                answerSlots[i] = original[order[i]];
            }
            if (!animate) {
                String shuffled = codesToString(answerSlots);
                // After sortWordsByLength the full-length words are the last
                // wordsPerLength[letterCount - 3] entries. This loop never ends if every
                // arrangement of the letters spells one of them.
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
                        // Code 32 (a space) is an empty slot and gets no tile movement.
                        if (answerSlots[i] != 32) {
                            startTileMove(length, length, answerSlots[i], order[i], i, 2);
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
        int range;
        // Candidate words are sorted shortest first, so drawing from [0, range) favours short
        // words: all found ones, every 3-letter word and a quarter of the 4-letter words. Example:
        // 2 found, 6 three-letter, 8 four-letter gives range 2 + 6 + 2 = 10.
        if ((range = foundCount + wordsPerLength[0] + (wordsPerLength[1] >> 2)) <= foundCount) {
            // With range at least foundCount + 1, the range must hold an unfound word, so the loop
            // below ends. If range is capped to wordCount, it ends only while some word is still
            // unfound. wordCount must be above 0, or the modulo divides by zero.
            range = foundCount + 1;
        }
        if (range > wordCount - 1) {
            range = wordCount;
        }
        int index;
        String word;
        do {
            index = nextRandom() % range;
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
        // Bounded retries: after a match, letters and pool are reset to the plain word. If the
        // tries run out, the returned letters may spell a candidate word, usually the chosen word
        // unscrambled.
        int tries = length * 6;
        boolean isWord;
        do {
            isWord = false;
            for (int i = 0; i < length; i++) {
                int pick = nextRandom() % (length - i);
                letters[i] = pool[pick];
                pool[pick] = pool[length - i - 1];
            }
            String shuffled = codesToString(letters);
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
        // The typed length stops at the first space (32) or zero code, so trailing empty slots are
        // ignored.
        for (length = 0; length < letters.length && (letters[length] != 32 && letters[length] != 0); length++) {}
        for (int i = 0; i < wordCount; i++) {
            if (length == candidateWords[i].length()) {
                // An exact repeat of a word already found is reported as -1. A found word that
                // merely shares the length is skipped.
                if (foundFlags[i] == 1) {
                    boolean same = true;
                    for (int j = 0; j < length; j++) {
                        if (letters[j] != candidateWords[i].charAt(j)) {
                            same = false;
                            break;
                        }
                    }
                    if (same) {
                        lastMatchLength = -1;
                        return -1;
                    }
                    continue;
                }
                // The match is recorded only when all `length` letters agree, since j + 1 reaches
                // length only on a full match.
                for (int j = 0; j < candidateWords[i].length() && letters[j] == candidateWords[i].charAt(j); j++) {
                    if (j + 1 == length) {
                        foundFlags[i] = 1;
                        foundCount++;
                        foundPerLength[length - 3]++;
                        if (difficulty == 1) {
                            bestScores[2]++;
                        } else if (difficulty == 2) {
                            bestScores[3]++;
                        }
                        // Each word is worth its length squared, the same weight buildWordList
                        // sums into maxScore.
                        score += length * length;
                        lastMatchLength = length;
                        return length;
                    }
                }
            }
        }
        lastMatchLength = 0;
        return 0;
    }

    private static void clearGrid() {
        if (answerSlots != null) {
            answerSlots = null;
        }
    }

    private static void drawWordLabel(String text, int kind, int x, int y) {
        int offset = 0;
        if (kind == 1 && !hinting) {
            // Bobbing offset taken from the 256-entry sine table, plus an eighth of the tile side.
            // sineTable needs at least 256 entries.
            offset = sineTable[frameCounter & 255] >> 12;
            offset += fontHeight(3) * 7 / 6 >> 3;
        }
        // text must be non-empty. A leading space draws an empty slot instead of a letter.
        if (text.charAt(0) != ' ') {
            if (kind == 2) {
                drawTile(kind, x, y - offset);
            } else if (kind == 3) {
                drawTile(kind, x, y - offset);
            } else {
                drawTile(kind, x, y - offset);
            }
            // Centres the letter horizontally: the +1 rounds the half-difference up.
            drawText(3, text.toUpperCase(), x + (fontHeight(3) * 7 / 6 - textWidth(3, text.toUpperCase()) + 1 >> 1), y - offset - (fontHeight(3) >> 1), 20);
            if (kind == 1 && !hinting) {
                drawImageAligned(247, x + (fontHeight(3) * 7 / 6 >> 1), y + (fontHeight(3) * 7 / 6 >> 1) - (fontHeight(3) * 7 / 6 >> 3), 3, 0);
            }
        } else if (highlightOn && (frameCounter & 255) < 128 && y == bottomRowIndex) {
            drawTile(-1, x, y);
        } else if (y == platformCount && !bonusA) {
            drawTile(2, x, y);
        } else {
            drawTile(3, x, y);
        }
    }

    private static void drawTile(int kind, int x, int y) {
        // Tiles are square with side fontHeight(3) * 7 / 6. Example: an 18 px font gives 21 px,
        // and top centres that tile on y.
        int top = y - fontHeight(3) * 7 / 6 / 2;
        int spare;
        if (kind != 2 && kind != -1) {
            if (kind == 3) {
                spare = 2 + (difficulty - 1) * 3;
                backGraphics.setColor(2539199);
            } else {
                spare = (difficulty - 1) * 3;
                backGraphics.setColor(difficulty == 1 ? 16755238 : 16739622);
            }
        } else if (kind == -1) {
            spare = 4;
            backGraphics.setColor(8463910);
        } else {
            spare = 1 + (difficulty - 1) * 3;
            backGraphics.setColor(difficulty == 1 ? 2514527 : 8463910);
        }
        // Each style uses a block of eight sprites. Even offsets are corners, odd offsets are
        // edges.
        spare *= 8;
        backGraphics.fillRect(x + 4, top + 4, fontHeight(3) * 7 / 6 - 8, fontHeight(3) * 7 / 6 - 8);
        // Edges are tiled every 4 px. Example: a 21 px side gives 21 / 4 - 2 = 3 pieces at offsets
        // 4, 8 and 12, and the last piece is then placed against the far corner.
        for (int j = 0; j < (fontHeight(3) * 7 / 6 / 4) - 2; j++) {
            // Anchors are Graphics constants: 20 = TOP|LEFT, 24 = TOP|RIGHT, 36 = BOTTOM|LEFT, 40
            // = BOTTOM|RIGHT.
            drawImageAligned(1 + spare, x + (j + 1) * 4, top, 20, 0);
            drawImageAligned(5 + spare, x + (j + 1) * 4, top + fontHeight(3) * 7 / 6, 36, 0);
            drawImageAligned(3 + spare, x + fontHeight(3) * 7 / 6, top + (j + 1) * 4, 24, 0);
            drawImageAligned(7 + spare, x, top + (j + 1) * 4, 20, 0);
        }
        drawImageAligned(1 + spare, x + fontHeight(3) * 7 / 6 - 4, top, 24, 0);
        drawImageAligned(5 + spare, x + fontHeight(3) * 7 / 6 - 4, top + fontHeight(3) * 7 / 6, 40, 0);
        drawImageAligned(3 + spare, x + fontHeight(3) * 7 / 6, top + fontHeight(3) * 7 / 6 - 4, 40, 0);
        drawImageAligned(7 + spare, x, top + fontHeight(3) * 7 / 6 - 4, 36, 0);
        drawImageAligned(0 + spare, x, top, 20, 0);
        drawImageAligned(2 + spare, x + fontHeight(3) * 7 / 6, top, 24, 0);
        drawImageAligned(6 + spare, x, top + fontHeight(3) * 7 / 6, 36, 0);
        drawImageAligned(4 + spare, x + fontHeight(3) * 7 / 6, top + fontHeight(3) * 7 / 6, 40, 0);
    }

    private static void updateDrag() {
        if (dragging) {
            int step = frameDelta;
            // The step is capped at 150 so one slow frame cannot move the drag by a large jump.
            if (frameDelta > 150) step = 150;
            if (containsShort(dragKey, 131072)) {
                dragAccum += step;
            } else if (containsShort(dragKey, 131074) && !dragLocked) {
                dragAccum -= step;
            }
        }
        // dragAccum never goes above 0.
        if (dragAccum > 0) dragAccum = 0;
    }
}
