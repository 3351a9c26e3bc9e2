import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. run drives timer, keys, menu or game updates and repaints on one thread,
 * and paint renders only requested frames into a back buffer.
 */
public final class GameCore extends GameCanvas implements Runnable {

    public static int[] intTable;
    public static int globalIndex;
    public static int globalCount;
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static short[][] shortTables;
    public static boolean auxFlag = false;
    public static byte[] gfx = new byte[4096];
    public static byte[] dataBuffer = new byte[39732];
    public static int loadIndex;
    public static int loadTotal;
    public static Image[] images = new Image[270];
    public static byte[] buf;
    public static Player player;
    public static Object[] soundData;
    public static Font fontSmall = Font.getFont(0, 0, 8);
    public static Font fontBold = Font.getFont(64, 1, 0);
    public static Font fontBoldLarge = Font.getFont(64, 1, 16);
    public static Font fontSmallAlt = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int cachedFont = -1;
    public static int cachedFontFrame = -1;
    public static Graphics gr = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int frameCount;
    public static int gameTime;
    public static int timeTicks;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timerPaused;
    public static int elapsedTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageStep;
    public static int startTime;
    public static int[] timeSamples = new int[4];
    public static byte[] options;
    public static byte[] byteTable;
    public static short[] codeTable;
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static boolean dirtyFlag;
    public static byte storedOption;
    public static boolean needsRedraw;
    public static int dotCounter;
    public static DataInputStream resourceStream;
    public static boolean lightsAllowed = true;
    public static String[] strings = new String[100];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[111];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyActivity;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics drawGraphics;
    public static boolean framePending = false;
    public static boolean frameDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingMode;
    public static boolean hidden;
    public static boolean repaintNeeded;
    public static GameMidlet app;
    public static Thread myThread;
    public static GameCore instance;
    public static int lastKeyTime;
    public static Object wtlock = new Object();
    public static boolean canSleep;
    public static boolean startRequested;
    public static boolean splashActive;
    public static boolean splashFinished;
    public static boolean splashStarted;
    public static boolean gameplayInitialized;
    public static int menuMode;
    public static String dialogText;
    public static int[] layoutValues = new int[5];
    public static int selectedIndex;
    public static int scrollMode;
    public static int highlightIndex;
    public static int scrollOffset;
    public static int pendingMenu;
    public static int returnMenu;
    public static int listStyle;
    public static int visibleRows;
    public static int cursorY;
    public static int activeTrack;
    public static int listTop;
    public static int listSpacing;
    public static int messageX;
    public static int listLeft;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static String pendingMessage;
    public static boolean messageFlag;
    public static boolean overlayActive;
    public static int loadingProgress;
    public static int loadingStage;

