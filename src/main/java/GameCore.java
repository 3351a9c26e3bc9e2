import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas whose static state loads sprite images and sounds from packed resources, turning raw
 * pixel data into in-memory PNG files that Image.createImage can decode.
 */
public final class GameCore extends GameCanvas
    implements Runnable {
    /**
     * Holds the 256-entry CRC-32 lookup table once initCrcTable has run, not colours.
     */
    public static int[] palette;
    /**
     * Running CRC for the chunk being written; writeChunk resets it to -1 and writes its
     * complement.
     */
    public static int crc;
    /**
     * Write cursor into dataBuf while a PNG is assembled; every append advances it.
     */
    public static int bestScore2;
    public static int cursorPos;
    public static boolean hasAlpha;
    public static final byte[] chunkIHDR = "IHDR".getBytes();
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] chunkTRNS = "tRNS".getBytes();
    public static final byte[] chunkIEND = "IEND".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean loaded = false;
    /**
     * Scratch payload for one chunk. Its 4096 bytes cap each stored block at blockSize + 5 bytes.
     */
    public static byte[] buffer = new byte[4096];
    /**
     * Shared by the raw pixels, placed at the tail, and the PNG written from index 0.
     */
    public static byte[] dataBuf = new byte[39732];
    public static int format;
    public static boolean imageReady;
    public static int lineHeight;
    public static int pageCount;
    public static Image[] sprites = new Image[270];
    public static byte[] compressedData;
    public static Player currentPlayer;
    public static int frameDelay = 100;
    public static Object[] cachedObjects;
    public static boolean gameOver2 = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldCenterFont = Font.getFont(64, 1, 16);
    public static Font defaultFont = Font.getFont(0, 0, 8);
    public static int hintTimer;
    public static int cachedFont = -1;
    public static int lastKey = -1;
    public static Graphics screenGraphics = null;
    public static int clipX2;
    public static int animTick;
    public static int clipW;
    public static int clipH;
    public static int cursorX;
    public static int currentTime;
    public static int frameCounter;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static int blinkStart;
    public static boolean gameOverFlag;
    public static int tickCount;
    public static int lives;
    public static int lives2;
    public static int avgFrameMs;
    public static int ammo;
    public static int[] frameTimes = new int[4];
    public static byte[] cellState;
    public static byte[] bonusData;
    public static short[] codeTable;
    public static int[] resourceOffsets;
    public static boolean gameOver3;
    public static boolean dirtyFlag;
    public static byte defaultVolume;
    public static boolean needsRedraw;
    public static int dotCounter;
    public static DataInputStream resourceStream;
    public static boolean initialized = true;
    public static String[] stringTable = new String[100];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[111];
    public static boolean[] keyFlags = new boolean[20];
    public static int animFrame = 0;
    public static boolean inputPending;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static boolean isLoaded = false;
    public static boolean frameReady;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean buttonDown;
    public static boolean buttonLatched;
    public static boolean isWon;
    public static boolean hidden;
    public static boolean inputLatched;
    public static GameMidlet keyHandler;
    public static Thread gameThread;
    public static GameCore instance;
    public static int animPhase;
    public static Object inputLock = new Object();
    public static boolean idle;
    public static boolean exitRequested;
    public static boolean demoMode;
    public static boolean dialogOpen;
    public static boolean helpCloseable;
    public static boolean firePressed;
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
    public static int pendingKey;
    public static int animTimer;
    public static int kCount;
    public static int levelCount;
    public static int menuCursor;
    public static int dialogSelection;
    public static int dataKey;
    public static int[] scoreData;
    public static String[] labels;
    public static String label;
    public static short[] tileMap = new short[900];
    public static short[] lineOffsets = new short[150];
    public static short[] imageSpans = new short[20];
    public static short[] enemyTypes = new short[150];
    public static int itemCount;
    public static int gridWidth;
    public static int gridHeight;
    public static int roundLimit;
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
    public static Random random;
    public static boolean isLoading;
    public static int difficulty;
    public static int colOffset;
    public static int cursorCol;
    public static short[] sineTable;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean menuVisible;
    public static boolean pauseRequested;
    public static boolean resumePending;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static boolean timerRunning;
    public static boolean hintShown;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static boolean menuScrolling;
    public static int menuTimer;
    public static String titleText;
    public static int[] menuItems;
    public static String[] menuLabels;
    public static byte[] levelData;
    public static int[] levelScores;
    public static int[] levelStars;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth;
    public static int tileSize;
    public static boolean selectionActive;
    public static boolean swapActive;
    public static boolean fallingActive;
    public static boolean matchFound;
    public static boolean boardLocked;
    public static int selectedX;
    public static int selectedY;
    public static int targetX;
    public static int targetY;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleSpeedX;
    public static int[] particleSpeedY;
    public static int particleCount;
    public static int score;
    public static int displayedScore;
    public static int[] scoreDigits;
    public static int moveCount;
    public static int timeLeft;
    public static int timeLimit;
    public static boolean timeWarning;
    public static boolean scorePopupVisible;
    public static int scorePopupValue;
    public static int[] scorePopupPos;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static boolean tutorialActive;
    public static boolean tutorialDone;
    public static boolean confirmVisible;
    public static int confirmX;
    public static int confirmY;
    public static int confirmWidth;
    public static int confirmHeight;
    public static boolean confirmResult;
    public static boolean transitionActive;
    public static int[] transitionSteps;
    public static int transitionTimer;
    public static int transitionStep;
    public static int transitionType;
    public static String headerText;
    public static String footerText;
    public static boolean softKeysVisible;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean unlockedAll;
    public static boolean newRecord;
    public static boolean continueAvailable;
    public static boolean saveExists;
    public static boolean saveDirty;
    public static int unlockedLevel;
    public static int currentLevel;
    public static int selectedLevel;
    public static int[] levelBest;
    public static int pageIndex;
    public static int pageTotal;
    public static int listTop;
    public static int listCount;
    public static int listSelection;
    public static boolean listScrolling;
    public static int listOffset;
    public static int[] popupX;
    public static int[] popupY;
    public static String[] helpPages;
    public static boolean helpVisible;
    public static boolean aboutVisible;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textScroll;
    public static int textLines;
    public static boolean arrowUpVisible;
    public static boolean arrowDownVisible;
    public static int bonusX;
    public static int bonusY;
    public static int bonusTimer;
    public static int bonusType;
    public static int bonusValue;
    public static int bonusFrame;
    public static boolean bonusActive;
    public static int comboTimer;
    public static int comboX;
    public static int comboY;
    public static int chainCount;
    public static int chainBest;
    public static int[] chainHistory;
    public static int lastTick;

    //---------------- PNG writing helpers ----------------

    private static void initCrcTable() {
        palette = new int[256];
        // Reflected CRC-32 polynomial table as PNG requires. Entry n is n shifted right eight
        // times, with 0xedb88320 xored in whenever a 1 bit falls out.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            palette[n] = c;
        }
    }

    private static void updateCrc(byte[] buf, int len) {
        // Builds the table lazily on first use, so encodePng needs no setup call.
        if (palette == null) initCrcTable();
        // The & 0xff undoes the sign extension of negative bytes before indexing the table.
        for (int n = 0; n < len; n++)
            crc = palette[(crc ^ buf[n]) & 0xff] ^ (crc >>> 8);
    }

    private static void writeIntAt(int offset, int value) {
        // PNG integers are big-endian, so the high byte goes first.
        buffer[offset]     = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)((value >>> 16) & 0xff);
        buffer[offset + 2] = (byte)((value >>> 8) & 0xff);
        buffer[offset + 3] = (byte)(value & 0xff);
    }

    private static void appendBytes(byte[] src, int len) {
        for (int n = 0; n < len; n++)
            dataBuf[bestScore2++] = src[n];
    }

    private static void appendInt(int value) {
        // Big-endian like writeIntAt, but appended to dataBuf instead of placed in buffer.
        dataBuf[bestScore2++] = (byte)(value >>> 24);
        dataBuf[bestScore2++] = (byte)(value >>> 16);
        dataBuf[bestScore2++] = (byte)(value >>> 8);
        dataBuf[bestScore2++] = (byte)value;
    }

    private static void writeChunk(byte[] type, int len) {
        // The CRC covers the type and data but not the length, so the length is appended without
        // being hashed.
        crc = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(buffer, len);
        updateCrc(type, 4);
        updateCrc(buffer, len);
        appendInt(~crc);
    }

    private static int encodePng(int inputPos) throws Exception {
        // Each call starts a fresh PNG at the start of dataBuf. Earlier output there is
        // overwritten.
        bestScore2 = 0;

        // PNG signature
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);

        // IHDR
        int width = imageReady ? pageCount : lineHeight, height = imageReady ? lineHeight : pageCount, fmt = format;
        // With imageReady false, lineHeight is the width and pageCount the height. Bit depth 8
        // holds for both colour types.
        writeIntAt(0, width);
        writeIntAt(4, height);
        buffer[8] = 8;                          // bit depth
        // Format 255 means 4 bytes per pixel as colour type 6. Any other value indexes palettes
        // and gives colour type 3.
        hasAlpha = fmt == 255;
        buffer[9] = hasAlpha ? (byte)6 : (byte)3; // color type
        // Compression, filter and interlace methods are all 0, which is the only combination the
        // later stored blocks and filter byte 0 match.
        buffer[10] = 0; buffer[11] = 0; buffer[12] = 0;
        writeChunk(chunkIHDR, 13);

        // PLTE + tRNS (indexed mode only)
        if (fmt != 255) {
            // Entry 0 of each palette is never filled by loadPalettes, so the loop starts at 1 and
            // entry i lands at buffer[i * 3].
            for (int i = 1; i < palettes[fmt].length; i++) {
                short c = palettes[fmt][i];
                // Colours are RGB565. Bit replication maps the top values to 255: r5 = 31 gives
                // 248 + 7 and g6 = 63 gives 252 + 3.
                int r5 = (c >> 11) & 0x1f, g6 = (c >> 5) & 0x3f, b5 = c & 0x1f;
                // Expand 5/6-bit to 8-bit by repeating high bits in low bits
                buffer[i * 3]     = (byte)(((r5 << 3) + (r5 >> 2)) & 0xff);
                buffer[i * 3 + 1] = (byte)(((g6 << 2) + (g6 >> 4)) & 0xff);
                buffer[i * 3 + 2] = (byte)(((b5 << 3) + (b5 >> 2)) & 0xff);
            }
            writeChunk(chunkPLTE, palettes[fmt].length * 3 + 3);
            // The one-byte tRNS gives alpha to palette index 0 only. All other entries stay
            // opaque.
            writeChunk(chunkTRNS, 1);
        }

        // zlib header
        buffer[0] = 120;  // 0x78
        // 0x78DA is a multiple of 31, as the zlib header check requires. The zlib stream may span
        // several IDAT chunks because decoders concatenate them.
        buffer[1] = -38;  // 0xDA
        writeChunk(chunkIDAT, 2);

        // Stored DEFLATE blocks holding the scanlines, each row led by filter byte 0
        int adlerA = 1, adlerB = 0;
        // Counted in units: each row has one filter byte plus width pixels. For RGBA a pixel unit
        // becomes 4 output bytes, which is why its stride is smaller.
        int totalBytes = (width + 1) * height;
        int remaining = totalBytes;
        int srcIdx = inputPos;
        int filterByteIdx = 0;

        do {
            // 4087 + 5 block-header bytes fit in buffer. For RGBA, 1015 units can expand to at
            // most 4060 bytes.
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
                    // Unit positions divisible by width + 1 are the start of a row. They take no
                    // source data and emit a single 0 filter byte, filter type None.
                    if (filterByteIdx % (width + 1) != 0) {
                        r = dataBuf[srcIdx++]; g = dataBuf[srcIdx++];
                        b = dataBuf[srcIdx++]; a = dataBuf[srcIdx++];
                        if (a < 0) a += 256; if (b < 0) b += 256;
                        if (g < 0) g += 256; if (r < 0) r += 256;
                        buffer[outPos + 5] = (byte)b;
                        // Adler-32 is kept over the uncompressed bytes, reduced mod 65521 after
                        // every byte so neither sum can overflow.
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
                // LEN must count output bytes, not units, so the RGBA path replaces blockSize with
                // outPos.
                blockSize = outPos;
            } else {
                // Indexed
                for (int n = 0; n < blockSize; n++) {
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

            // BFINAL is set only on the last block. BTYPE 00 marks a stored block with no
            // compression.
            if (remaining == 0) buffer[0] = 1;  // final block
            else buffer[0] = 0;
            // LEN is little-endian, unlike PNG integers, and NLEN is its one's complement from
            // 65535. For example, 4087 gives LEN 0x0FF7 and NLEN 0xF008.
            buffer[1] = (byte)(blockSize & 0xff);
            buffer[2] = (byte)((blockSize >>> 8) & 0xff);
            buffer[3] = (byte)(((char)-1 - blockSize) & 0xff);
            buffer[4] = (byte)(((char)-1 - blockSize >>> 8) & 0xff);
            writeChunk(chunkIDAT, blockSize + 5);
        } while (remaining > 0);

        // Adler32 + IEND
        writeIntAt(0, (adlerB << 16) + adlerA);
        // The zlib trailer is its own IDAT chunk, holding B in the high half and A in the low
        // half.
        writeChunk(chunkIDAT, 4);
        writeChunk(chunkIEND, 0);
        // cursorPos records the finished PNG length for createImage. The return value is the
        // source position just past the pixels consumed.
        cursorPos = bestScore2;
        return srcIdx;
    }

    //---------------- Resource loading ----------------

    private static void loadPalettes() {
        // Palettes are read once. Any exception leaves loaded false, so the next call retries.
        if (loaded) return;
        try {
            openResource("p", 0L);
            int count = resourceStream.readByte();
            // Count and sizes are unsigned bytes, so they range from 0 to 255.
            if (count < 0) count += 256;
            palettes = new short[count][];

            for (int n = 0; n < count; n++) {
                int size = resourceStream.readByte();
                if (size < 0) size += 256;
                palettes[n] = new short[size];
                // Index 0 is left as 0 and nothing is read for it, so a palette of size n stores n
                // - 1 shorts.
                for (int n2 = 1; n2 < size; n2++)
                    palettes[n][n2] = resourceStream.readShort();
            }
            loaded = true;
        } catch (Exception e) {}
    }

    private static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    private static int getImageHeight(int idx) {
        // Throws if the sprite at idx was never loaded, since the slot is then null.
        return sprites[idx].getHeight();
    }

    private static int getImageWidth(int idx) {
        return sprites[idx].getWidth();
    }

    private static void loadImageGroup(int grp) {
        // codeTable[267 + grp] is the group's first sprite index, and the next group's entry is
        // its end bound.
        int idx = codeTable[267 + grp];
        loadPalettes();
        // If the first sprite is already present, the whole group is treated as loaded.
        if (sprites[idx] != null) return;
        try {
            openResource(new StringBuffer().append("g").append(grp).toString(), 0L);
            while (idx < codeTable[267 + (grp + 1)]) {
                onTick(2, idx);
                idx = loadImage(idx);
            }
            closeStream();
        } catch (Exception e) {}
    }

    private static int loadImage(int idx) {
        try {
            // Header order is width, height and format, then pixel data, then one byte that is
            // read and discarded.
            lineHeight = resourceStream.readUnsignedShort();
            pageCount = resourceStream.readUnsignedShort();
            format = resourceStream.readUnsignedByte();
            int bytes = lineHeight * pageCount;
            if (format == 255) bytes *= 4;
            // Pixels go at the tail of dataBuf so the PNG can grow from index 0 in the same array.
            // For example, 10×10 indexed gives 100 bytes at position 39631. Each block is copied
            // into buffer before being appended, so output may only overwrite bytes already
            // consumed.
            int pos = 39732 - bytes - 1;
            readFully(pos, bytes, dataBuf);
            imageReady = false;
            encodePng(pos);
            sprites[idx] = createImage(dataBuf, 0, cursorPos);
            resourceStream.readByte();
        } catch (Exception e) {}
        // Returns idx + 1 even after an exception, leaving that sprite null so group loading moves
        // on.
        return idx + 1;
    }

    private static void drawImageAligned(int idx, int cx, int cy, int anchor, int transform) {
        int w = getImageWidth(idx), h = getImageHeight(idx);
        // For these transform codes the drawn width and height swap, and the anchor offset uses
        // the swapped size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w; w = h; h = tmp;
        }
        cx -= anchorOffsetX(anchor, w);
        cy -= anchorOffsetY(anchor, h);
        // Anchor 0 draws at the top-left, because the anchor offset has already been subtracted.
        backGraphics.drawImage(sprites[idx], cx, cy, 0);
    }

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

    private static void setVolume(int vol) {
        if (!gameOver2) initSoundSlots();
        // Maps 0..64 onto the 0..100 VolumeControl range. For example, 32 becomes 50 and 64
        // becomes 100.
        vol = vol * 100 >> 6;
        vol = vol * 256 >> 8;
        // Clamped because inputs outside 0..64 would give levels outside 0..100.
        if (vol > 100) vol = 100;
        else if (vol < 0) vol = 0;
        // frameDelay holds the current volume level, which players created later also use.
        frameDelay = vol;
        for (int n = 0; n < 10; n++) {
            if (cachedObjects[n] instanceof Player) {
                try {
                    ((VolumeControl)((Player)cachedObjects[n])
                        .getControl("VolumeControl")).setLevel(frameDelay);
                } catch (Exception e) {}
            }
        }
        if (currentPlayer instanceof Player) {
            try {
                ((VolumeControl)currentPlayer.getControl("VolumeControl"))
                    .setLevel(frameDelay);
            } catch (Exception e) {}
        }
    }

    private static void initSoundSlots() {
        // One sound group with 10 slots. Group states are 0 for not requested, 1 for requested and
        // 2 for loaded.
        compressedData = new byte[1];
        cachedObjects = new Object[10];
        for (int n = 0; n < 1; n++) compressedData[n] = 0;
        gameOver2 = true;
    }

    private static void loadSounds() {
        if (!gameOver2) initSoundSlots();
        for (int grp = 0; grp < 1; grp++) {
            // Only groups in state 1 are loaded. State 2 is not reloaded.
            if (compressedData[grp] != 1) continue;
            short start = codeTable[272 + grp];
            short count = codeTable[271 + grp];
            openResource("s", resourceOffsets[4 + start]);
            // Runs a collection before allocating the sound buffers.
            System.gc();
            for (int idx = start; idx < start + count; idx++) {
                onTick(3, idx);
                byte type = bonusData[673 + idx];
                int len = resourceOffsets[14 + idx];
                short slot = codeTable[273 + idx];

                try {
                    byte[] buf = new byte[len];
                    readFully(0, len, buf);
                    try {
                        // Type 0 leaves the slot empty. Type 3 gets a prefetched Player now. Other
                        // types keep raw bytes, and playSound builds a fresh Player for them.
                        if (type == 0) cachedObjects[slot] = null;
                        else if (type != 3) cachedObjects[slot] = buf;
                        else {
                            cachedObjects[slot] = Manager.createPlayer(
                                new ByteArrayInputStream(buf), getMimeType(type));
                            ((Player)cachedObjects[slot]).prefetch();
                            try {
                                ((VolumeControl)((Player)cachedObjects[slot])
                                    .getControl("VolumeControl")).setLevel(frameDelay);
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {}
                } catch (Exception e) {}
            }
            // The group is marked loaded even if individual sounds failed, so it is not retried.
            compressedData[grp] = 2;
        }
    }

    private static void requestSoundGroup(int grp) {
        if (!gameOver2) initSoundSlots();
        if (compressedData[grp] > 0) return;
        compressedData[grp] = 1;
        // When cellState[0] is zero the group stays in state 1 and loads on a later loadSounds
        // call.
        if (cellState[0] != 0) loadSounds();
    }

    private static void playSound(int idx, int loops) {
        byte type = bonusData[673 + idx];
        if (cellState[0] == 0 || type == 0) return;

        short slot = codeTable[273 + idx];
        // Only types with a MIME type in getMimeType can play.
        if (type != 1 && type != 4 && type != 3 && type != 9
                && type != 16 && type != 15) return;

        try {
            if (cachedObjects[slot] instanceof Player) {
                // loops 1 keeps the default single play, 0 means endless (-1), and any other value
                // is a repeat count. The count must be set before start.
                if (loops != 1)
                    try {
                        ((Player)cachedObjects[slot]).setLoopCount(
                            loops == 0 ? -1 : loops);
                    } catch (Exception e) {}
                ((Player)cachedObjects[slot]).setMediaTime(0L);
                ((Player)cachedObjects[slot]).start();
            } else {
                // Only one non-cached sound plays at a time, and the previous one is closed to
                // free its resources.
                if (currentPlayer != null) currentPlayer.close();
                currentPlayer = Manager.createPlayer(
                    new ByteArrayInputStream((byte[])cachedObjects[slot]),
                    getMimeType(type));
                // The VolumeControl is requested after realize and before prefetch, so the level
                // applies before playback.
                currentPlayer.realize();
                try {
                    ((VolumeControl)currentPlayer.getControl("VolumeControl"))
                        .setLevel(frameDelay);
                } catch (Exception e) {}
                currentPlayer.prefetch();
                if (loops != 1)
                    currentPlayer.setLoopCount(loops == 0 ? -1 : loops);
                currentPlayer.setMediaTime(0L);
                currentPlayer.start();
            }
        } catch (Exception e) {}
    }

    private static void stopSound(int idx) {
        short slot = codeTable[273 + idx];
        byte type = bonusData[673 + idx];
        if (cellState[0] == 0) return;
        if (type != 1 && type != 4 && type != 3 && type != 9
                && type != 16 && type != 15) return;

        try {
            if (cachedObjects[slot] instanceof Player)
                ((Player)cachedObjects[slot]).stop();
            else if (currentPlayer != null)
                currentPlayer.close();
        } catch (Exception e) {}
    }

    private static void stopSoundGroup(int grp) {
        // Only loaded groups are stopped. Other states have no players to stop.
        if (compressedData[grp] != 2) return;
        short start = codeTable[272 + grp];
        short count = codeTable[271 + grp];
        for (int idx = start; idx < start + count; idx++)
            stopSound(idx);
    }

    private static void stopAllSounds() {
        // Returns before compressedData exists, as stopSoundGroup would otherwise index a null
        // array.
        if (!gameOver2) return;
        for (int grp = 0; grp < 1; grp++)
            stopSoundGroup(grp);
    }

    private static int anchorOffsetX(int anchor, int w) {
        // Bit values match Graphics HCENTER (1) and RIGHT (8). The centre offset rounds down for
        // odd widths.
        if ((anchor & 1) != 0) return w >> 1;   // HCENTER
        if ((anchor & 8) != 0) return w;         // RIGHT
        return 0;                                // LEFT
    }

    private static int anchorOffsetY(int anchor, int h) {
        // Bit values match Graphics VCENTER (2) and BOTTOM (32).
        if ((anchor & 2) != 0) return h >> 1;   // VCENTER
        if ((anchor & 32) != 0) return h;        // BOTTOM
        return 0;                                // TOP
    }
}
