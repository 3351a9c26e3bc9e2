import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCore extends GameCanvas implements Runnable {

    public static int[] settings;
    public static int gameState;
    public static int screenWidth;
    public static int screenHeight;
    public static Image[] sprites = new Image[270];
    public static int volume = 100;
    public static boolean paused = false;
    /**
     * 64, 1 and 0 are Font.FACE_PROPORTIONAL, STYLE_BOLD and SIZE_MEDIUM; the 16 below is
     * SIZE_LARGE.
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldCenterFont = Font.getFont(64, 1, 16);
    public static int lastKey = -1;
    public static Graphics screenGraphics = null;
    public static int keyState;
    public static int pressedKey;
    public static int releasedKey;
    public static int frameCount;
    public static int currentTime;
    public static int frameDelay;
    public static boolean blinkPhase;
    public static int offsetX;
    public static int offsetY;
    public static int[] frameTimes = new int[4];
    public static short[] mapData;
    public static int[] resourceOffsets;
    public static boolean needsRedraw;
    public static boolean[] flags = new boolean[20];
    public static boolean inputPending;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static boolean frameReady;
    public static boolean asyncRepaint;
    public static boolean buttonLatched;
    public static boolean hidden;
    public static boolean inputLatched;
    public static Thread gameThread;
    public static GameCore instance;
    public static int dataKey;
    public static int[] scoreData;
    public static String[] labels;
    public static String label;
    // Word entries, six shorts each: text start, length, x, y, width, height
    public static short[] tileMap = new short[900];
    /**
     * Each entry is the top of a line; the entry at lineCount - 1 is the bottom of the text.
     * Layouts must stay within 150 lines, 150 words, 5 images and 50 marked spans.
     */
    public static short[] lineOffsets = new short[150];
    // Image entries, four shorts each: image id, x, y, height
    public static short[] imageSpans = new short[20];
    // Marked spans, three shorts each: first line, y, height
    public static short[] enemyTypes = new short[150];
    public static int itemCount;
    public static int gridWidth;
    public static int visibleLines;
    public static int markCount;
    public static int lineCount;
    public static int mapHeight;
    public static int stateM;
    public static int layoutStyle;
    public static int playerX;
    public static int cellHeight;
    public static int dialogBottom;
    public static int cacheX;
    public static int cacheY;
    public static int cacheWidth;
    public static int cacheHeight;
    public static String message;
    public static boolean msgCenter;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int dragDeltaY;
    public static int letterY;
    public static int maxLineWidth;
    public static int scrollOffset;
    public static int activeLevel;
    public static boolean isHighScore;
    public static String currentWord;
    public static int maxNameLength;
    public static boolean gameOver;
    public static int cursorBlink;
    public static int bestScore;
    public static int lastKeyTime;
    public static int cycleIndex;
    public static byte[] charSetOffsets;
    public static byte[] charSetData;
    public static boolean finished;
    public static int checksum;
    public static byte[] packedData;
    public static int[] hashHead;
    public static int[] charIndexTable;
    public static String currentLetters;

    /**
     * The string has no line breaks: each rank and label is under 0x14 (left) and each score under
     * 0x15 (right), and with justify set wrapLines starts a new line when 0x14 follows
     * right-aligned text.
     */
    private static String serializeScores(int slot) {
        if (dataKey != slot)
            loadScores(slot);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            sb.append('\u0014');
            sb.append(scoreData[(5 + i)]);
            sb.append(' ');
            sb.append(labels[i]);
            sb.append('\u0015');
            sb.append(scoreData[i]);
        }
        return sb.toString();
    }

    /**
     * In groups of five, scoreData holds scores, ranks 1-5, getStartIndex(), seconds and zeros;
     * labels 5-9 are empty.
     */
    private static void resetScores(int slot) {
        if (scoreData == null) {
            scoreData = new int[25];
            labels = new String[10];
        }
        dataKey = slot;
        for (int i = 0; i < 5; i++) {
            scoreData[(5 + i)] = (i + 1);
            scoreData[i] = scoreFor(slot, i);
            scoreData[(10 + i)] = getStartIndex();
            labels[i] = getLabel(i);
            scoreData[(20 + i)] = 0;
            scoreData[(15 + i)] = ((int) (System.currentTimeMillis() / 1000L));
            labels[(5 + i)] = "";
        }
        saveScores();
    }

    private static void layoutTextBlock(int font, String text, int width,
                                       int height, boolean cache) {
        // The width loses 2 more pixels, so 92 becomes 90.
        wrapLines(-1, font, text, width - 2, height, cache, true);
        cellHeight = (height / fontHeight(font));
        if (cellHeight < 1) {
            cellHeight = 1;
        }
        dialogBottom = 1;
        // A page starts at the line before the first one reaching mapHeight below the current page
        // start, so tops 0, 12, 24, 36, 48 with height 30 give 2 pages. activeLevel is left at the
        // last page start.
        for (int j = 1; j < lineCount; j++) {
            if (lineOffsets[j] - lineOffsets[activeLevel] >= mapHeight) {
                activeLevel = j - 1;
                dialogBottom += 1;
            }
        }
        // cacheX is the largest first line navigatePage allows.
        cacheX = (visibleLines - 1);
    }

    /*
     * Breaks text into positioned word and image entries. Characters 0x14-0x16 set the
     * alignment (left, right, centre), 0x18 opens and closes a marked span, and 0x19/0x1c
     * followed by "<id>:" place an inline or a floating image.
     */
    private static void wrapLines(int style, int font, String text, int width,
                                  int height, boolean cache, boolean justify) {
        // isHighScore stays false until the layout completes, so drawLines draws nothing in the
        // meantime.
        activeLevel = 0;
        lineCount = 0;
        int l0 = (int) System.currentTimeMillis();
        isHighScore = false;
        if (cache) {
            playerX = style;
            cacheY = font;
            cacheWidth = width;
            cacheHeight = height;
            message = text;
            msgCenter = justify;
        }
        layoutStyle = style;
        label = null;
        label = text;
        mapHeight = height;
        itemCount = 0;
        visibleLines = 0;
        maxLineWidth = 0;
        int wordIndex = 0;
        int i = 0;
        int itemX = 0;
        int y = 0;
        int lineH = fontHeight(font);
        int spaceW = textWidth(font, " ");
        int lineMaxH = 0;
        // With justify, text starts centred (2); otherwise it starts left (0).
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
            // During long layouts this redraws every 250 ms, except while asyncRepaint and
            // buttonLatched are both set.
            if ((!asyncRepaint || !buttonLatched && asyncRepaint)
                    && (int) (System.currentTimeMillis() - l0) > 250) {
                requestRedraw();
                l0 = (int) System.currentTimeMillis();
            }
            char c = text.charAt(i);
            i++;
            boolean newLine = false;
            boolean hardBreak = false;
            switch (c) {
                case '\n':
                    // An explicit break moves the next line below any floating image still beside
                    // the text.
                    if (y < floatBottom - lineMaxH) {
                        y = floatBottom - lineMaxH;
                    }
                    floatBottom = -1;
                    newLine = true;
                    hardBreak = true;
                    break;
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    // Codes 0x14, 0x15 and 0x16 give 0, 1 and 2. A change keeps the current line
                    // unless it has content and either goes from right to left with justify set or
                    // leaves centre.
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
                        enemyTypes[markCount++] = markLine;
                        enemyTypes[markCount++] = markY;
                        enemyTypes[markCount++] = (short) (y - markY + lineMaxH + 2);
                        inMark = false;
                        break;
                    }
                    // markLine is the current line and markY its y; on closing, the height runs to
                    // the bottom of the current line plus 2. markCount counts shorts, three per
                    // span.
                    markLine = (short) (lineIndex - 1);
                    markY = (short) y;
                    inMark = true;
                    break;
                case '\u0019':
                case '\u001c': {
                    int tagStart = i - 1;
                    int imageId = 0;
                    // The digits up to ':' form the image id, so "12:" gives 12; the tag must
                    // contain ':'.
                    for (; text.charAt(i) != ':'; i++) {
                        imageId = imageId * 10 + (text.charAt(i) - 48);
                    }
                    i++;
                    if (c != '\u0019' && c != '\u001c') {
                        break;
                    }
                    // The size is packed with width in the high 16 bits and height in the low 16,
                    // so 0x00200010 is 32 by 16.
                    int size = getTextColors();
                    int imageW = size >> 16 & 0xFFFF;
                    int imageH = size & 0xFFFF;
                    if (c == '\u0019') {
                        itemX = x;
                        // An overflowing inline image is retried on the next line by rewinding to
                        // its tag, unless it is wider than the full width, in which case it is
                        // placed anyway.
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
                            // A centred float takes whole lines. Extra offsets every lineH inside
                            // it let line scrolling stop within it: lineH 12 and imageH 40 add
                            // y+12, y+24 and y+36.
                            case 2:
                                itemX = (width - imageW) / 2;
                                lineMaxH = imageH;
                                newLine = true;
                                hardBreak = true;
                                for (int dy = lineH; dy < imageH; dy += lineH) {
                                    lineOffsets[lineIndex] = (short) (y + dy);
                                    lineIndex++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = x;
                        // Text stays beside the float until 2 pixels below it.
                        floatBottom = y + imageH + 2;
                        imageSpans[imageIndex++] = (short) imageId;
                        imageSpans[imageIndex++] = (short) itemX;
                        imageSpans[imageIndex++] = (short) y;
                        imageSpans[imageIndex++] = (short) imageH;
                        // Moving both starts past the float keeps it out of this line's vertical
                        // centring and alignment shift.
                        vImageStart = imageIndex;
                        hImageStart = imageIndex;
                        break;
                    }
                    // A float tag met mid-line ends the line and is parsed again at the start of
                    // the next one.
                    newLine = true;
                    hardBreak = true;
                    i = tagStart;
                    break;
                }
                case ' ':
                    // Spaces at the start of a line add no width, and a run of spaces counts as
                    // one.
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
                    // Scanning continues past spaces while the text still fits, so one entry can
                    // hold several words; lastFit is the last space up to which everything fitted.
                    for (; i <= textLen; i++) {
                        int ch = i == textLen ? -1 : (int) text.charAt(i);
                        if ((ch == 32) || (ch == 10) || (ch == 9)
                                || ((ch >= 19) && (ch <= 28)) || (ch == -1)) {
                            int w = textWidth(font, text.substring(wordStart, i));
                            if (w > room) {
                                if (lastFit >= 0) {
                                    i = lastFit;
                                    // The line closes after this entry only when the overflowing
                                    // part (w - wordWidth) fits an empty line; otherwise it stays
                                    // open so the long word is cut into the remaining room.
                                    if ((ch == 32) && (w - wordWidth < fullRoom)) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // A first word that overflows here but fits an empty line moves
                                // whole to the next line.
                                if ((room < fullRoom) && (w < fullRoom)) {
                                    i = wordStart;
                                    newLine = true;
                                    break;
                                }
                                // The word does not fit on any line: cut it where the room ends
                                i = wordStart + 1;
                                int partW = textWidth(font, text.substring(wordStart, i));
                                int fitW = partW;
                                // The prefix grows until it reaches room; fitW keeps the last
                                // width below room, and the i-- below steps back to that length.
                                while (partW < room) {
                                    i++;
                                    fitW = partW;
                                    partW = textWidth(font, text.substring(wordStart, i));
                                }
                                wordWidth = fitW;
                                i--;
                                // If not one character fits, the line breaks when that character
                                // fits an empty line; otherwise it is placed anyway so the loop
                                // always advances.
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
                            // Any delimiter other than a space ends the entry; trailing spaces are
                            // trimmed and the width is measured again.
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
                        tileMap[(wordIndex++)] = ((short) wordStart);
                        tileMap[(wordIndex++)] = ((short) (i - wordStart));
                        tileMap[(wordIndex++)] = ((short) itemX);
                        tileMap[(wordIndex++)] = ((short) y);
                        tileMap[(wordIndex++)] = ((short) wordWidth);
                        tileMap[(wordIndex++)] = ((short) lineH);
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
            // The segment since hWordStart and hImageStart is shifted when the line ends or the
            // alignment changes: right by lineW - lineEndX, centre by half of that rounded up. For
            // example, lineW 100 and lineEndX 61 give 39 and 20.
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
                        if (tileMap[hWordStart] >= 0) {
                            tileMap[(hWordStart + 2)] += shift;
                            hWordStart += 6;
                            continue;
                        }
                        hWordStart++;
                    }
                    for (; hImageStart < imageIndex; hImageStart += 4) {
                        imageSpans[(hImageStart + 1)] += shift;
                    }
                    // After a right-aligned segment, later text on the same line may only use the
                    // room to the left of where that segment now starts.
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
                    if (tileMap[vWordStart] >= 0) {
                        // For example, a 12-pixel word on a line made 20 high by an inline image
                        // moves down 4.
                        tileMap[(vWordStart + 3)] += (lineMaxH - tileMap[(vWordStart + 5)]) / 2;
                        vWordStart += 6;
                        continue;
                    }
                    vWordStart++;
                }
                for (; vImageStart < imageIndex; vImageStart += 4) {
                    imageSpans[(vImageStart + 2)] += (lineMaxH - imageSpans[(vImageStart + 3)]) / 2;
                }
                y += lineMaxH;
                if (hardBreak) {
                    y += 0;
                }
                // An empty line still advances by one text height.
                lineMaxH = lineH;
                // Once below the float, lines get the full width back; until then they keep its
                // margins.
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
                lineOffsets[(lineIndex++)] = ((short) y);
            }
        }
        // Lines are added until the text reaches below the last float, so stateM covers the
        // float's full height.
        while (y <= floatBottom) {
            y += lineH;
            lineOffsets[(lineIndex++)] = ((short) y);
        }
        stateM = y;

        // itemCount and gridWidth count shorts, not entries: six per word and four per image.
        itemCount = wordIndex;
        gridWidth = imageIndex;
        lineCount = lineIndex;
        // visibleLines - 1 is the last first line from which the rest fits in height. With tops 0,
        // 12, 24, 36, 48 and height 30 it is 2, since 48 - 24 ≤ 30.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[(lineCount - 1)] - lineOffsets[(lineIndex - 1)] > height) {
                lineIndex++;
                break;
            }
        }

        visibleLines = lineIndex;
        isHighScore = true;
        needsRedraw = false;
    }

    /**
     * Words are drawn only when wholly inside the mapHeight window below line startIndex, while
     * images are drawn when partly inside. Entries are stored top to bottom, so the first one
     * below the window ends each loop.
     */
    private static void drawLines(int font, int x, int y, int startIndex) {
        if (!isHighScore) {
            return;
        }
        int oldColor = backGraphics.getColor();
        short py = lineOffsets[startIndex];
        for (int k = 0; k < itemCount; k += 6) {
            int cy = tileMap[(k + 3)] - py;
            if ((cy >= 0) && (cy <= mapHeight - tileMap[(k + 5)])) {
                int drawY = cy + y;
                int cx = x + tileMap[(k + 2)];
                short pos = tileMap[k];
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                drawText(font, label.substring(pos, pos + tileMap[(k + 1)]), cx, drawY, 20);
            } else if (cy >= 0) {
                break;
            }
        }
        for (int k = 0; k < gridWidth; k += 4) {
            int cy = imageSpans[(k + 2)] - py;
            if ((cy >= -imageSpans[(k + 3)]) && (cy < mapHeight)) {
                int cx = x + imageSpans[(k + 1)];
                drawMedal(cx, cy + y);
            } else if (cy >= 0) {
                break;
            }
        }
        backGraphics.setColor(oldColor);
    }

    private static void layoutTextInBox(int font, String text, int x, int y, int w,
                                        int h, int innerX, int innerY, int align, boolean wrap) {
        // innerX and innerY pad both sides, so a box 100 wide with innerX 4 lays out 92. wrap is
        // passed on as the cache flag.
        layoutTextBlock(font, text, w - (innerX << 1), h - (innerY << 1), wrap);

        boxX = (x + innerX);
        boxY = (y + innerY);

        boxWidth = (w - (innerX << 1));
        boxHeight = (h - (innerY << 1));

        dragDeltaY = (boxX);
        letterY = (boxY);
        int lineH = stateM;
        if (lineH < boxHeight) {
            // Text shorter than the box is centred vertically, so 24 in 60 starts 18 down.
            letterY = letterY + (boxHeight >> 1) - (lineH >> 1);
        }
        if (align != 0) {
            // Bits 0x4 and 0x8 shrink the box to the text height only when the text fits one page:
            // both together centre it, 0x4 alone puts it at the bottom, and 0x8 alone at the top.
            if (dialogBottom == 1) {
                int ty = h - (innerY << 1) - lineH;
                if (((align & 0x4) != 0) && ((align & 0x8) != 0)) {
                    boxY += ty >> 1;
                    boxHeight -= ty;
                } else if ((align & 0x4) != 0) {
                    letterY = (boxY + boxHeight - lineH);
                    boxY = (letterY);
                    boxHeight = (lineH);
                } else if ((align & 0x8) != 0) {
                    letterY = boxY;
                    boxHeight = lineH;
                }
            }
            // With spare width 40, 0x1 and 0x2 together shrink the box by 40 around the text, 0x1
            // alone moves its left edge in 20, and 0x2 alone moves its right edge in 20.
            int tx = w - (innerX << 1) - maxLineWidth;
            if (((align & 0x1) != 0) && ((align & 0x2) != 0)) {
                boxX += tx >> 1;
                boxWidth -= tx;
            } else if ((align & 0x1) != 0) {
                boxX += tx >> 1;
                boxWidth -= tx >> 1;
            } else if ((align & 0x2) != 0) {
                boxWidth -= tx >> 1;
            }
        }
        boxX -= innerX;
        boxY -= innerY;

        boxWidth += (innerX << 1);
        boxHeight += (innerY << 1);
        scrollOffset = font;
        activeLevel = 0;
    }

    /**
     * Direction 2 moves the first shown line down one line and 4 moves it up one, within 0 to
     * cacheX; false means it was already at that limit.
     */
    private static boolean navigatePage(int direction) {
        if (direction == 2) {
            if (++activeLevel > cacheX) {
                activeLevel = (cacheX);
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (--activeLevel < 0) {
                activeLevel = (0);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Direction 1 makes the first line not wholly shown the new top, so tops 0, 12, 24, 36 with
     * mapHeight 30 go from 0 to 2. A line taller than the view advances by one; false when the
     * rest already fits.
     */
    private static boolean navigateLine(int direction) {
        if (direction == 1) {
            for (int i = activeLevel + 1; i < lineCount; i++) {
                if (lineOffsets[i] - lineOffsets[(activeLevel)] > mapHeight) {
                    i--;
                    if (activeLevel != i) {
                        activeLevel = (i);
                        return true;
                    }
                    activeLevel += 1;

                    return true;
                }
            }
        }
        // Direction 3 goes back to the earliest line from which the old top lies within mapHeight,
        // or back one line if none; false at the top.
        if (direction == 3) {
            if (activeLevel == 0) {
                return false;
            }
            int cy = activeLevel;
            do {
                if (activeLevel <= 0) {
                    activeLevel = (0);
                    return true;
                }
                activeLevel--;
            } while (lineOffsets[cy] - lineOffsets[activeLevel] <= mapHeight);
            activeLevel += 1;
            if (cy == activeLevel) {
                activeLevel -= 1;
            }
            return true;
        }
        return false;
    }

    /**
     * This runs its own frame loop on the calling thread until confirmed or until gameThread is
     * cleared, and returns the text typed so far either way.
     */
    private static String promptForName(String question, String defaultAnswer,
                                       int maxLen, int pass) {
        maxNameLength = maxLen;

        // Key d's letters run from charSetOffsets[d] up to charSetOffsets[d + 1], so 11 offsets
        // bound ten keys.
        charSetData = readBlock(0, 0, 51, null);

        charSetOffsets = readBlock(0, 51, 11, null);
        // handleKeyInput treats cursorBlink as the length at which a new letter replaces the last
        // one.
        cursorBlink = (pass);
        if (defaultAnswer == null) {
            currentWord = ("");
        } else {
            currentWord = (defaultAnswer);
        }
        cycleIndex = 0;
        gameOver = true;
        finished = false;
        // -1 means no key is in a multi-tap cycle.
        bestScore = -1;
        lastKeyTime = currentTime;

        boolean savePi = buttonLatched;
        buttonLatched = false;
        resetKeys();
        inputLatched = true;
        while (!finished && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception localException) {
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
            // inputPending is cleared on each spin, so waiting ends only when a frame is ready and
            // a spin passes with no new input.
            do {
                inputPending = false;
                try {
                    Thread.yield();
                } catch (Exception localException1) {
                }
            } while ((!frameReady) || (inputPending));
            inputLatched = false;
        }
        charSetData = null;
        charSetOffsets = null;
        gameOver = false;
        buttonLatched = savePi;
        return currentWord;
    }

    private static void handleKeyInput(int key) {
        // This key ends the multi-tap cycle, so the next press starts a new letter.
        if (containsShort(key, 46)) {
            bestScore = -1;
            return;
        }
        int d;
        if ((d = digitIndex(key)) != -1) {
            // Repeated presses of the same key within a second cycle through its letters
            if ((bestScore == d) && (currentTime - lastKeyTime < 1000)) {
                cycleIndex += 1;
                // A key with three letters cycles 0, 1, 2, 0.
                if (cycleIndex == (charSetOffsets[(d + 1)] - charSetOffsets[d])) {
                    cycleIndex = 0;
                }
                if (currentWord.length() > 0) {
                    currentWord = (currentWord.substring(0, currentWord.length() - 1));
                }
                currentWord = (currentWord + (char) charSetData[(charSetOffsets[d] + cycleIndex)]);
            } else if ((bestScore != d) || (currentTime - lastKeyTime >= 1000)) {
                cycleIndex = 0;
                if (currentWord.length() == cursorBlink) {
                    currentWord = (currentWord.substring(0, currentWord.length() - 1));
                }
                currentWord = (currentWord + (char) charSetData[(charSetOffsets[d] + cycleIndex)]);
            }
            lastKeyTime = currentTime;
            bestScore = d;
            return;
        }
        if (containsShort(key, 196625)) {
            finished = true;
            return;
        }
        if (containsShort(key, 43)) {
            if (currentWord.length() > 0) {
                currentWord = (currentWord.substring(0, currentWord.length() - 1));
                cycleIndex = 0;
                blinkPhase = true;
            }
            lastKeyTime = currentTime;
            bestScore = -1;
        }
    }

    private static void loadCharSet(int lang) {
        // Entries are triples of readBlock arguments starting at resourceOffsets[31]. Bytes are
        // widened to 0-255 so codes above 127 compare correctly.
        byte[] tmp = readBlock(resourceOffsets[(31 + lang * 3)],
                resourceOffsets[(31 + (lang * 3 + 1))],
                resourceOffsets[(31 + (lang * 3 + 2))],
                null);

        charIndexTable = new int[tmp.length];
        for (int i = 0; i < charIndexTable.length; i++) {
            charIndexTable[i] = (tmp[i] & 0xFF);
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
        // This returns charIndexTable.length when the code is absent.
        return i;
    }

    private static void loadRecord(int entryA, int entryB, int offset) {
        packedData = readBlock(resourceOffsets[(31 + entryA * 3)],
                resourceOffsets[(31 + (entryA * 3 + 1))],
                resourceOffsets[(31 + (entryA * 3 + 2))],
                null);

        // readRecordText and pickRandomText use checksum as the record count.
        checksum = offset;

        hashHead = readIntBlock(
                resourceOffsets[(31 + entryB * 3)],
                resourceOffsets[(31 + (entryB * 3 + 1))],
                resourceOffsets[(31 + (entryB * 3 + 2))],
                null);
    }

    /**
     * Records are front-coded: bytes c a t 2 r 0 hold "cat" then "car", with the 2 keeping "ca".
     * An index at or past checksum reads the last record, and a negative one gives "".
     */
    private static String readRecordText(int recordIndex) {
        int[] chars = new int[8];
        int pk = 0;
        int pline = 0;
        int target = recordIndex;
        if (target >= checksum) {
            target = checksum - 1;
        }
        int packedLen = packedData.length;
        // Values up to 7 end a record and give how many leading chars the next one reuses
        while ((target >= 0) && (pk < packedLen)) {
            int c = packedData[(pk++)] & 0xFF;
            // Storing the terminator here marks where a shorter record ends; with eight slots, a
            // record holds at most seven characters.
            chars[pline] = c;
            if (c > 7) {
                pline++;
            } else {
                pline = (c);
                target--;
            }
        }
        String out = "";
        for (int k = 0; chars[k] > 7; k++) {
            out = (out + (char) chars[k]);
        }
        return out;
    }

    /**
     * This walks forward from a random record, wrapping round, and returns the first whose length
     * is from minLen to maxLen; once tries reaches checksum the result is null. checksum must be
     * positive.
     */
    private static String pickRandomText(int minLen, int maxLen) {
        int tries = 0;
        int r = randomNonNegative();
        int idx = r % checksum;
        String s;
        while (true) {
            s = readRecordText((idx + tries) % checksum);
            tries++;
            if (tries % 100 == 0) {
                requestRedraw();
            }
            if ((tries >= checksum)
                    || ((s.length() >= minLen) && (s.length() <= maxLen))) {
                break;
            }
        }
        if (tries == checksum) {
            s = (null);
        }
        return s;
    }

    private static String[] splitLines(String text) {
        String[] buffer = new String[512];
        fillLines(buffer, text);
        int count = 0;
        String s;
        // The count is the index of the first null, so fillLines must leave one, allowing at most
        // 511 lines.
        while ((s = buffer[(count++)]) != null) {
        }
        count--;
        String[] arr = new String[count];
        count--;
        for (; count >= 0; count--) {
            arr[count] = buffer[count];
        }
        return arr;
    }

}