    private static void drawText(int font, String text, int x, int y, int anchor) {
        // Font ids of 3 and above are bitmap fonts drawn by the game itself
        if ((font & 127) >= 3) {
            // Bitmap text ignores anchors, so the anchor is turned into a pixel offset here from
            // the text width and height.
            x -= anchorOffsetX(anchor, textWidth(font, text));
            y -= anchorOffsetY(anchor, fontHeight(font));
        }

        selectFont(drawGraphics, font & 127);
        int color = drawGraphics.getColor();
        drawGraphics.setColor(outlineColor);
        // Flag 0x400 draws an outline around the text
        if ((font & 1024) != 0) {
            // The outline is the text drawn in outlineColor one pixel left, up, right and down.
            // The saved color is restored before the centre pass.
            if ((font & 127) >= 3) {
                drawBitmapText(font & 127, text, x - 1, y);
            } else {
                drawGraphics.drawString(text, x - 1, y, anchor);
            }

            if ((font & 127) >= 3) {
                drawBitmapText(font & 127, text, x, y - 1);
            } else {
                drawGraphics.drawString(text, x, y - 1, anchor);
            }

            if ((font & 127) >= 3) {
                drawBitmapText(font & 127, text, x + 1, y);
            } else {
                drawGraphics.drawString(text, x + 1, y, anchor);
            }

            if ((font & 127) >= 3) {
                drawBitmapText(font & 127, text, x, y + 1);
            } else {
                drawGraphics.drawString(text, x, y + 1, anchor);
            }
        }

        drawGraphics.setColor(color);
        if ((font & 127) >= 3) {
            drawBitmapText(font & 127, text, x, y);
            return;
        }
        drawGraphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int font, String text) {
        if ((font & 127) >= 3) {
            return measureText(font & 127, text);
        }
        Font systemFont = fontFor(font);
        return systemFont.stringWidth(text);
    }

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
                return null;
        }
    }

    private static void selectFont(Graphics graphics, int font) {
        int id = font & 127;
        // The font is set again only when the Graphics, frame or id changes. paint clears
        // cachedFont, so each paint sets it at least once.
        if (gr == graphics && cachedFontFrame == frameCount && cachedFont == id) {
            return;
        }
        gr = graphics;
        cachedFontFrame = frameCount;
        cachedFont = id;
        graphics.setFont(fontFor(id));
    }

    private static int fontHeight(int font) {
        int id;
        if ((id = font & 127) >= 3) {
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

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void fillHLine(int x1, int y, int x2) {
        // Ends are swapped so the width is never negative. The line covers x1 up to but not
        // including x2.
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }

        drawGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void startTimer() {
        startTime = (int) System.currentTimeMillis();
        gameTime = 0;
        elapsedTime = 0;
        previousTime = 0;
        resetTimer();
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        timeTicks = 0;
        timerPaused = false;
        // gameTime restarts from the real elapsed time, so smoothing does not catch up from zero.
        gameTime = (int) System.currentTimeMillis() - startTime;
        for (int index = 0; index < 4; ++index) {
            timeSamples[index] = 0;
        }

        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        ++frameCount;
        previousTime = gameTime;
        elapsedTime = (int) System.currentTimeMillis() - startTime;
        int delta = elapsedTime - previousTime;

        for (int index = 0; index < 3; ++index) {
            timeSamples[index] = timeSamples[index + 1];
        }

        timeSamples[3] = elapsedTime;
        if (sampleCount < 4) {
            ++sampleCount;
        }

        if (sampleCount > 1) {
            // This is the average step over the filled samples, and timeSamples[4 - sampleCount]
            // is the oldest valid one. With samples 0, 40, 80, 120 the step is (120 - 0) / 3 = 40.
            averageStep = (elapsedTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageStep = 0;
        }

        // Smoothed game time follows the real elapsed time
        frameDelta = gameTime;
        gameTime += averageStep;
        // Shift binds looser than minus, so this adds a quarter of the gap (elapsedTime -
        // gameTime). For example, gameTime 140 after the average step and elapsed 160 adds 5,
        // giving 145.
        gameTime += elapsedTime - gameTime >> 2;
        frameDelta = gameTime - frameDelta;
        // A real-time jump of more than a second between readings is replaced by a fixed 10 ms
        // step.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // timeTicks counts smoothed time only during play and not while timerPaused.
        if (inGame && !timerPaused) {
            timeTicks += frameDelta;
        }

        // blinkOn flips about once per 300 ms of smoothed time.
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    private static void loadOptions() {
        options = readRecord("ropt");
        // A missing record, or one not exactly 11 bytes long, is replaced by defaults.
        if (options == null || options.length != 11) {
            options = new byte[11];
            for (byte index = 0; index < 11; ++index) {
                options[index] = 0;
            }

            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }

        // Every load clears options[0] and moves options[2] into storedOption, clearing it in the
        // array. saveOptions later writes the array as it then stands.
        options[0] = 0;
        storedOption = options[2];
        options[2] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void loadData() {
        try {
            // Reads must follow the layout of "i": 683 bytes, 702 shorts, then 52 ints, 2295 bytes
            // in all, big-endian.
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
        // Until initGame sets initialized, resource opens neither advance the timer nor run a
        // loading step.
        if (!initialized) {
            return;
        }

        updateTimer();
        loadingStep();
    }

    private static void requestRedraw() {
        needsRedraw = true;
        waitForFrame();
    }

    private static void renderState() {
        if (loadingMode) {
            if (needsRedraw) {
                // Loading box with one to three animated dots
                String text = strings[19];

                for (int index = 0; index < 1 + dotCounter % 3; ++index) {
                    text = new StringBuffer().append(text).append('.').toString();
                }

                dotCounter++;
                // Box width uses the text with all three dots plus a quarter, so the box and the
                // text start stay fixed as dots change. For example, 80 px of text gives a 100 px
                // box.
                int textW = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
                int boxWidth = textW + (textW >> 2);
                int height = fontSmall.getHeight();
                // The box is two font heights tall, from 1.5 heights above y 110 to half a height
                // below. The dark copy drawn first, one pixel left and two down, shows as a
                // shadow.
                int boxY = 110 - (height >> 1) - height;
                drawGraphics.setColor(0);
                drawGraphics.fillRect(176 / 2 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                drawGraphics.setColor(2197460);
                drawGraphics.fillRect(176 / 2 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawGraphics.setColor(16777215);
                drawGraphics.drawRect(176 / 2 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawGraphics.setColor(16777215);
                // Anchor 36 is BOTTOM|LEFT, and x centres the three-dot width on 88, the middle of
                // the 176 px screen.
                drawText(0, text, 176 / 2 - (textWidth(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 110, 36);
                needsRedraw = false;
            } else {
                drawLoadingBackground();
            }
            return;
        }

        if (overlayActive) {
            drawOverlay();
            return;
        }

        if (!inGame) {
            drawMenu();
            return;
        }

        drawGame();
    }

    public final void hideNotify() {
        if (splashActive && !splashFinished) {
            // Subtracting 50 undoes the offset keyPressed adds, so this feeds the key stored in
            // codeTable[17] as a press to move past the splash.
            instance.keyPressed(codeTable[17] - 50);
        }

        stopAllSounds();
        if (inGame) {
            abortGame();
        }

        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        repaintNeeded = true;
        if (splashActive && !splashFinished) {
            instance.keyPressed(codeTable[17] - 50);
        }

        hidden = false;
    }

    private static byte[] readRecord(String recordName) {
        RecordStore recordStore = null;
        byte[] result = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            // Only record 1 is used. Any failure, including a missing store, gives null.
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
            // A new store gets its first record added, and later writes overwrite record 1.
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
            // skip may pass over fewer bytes than asked, so it is repeated until the full offset
            // is consumed.
            while (skipped > 0L) {
                skipped -= in.skip(skipped);
            }
            resourceStream = in;
        } catch (Exception e) {
        }
    }

    private static void readFully(int offset, int remaining, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so the loop continues until remaining reaches
        // zero.
        while (remaining > 0) {
            int read = resourceStream.read(buffer, offset, remaining);
            offset += read;
            remaining -= read;
        }
    }

    private static byte[] readBlock(int blockId, int offset, int length, byte[] output) {
        // The caller's buffer is reused when big enough; otherwise one of exactly length bytes is
        // made. A failed read returns whatever was filled.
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
        byte[] temp = readBlock(blockId, offset, byteCount, (byte[]) null);

        // Ints are big-endian and byteCount should be a multiple of 4. Bytes 00 00 01 02 give 258.
        for (int i = 0; i < byteCount; i += 4) {
            output[i >> 2] = ((255 & temp[i]) << 24) + ((255 & temp[i + 1]) << 16) + ((255 & temp[i + 2]) << 8) + (255 & temp[i + 3]);
        }
        return output;
    }

    private static void updateLights() {
        boolean lightsNeeded = lightsAllowed && options[1] != 0;
        try {
            // The backlight is either full on or off, and any exception from the device call is
            // ignored.
            DeviceControl.setLights(0, lightsNeeded ? 100 : 0);
        } catch (Exception e) {
        }
    }

    private static void loadStrings(int index) {
        // Each index checks one slot named through codeTable, but a load always reads all 100
        // strings from "l" at resourceOffsets[0].
        if (strings[codeTable[262 + index]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int i = 0; i < 100; i++) {
                strings[i] = resourceStream.readUTF();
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
        // Only the first "%index" is replaced and exactly two characters are cut, so the index
        // must be one digit. "Lv %1" with "3" gives "Lv 3".
        return text.substring(0, pos) + replacement + text.substring(pos + 2, text.length());
    }

    private static void resetKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 111; i++) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (wtlock) {
            wtlock.notifyAll();
        }
        // Key codes from -50 to 60 are shifted by 50 onto slots 0 to 110 of keyDown, and others
        // are dropped. Dropped keys have still reset lastKeyTime and woken the loop.
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyActivity = true;
        // When the queue holds 19 entries, the whole queue and all held keys are discarded, so the
        // 20-slot arrays never overflow.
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
                    handleOverlayKey(code);
                } else if (!inGame) {
                    handleMenuKey(code);
                } else {
                    handleGameKey(code);
                }
            } else if (keyDown[code]) {
                keyDown[code] = false;
                if (!overlayActive && inGame) {
                    handleGameKeyRelease();
                }
            }
        }

        // Game action key states are mirrored into fixed key slots
        int keyStates = instance.getKeyStates();
        // These are the GameCanvas masks: 32 right, 4 left, 2 up, 64 down. They overwrite slots 46
        // to 49 every step, whatever the queue set.
        keyDown[46] = (keyStates & 32) != 0;
        keyDown[47] = (keyStates & 4) != 0;
        keyDown[49] = (keyStates & 2) != 0;
        keyDown[48] = (keyStates & 64) != 0;

        keyQueueLength = 0;
    }

    private static boolean containsShort(int value, int range) {
        // Values below 65536 are compared directly; otherwise the high half is a count
        // and the low half an offset into the code table
        if (range < 65536) {
            return value == range;
        } else {
            // For example, range 0x30010 matches any of codeTable[16] to codeTable[18].
            for (int index = 0; index < range >> 16; ++index) {
                if (codeTable[(range & 65535) + index] == value) {
                    return true;
                }
            }

            return false;
        }
    }

    private static int digitIndex(int code) {
        int digit;
        // Slots 98 to 107 are key codes 48 to 57, the number keys 0 to 9, once the 50 offset is
        // removed.
        if ((digit = code - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestFrame() {
        if (backBuffer == null || backGraphics == null) {
            backBuffer = Image.createImage(176, 220);
            backGraphics = backBuffer.getGraphics();
        }

        frameDone = false;
        framePending = true;
        repaint();
        // serviceRepaints returns after the pending paint has run, so frameDone is normally set by
        // then.
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        cachedFont = -1;
        // Only frames asked for through requestFrame render, and other paint calls draw nothing.
        if (!framePending) {
            return;
        }

        framePending = false;
        DirectUtils.getDirectGraphics(backGraphics);
        drawGraphics = backGraphics;
        renderState();
        // Anchor 20 is TOP|LEFT, so the 176x220 back buffer covers the screen from its corner.
        graphics.drawImage(backBuffer, 0, 0, 20);
        frameDone = true;
    }

    private static void waitForFrame() {
        // This does nothing while a frame is still in progress, so a redraw requested during
        // rendering cannot nest.
        if (!frameDone) {
            return;
        }

        repaintNeeded = false;
        // loadingMode makes renderState draw the loading box instead of the current screen. The
        // loop below yields until paint reports the frame done.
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

    private static void initGame() {
        if (initialized) {
            return;
        }

        startTimer();
        loadOptions();
        initMenuState();
        resetState();
        // Strings are read while initialized is still false, so those opens run no loading step.
        // Image group 0 loads afterwards, with loading steps.
        loadStrings(0);
        initialized = true;
        loadImageGroup(0);
        dirtyFlag = true;
    }

    public final void run() {
        initialized = false;
        activeTrack = -1;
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
            if (myThread == null) {
                return;
            }

            canSleep = false;
            // While hidden, this loop sleeps in 100 ms steps. When shown, it runs exactly one step
            // and breaks out.
            while (true) {
                if (!hidden) {
                    updateTimer();
                    processKeys();
                    if (myThread == null) {
                        return;
                    }
                    if (overlayActive) {
                        repaintNeeded = true;
                    } else if (inGame) {
                        // updateGame returning false ends play and returns to the menu with a
                        // fresh timer.
                        if (!updateGame()) {
                            if (myThread == null) {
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
                        if (myThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        inGame = true;
                        if (!gameStarted) {
                            clearText();
                            resetTimer();
                            gameStarted = true;
                            enterPlayState();
                        } else if (pendingMessage != null) {
                            drawMessage(messageX, messageY, pendingMessage, messageWidth, messageHeight, false, messageFlag);
                        }
                        resetKeys();
                    }

                    if (myThread == null) {
                        return;
                    }
                    if (repaintNeeded) {
                        instance.requestFrame();

                        // This keeps yielding until the frame is painted and no key has arrived
                        // during the last pass.
                        do {
                            keyActivity = false;

                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while (!frameDone || keyActivity);
                        repaintNeeded = false;
                    } else {
                        if (myThread == null) {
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

                if (myThread == null) {
                    return;
                }
            }

            // Outside the game, sleep until a key is pressed after ten idle seconds
            boolean tooLongIdle = !inGame & canSleep;
            // canSleep is cleared at the start of every pass, so sleeping needs it set again
            // during the step. keyPressed's notifyAll ends the 10 s wait early.
            tooLongIdle &= lastKeyTime + 10000 < (int) System.currentTimeMillis();
            if (tooLongIdle) {
                synchronized (wtlock) {
                    try {
                        wtlock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Clearing myThread makes run return at its next check.
        myThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        app.quit();
    }

    private static void abortGame() {
        stopAllSounds();
        inGame = false;
        setupMenu();
    }

    private static void initMenuState() {
        splashActive = true;
        pendingMenu = -1;
        splashStarted = false;
        gameplayInitialized = false;
        highlightIndex = -1;
        returnMenu = -1;
        cursorY = -1;
        splashFinished = false;
    }

    private static void setupMenu() {
        if (splashActive) {
            loadImageGroup(1);
            loadStrings(1);
            options[0] = 0;
            advanceSplash(9);
            return;
        }

        startRequested = false;
        resetMenuIndex();
        // A started game goes back to returnMenu if one was set, otherwise to menu 2, and sounds
        // are stopped.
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
            initGameplay();
            gameplayInitialized = true;
        }

        // Menu 0 is always pushed first, then any pendingMenu on top of it.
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
            if (!splashStarted && !splashFinished) {
                startSplash();
                splashStarted = true;
            }

            repaintNeeded = true;
            return true;
        }

        if (startRequested) {
            return false;
        }

        // Keep the selected row inside the visible window
        while (scrollOffset > selectedIndex) {
            --scrollOffset;
        }

        while (scrollOffset + visibleRows <= selectedIndex) {
            ++scrollOffset;
        }

        if (scrollMode == 0) {
            int rowHeight = fontHeight(3);
            // For example, selected 5, offset 3 and row height 12 give 46 + 24 = 70.
            cursorY = 46 + (selectedIndex - scrollOffset) * rowHeight;
        } else {
            cursorY = -1;
        }

        if (splashFinished) {
            cursorY = -1;
        }

        repaintNeeded = true;
        return true;
    }
}
