import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCore extends GameCanvas implements Runnable {
    public static int[] valueTable;
    public static int frameCount;
    public static int tickCount;
    public static byte[] readBuffer = new byte[4096];
    public static int textStyle;
    public static int keyState;
    public static int lastKey;
    public static int currentTime;
    public static int gameTime;
    public static int frameDelta;
    public static int updateCount;
    public static byte[] settings;
    public static short[] codeTable;
    public static boolean paused;
    public static boolean imagesLoaded;
    public static byte volume;
    public static boolean soundOn;
    public static String[] texts = new String[100];
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static Graphics backGraphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveStream;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean leavingScreen;
    public static boolean screenReady;
    public static GameMidlet keyHandler;
    public static Thread gameThread;
    public static GameCore instance;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int scrollPos;
    public static int scrollMax;
    public static int selection;
    public static int stateTimer;
    public static String statusText;
    public static int gameMode;
    public static short[] sineTable;
    public static boolean showLevelTitle;
    public static int modeTimer;
    public static int goalStage;
    public static String playerName;
    public static byte[] gameData;
    public static int[] savedScores;
    public static int stage;
    public static int scrollOffsetY;
    public static int shakeOffsetY;
    public static int slideOffsetX;
    public static int barAnimation;
    public static int pauseTimer;
    public static boolean goalOverride;
    public static boolean goalUnlocked;
    public static String lastEntry;
    public static String currentEntry;
    public static int screenState;
    public static int particleTimer;
    public static int particleSeed;
    // 19 ints per particle: [1] type, [3..4] position (16.16), [5..6] velocity, [7..8] acceleration,
    // [9..12] bounds, [13..14] colour or frame range, [15] period or expiry time, [16..17] size, [18] behaviour
    public static int[] particles;
    public static int particleCount;
    public static int fadeColor;
    public static int fadeLevel;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean fadeStarted;
    public static int fadeDirection;
    public static int[] awardThresholds;
    public static int[] records;
    public static String[] recentWords;
    public static boolean goalReached;
    public static boolean stageComplete;
    public static int score;
    public static int streak;
    public static int selectedIndex;
    public static int level;
    public static int recentWordIndex;
    public static int savedState;
    public static boolean roundOver;
    public static boolean awardShown;
    public static int targetTotal;
    public static int collected;
    public static int awardCategory;
    public static int awardTier;
    public static int barFill;
    public static int markerBlinkEnd;
    public static boolean barAnimating;
    public static int remainingTries;
    public static int lastCollected;
    public static int lastLoadingTick;
    public static int lives;
    public static int introPhaseStart;
    public static int[] introDurations;
    public static int introPhase;

    private static void updateParticles() {
        // Recomputes the screen size whenever it differs from 176 × 220.
        if (220 != screenHeight || 176 != screenWidth) {
            initScreenSize();
        }
        for (int offset = 0; offset < particleCount * 19; offset += 19) {
            // Velocity gains frameDelta × acceleration / 256 and position gains frameDelta ×
            // velocity, so motion scales with elapsed frame time.
            particles[offset + 5] += frameDelta * particles[offset + 7] >> 8;
            particles[offset + 6] += frameDelta * particles[offset + 8] >> 8;
            particles[offset + 3] += frameDelta * particles[offset + 5];
            particles[offset + 4] += frameDelta * particles[offset + 6];
            if (particles[offset + 18] == 4) {
                // Behaviour 4 particles never bounce; they are removed once gameTime passes the
                // absolute time in [15], or at once when leaving a screen that is not ready.
                if (gameTime > particles[offset + 15] || !screenReady && leavingScreen) {
                    // The last particle is moved into this slot and the loop then steps past it,
                    // so that particle is not updated until the next call.
                    removeParticle(offset);
                }
            } else {
                // bounce off the horizontal bounds
                if (particles[offset + 9] > particles[offset + 3]) {
                    // Mirrors the position back inside the bound (new position = 2 × bound −
                    // position), e.g. bound 10 and position 7 give 13; velocity and acceleration
                    // flip so the particle keeps moving inward.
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
        int unused = 0;
        for (int offset = 0; offset < particleCount * 19; offset += 19) {
            int frameStep;
            if (particles[offset + 15] == 0) {
                setFadedColor(particles[offset + 13]);
                frameStep = 0;
            } else {
                // [15] is a period here: frameStep cycles through the [13]..[14] range once per
                // period, e.g. period 300, frames 13..14 and gameTime % 300 = 150 give 150 × 2 /
                // 300 = 1.
                frameStep = gameTime % particles[offset + 15] * (1 + particles[offset + 14] - particles[offset + 13]) / particles[offset + 15];
                // The colour blend runs from [13] to [14] in the first period and back in the
                // second, so it ping-pongs over twice the period.
                if (gameTime % (particles[offset + 15] << 1) < particles[offset + 15]) {
                    setFadedColor(blendColor(particles[offset + 13], particles[offset + 14], (gameTime % particles[offset + 15] << 8) / particles[offset + 15]));
                } else {
                    setFadedColor(blendColor(particles[offset + 13], particles[offset + 14], 256 - (gameTime % particles[offset + 15] << 8) / particles[offset + 15]));
                }
            }
            switch (particles[offset + 1]) {
                case 2:
                    // Sizes are 16.16 like positions; shifting by 17 gives half the size, so the
                    // shape is centred on its position.
                    backGraphics.fillRect(x + (particles[offset + 3] >> 16) - (particles[offset + 16] >> 17),
                            y + (particles[offset + 4] >> 16) - (particles[offset + 17] >> 17), particles[offset + 16] >> 16, particles[offset + 17] >> 16);
                    break;
                case 4:
                    backGraphics.fillArc(x + (particles[offset + 3] >> 16) - (particles[offset + 16] >> 17),
                            y + (particles[offset + 4] >> 16) - (particles[offset + 17] >> 17), particles[offset + 16] >> 16, particles[offset + 17] >> 16, 0,
                            360);
                    break;
                case 5:
                    drawFrame(particles[offset + 13] + frameStep, x + (particles[offset + 3] >> 16), y + (particles[offset + 4] >> 16), 3, 0);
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
            fadeColor = randomColor();
            fadeStarted = true;
            fadeDirection = 1;
        }
        // This runs once per particle drawn, so the fade advances faster the more particles there
        // are.
        fadeLevel += fadeDirection * frameDelta;
        // fadeLevel holds the blend weight × 256; clamping keeps the weight passed to blendColor
        // between 0 and 128.
        if (fadeLevel >> 8 > 128) {
            fadeLevel = 32768;
        } else if (fadeLevel < 0) {
            fadeLevel = 0;
        }
        backGraphics.setColor(blendColor(color, fadeColor, fadeLevel >> 8));
    }

    private static void spawnSprite(int x, int y, int accelX, int accelY, int frame, int lifetime) {
        // At most 100 particles; particles must hold 100 × 19 ints.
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
        // [15] is an absolute expiry time, not a duration; velocity starts at zero and only the
        // acceleration moves the sprite.
        particles[offset + 15] = gameTime + lifetime;
        particles[offset + 18] = 4;
        particleCount++;
    }

    private static void resetRound() {
        // Both arrays must exist before clearRecords and clearRecentWords run, as those index
        // them.
        records = new int[5];
        recentWords = new String[5];
        clearRecords();
        lastCollected = 0;
        streak = 0;
        selectedIndex = -1;
        markerBlinkEnd = 0;
        barAnimating = false;
        awardThresholds = loadIntData(0, 5002, 72, (int[]) null);
        awardShown = false;
        goalReached = false;
        stageComplete = false;
        roundOver = false;
        score = 0;
        level = 0;
        savedState = 0;
        targetTotal = 0;
        collected = 0;
        remainingTries = 2;
        barFill = 0;
        awardCategory = -1;
        awardTier = 0;
        lastEntry = "";
        currentEntry = "";
        clearRecentWords();
    }

    private static void clearRecords() {
        for (int i = 0; i < records.length; i++) {
            records[i] = 0;
        }
    }

    private static boolean checkGoalReached() {
        // Returns true only on the call that first reaches the goal in this stage.
        if (!stageComplete && !goalReached) {
            goalReached = false;
            if (isGoalMet() || gameMode == 1 && goalStage == stage) {
                // Once the blink has finished (-1) it is not restarted; advanceStage resets it to
                // 0.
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
        int percent;
        // Level 1 needs 20%, level 20 needs 80%; level 10 gives 20 + 540 / 19 = 48%.
        if ((percent = 20 + (level - 1) * 60 / 19) > 80) {
            percent = 80;
        }
        // Strictly more than the share is needed: with a target of 50 at level 10, 50 × 48 / 100 =
        // 24, so 25 are required. A target of 0 is met by any positive count.
        if (collected > targetTotal * percent / 100) {
            return true;
        }
        return false;
    }

    private static void advanceStage() {
        fadeStarted = false;
        stageComplete = false;
        barFill = 0;
        markerBlinkEnd = 0;
        resetStageState();
        // Stages below 7 pick the next stage from the level (5, 6 or 7); a stage of 7 or more ends
        // the game.
        if (stage < 7) {
            clearStage();
            if (level < 4) {
                stage = 5;
            } else if (level < 7) {
                stage = 6;
            } else {
                stage = 7;
            }
            loadStage(stage);
            switch (gameMode) {
                case 1:
                    startClassicMode();
                    break;
                case 2:
                    startTimedMode();
                    break;
                default:
                    break;
            }
            return;
        }
        finishGame();
    }

    private static void clearRecentWords() {
        recentWordIndex = 0;
        for (int i = 0; i < 5; i++) {
            recentWords[i] = "";
        }
    }

    private static boolean addRecentWord(String word) {
        for (int i = 0; i < 5; i++) {
            // Rejects a word already among the last five; slots must be non-null, which
            // clearRecentWords ensures.
            if (recentWords[i].equals(word)) {
                return false;
            }
        }
        recentWords[recentWordIndex] = word;
        // Five-slot ring buffer: the oldest word is overwritten.
        if (++recentWordIndex > 4) {
            recentWordIndex = 0;
        }
        return true;
    }

    private static void drawHud() {
        backGraphics.setColor(16777215);
        // Offsets keep 9 fractional bits, hence the >> 9.
        drawText(3, replacePlaceholder(texts[93], new StringBuffer().append(level).toString(), 1), 2, 1 + ((scrollOffsetY >> 9) + (shakeOffsetY >> 9)), 20);
        drawText(3, new StringBuffer().append(score).toString(), 174, 1 + ((scrollOffsetY >> 9) + (shakeOffsetY >> 9)), 24);
    }

    private static int titleBaseY() {
        if (gameMode == 1) {
            // Centres the title between the bar and the screen bottom; mode 1 reserves another one
            // and a half letter spacings below it.
            return (scrollOffsetY >> 9) + (shakeOffsetY >> 9) + barTop()
                    + (220 - fontHeight(3) - (fontHeight(3) * 7 / 6 + (fontHeight(3) * 7 / 6 >> 1)) - barTop() >> 1);
        }
        return (scrollOffsetY >> 9) + (shakeOffsetY >> 9) + barTop() + (220 - fontHeight(3) - barTop() >> 1);
    }

    private static void drawLevelTitle() {
        if (showLevelTitle) {
            String title = replacePlaceholder(texts[93], new StringBuffer().append(level).toString(), 1);
            String levelNumber = null;
            int lift = fontHeight(3) * 7 / 6;
            int shift = 0;
            // too wide for one line: put the number on a line of its own
            if (title.length() * (fontHeight(3) * 7 / 6) - (fontHeight(3) * 7 / 6 >> 1) > 176) {
                title = replacePlaceholder(texts[93], "", 1);
                levelNumber = new StringBuffer().append(level).toString();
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
                    // A space narrows the following letters by 5/6 of a letter spacing; the gap is
                    // set, not added, so a second space narrows no further.
                    gap = fontHeight(3) * 7 / 6 * 5 / 6;
                }
            }
            if (levelNumber != null) {
                for (int i = 0; i < levelNumber.length(); i++) {
                    drawLetter(levelNumber.substring(i, i + 1), 2,
                            (slideOffsetX >> 9) - (slideOffsetX != 0 ? 176 : 0) + getTextLeft(levelNumber.length()) + fontHeight(3) * 7 / 6 * i,
                            titleBaseY() + (fontHeight(3) * 7 / 6 * sineTable[gameTime + 30 * i & 0x1ff] >> 16) + fontHeight(3) * 7 / 6 - 4
                            - fontHeight(3) * 7 / 6 * 3 / 2 + shift);
                }
            }
            String subtitle = replacePlaceholder(texts[84], new StringBuffer().append(level).toString(), 1);
            for (int i = 0; i < subtitle.length(); i++) {
                drawLetter(subtitle.substring(i, i + 1), 2, (slideOffsetX >> 9) - (slideOffsetX != 0 ? 176 : 0) + getTextLeft(subtitle.length()) + fontHeight(3) * 7 / 6 * i,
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
        // All tiers are tested, so one value can pass several tiers at once; the highest tier
        // passed is the one shown, and each pass is saved.
        for (int tier = 0; tier < 3; tier++) {
            // settings[category + 4] holds the tier reached (0..3) for each category, so settings
            // needs at least ten entries.
            if (settings[category + 4] < tier + 1) {
                // category 4 is a time: lower is better
                if (category == 4) {
                    // Thresholds for category 4 are scaled by 1000 before comparing, and a lower
                    // value earns the tier.
                    if (value <= awardThresholds[category * 3 + tier] * 1000) {
                        settings[category + 4] = (byte) (tier + 1);
                        saveSettings();
                        awardCategory = category;
                        awardTier = tier + 1;
                        records[4] = value;
                    }
                } else if (value >= awardThresholds[category * 3 + tier]) {
                    settings[category + 4] = (byte) (tier + 1);
                    saveSettings();
                    awardCategory = category;
                    awardTier = tier + 1;
                }
            }
        }
        // Category 5 is recorded but never shows a message.
        if (category == 5) {
            return;
        }
        if (awardCategory > -1) {
            // Only one award message per round; resetRound clears the flag.
            awardShown = true;
            String message = replacePlaceholder(texts[98], texts[39 + category], 1);
            if (category != 0 && category != 1) {
                if (category != 2 && category != 3) {
                    if (category == 4) {
                        // The time message shows the threshold of the tier earned, not the value
                        // reached.
                        message = replacePlaceholder(replacePlaceholder(message, texts[52], 2),
                                new StringBuffer().append(awardThresholds[12 + awardTier - 1]).toString(), 1);
                    }
                } else {
                    int unitIndex = 0;
                    if (category == 3) {
                        unitIndex = 1;
                    }
                    message = replacePlaceholder(replacePlaceholder(replacePlaceholder(message, texts[50], 2),
                            new StringBuffer().append(value).toString(), 1), texts[27 + unitIndex], 2);
                }
            } else {
                message = replacePlaceholder(replacePlaceholder(replacePlaceholder(message, texts[48], 2),
                        new StringBuffer().append(value).toString(), 1), texts[27 + category], 2);
            }
            stopSounds();
            playSound(3, 1);
            showMessage(message, false);
        }
    }

    private static void drawProgressBar(int backColor, int highlightColor, int fillColor, int borderColor) {
        if (targetTotal == 0) {
            return;
        }
        int barY = barTop();
        backGraphics.setColor(backColor);
        backGraphics.fillRect(0, barY, 176, 10);
        int goalWidth;
        // goalWidth is the goal percentage × 174, i.e. the marker position in hundredths of a
        // pixel; level 10 gives 8352, a marker at 1 + 83. The cap 13920 is 80 × 174.
        if ((goalWidth = (20 + (level - 1) * 60 / 19) * 174) / 174 > 80) {
            goalWidth = 13920;
        }
        // Widths are kept in 1/16 pixel units so the fill can grow by frameDelta each frame; the
        // early return above avoids dividing by a zero target.
        int targetWidth = (174 * collected << 4) / targetTotal;
        if (lastCollected != collected && barAnimation != 0) {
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
        // The fill turns to the goal colour once it reaches the goal position, or when any goal
        // flag is set.
        if (stageComplete || goalUnlocked || goalOverride || barFill >= (goalWidth << 4) / 100 || goalReached) {
            backGraphics.setColor(8453888);
        }
        backGraphics.fillRect(1, barY, barFill >> 4, 10);
        backGraphics.setColor(blendColor(fillColor, 0, 128));
        if ((gameTime / 100 & 1) == 0) {
            // The part between the animated fill and the real amount blinks in a darker shade
            // every 100 time units.
            backGraphics.fillRect(1 + (barFill >> 4), barY, (targetWidth >> 4) - (barFill >> 4), 10);
        }
        backGraphics.setColor(highlightColor);
        backGraphics.fillRect(1, barY, barFill >> 4, 3);
        backGraphics.setColor(borderColor);
        backGraphics.drawRect(0, barY, 175, 10);
        // goal marker, blinking for a while after the goal is reached
        if (markerBlinkEnd == 0) {
            drawFrame(248, 1 + goalWidth / 100, barY, 20, 0);
            return;
        }
        if (gameTime < markerBlinkEnd) {
            if ((gameTime / 100 & 1) == 0) {
                drawFrame(248, 1 + goalWidth / 100, barY, 20, 0);
            }
            return;
        }
        markerBlinkEnd = -1;
    }

    /**
     * The field order here must match loadGame exactly.
     */
    private static void saveGame() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(saveBuffer);
            saveStream.writeInt(savedState);
            saveStream.writeUTF(playerName);
            saveStream.writeInt(score);
            saveStream.writeInt(level);
            for (int i = 0; i < 512; i++) {
                saveStream.writeByte(gameData[i]);
            }
            for (int i = 0; i < 5; i++) {
                saveStream.writeInt(savedScores[i]);
            }
            for (int i = 0; i < 5; i++) {
                saveStream.writeUTF(recentWords[i]);
            }
            saveStream.writeUTF(lastEntry);
            // Only the value 2 survives a save; any other value is restored as 0.
            if (codeTable[366] == 2) {
                saveStream.writeByte(0);
            } else {
                saveStream.writeByte(1);
            }
            saveStream.writeInt(targetTotal);
            saveStream.writeInt(collected);
            saveStream.writeBoolean(stageComplete);
            for (int i = 0; i < records.length; i++) {
                saveStream.writeInt(records[i]);
            }
            saveStream.writeBoolean(goalUnlocked);
            saveStream.writeBoolean(goalReached);
        } catch (Exception ignored) {}
        byte[] data = saveBuffer.toByteArray();
        saveBuffer = null;
        saveStream = null;
        writeRecord("savegame", data);
    }

    private static boolean loadGame() {
        byte[] data;
        // Returns false only when no saved record exists.
        if ((data = readRecord("savegame")) == null) {
            return false;
        }
        try {
            loadBuffer = new ByteArrayInputStream(data);
            loadReader = new DataInputStream(loadBuffer);
            savedState = loadReader.readInt();
            playerName = loadReader.readUTF();
            score = loadReader.readInt();
            level = loadReader.readInt();
            for (int i = 0; i < 512; i++) {
                gameData[i] = loadReader.readByte();
            }
            for (int i = 0; i < 5; i++) {
                savedScores[i] = loadReader.readInt();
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
            stageComplete = loadReader.readBoolean();
            for (int i = 0; i < records.length; i++) {
                records[i] = loadReader.readInt();
            }
            goalUnlocked = loadReader.readBoolean();
            goalReached = loadReader.readBoolean();
            loadBuffer = null;
            loadReader = null;
            return true;
        } catch (Exception ignored) {}
        return true;
    }

    private static void updateLoading() {
        // If the clock went backwards, this backdates the last tick so the next step fires at once
        // (1000 > 500).
        if (lastLoadingTick > currentTime) {
            lastLoadingTick = currentTime - 1000;
        }
        if (lives < 0) {
            lives = 0;
        }
        // one more step every half second
        if (currentTime - lastLoadingTick > 500) {
            lives++;
            lastLoadingTick = currentTime;
        }
    }

    private static void drawLivesCounter() {
        backGraphics.setColor(1010612);
        backGraphics.fillRect(0, 0, 176, 220);
        if (imagesLoaded) {
            // The counter is drawn modulo 8, so it wraps after seven tiles.
            for (int i = 0; i < (lives & 7); i++) {
                drawTile(0, getTextLeft(7) + i * (fontHeight(3) * 7 / 6), 104);
            }
            return;
        }
        backGraphics.setColor(16740608);
        for (int i = 0; i < (lives & 7); i++) {
            // Fallback boxes 11 wide at x = 17, 39, 61, …, 22 pixels apart.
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
        startMusic(0);
    }

    private static void drawIntro() {
        if (introDurations[introPhase] < currentTime - introPhaseStart) {
            // After the last phase a key press is sent to leave the intro.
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
                drawFrame(244, 88, 110, 3, 0);
                return;
            case 1:
                {
                    // rise goes from 0 to 220 over the phase; the particles are drawn from 220 −
                    // rise so they come up from below as the logo leaves the top.
                    int rise = 220 * (currentTime - introPhaseStart) / introDurations[introPhase];
                    drawFrame(244, 88, 110 - rise, 3, 0);
                    updateParticles();
                    drawParticles(0, 220 - rise);
                    return;
                }
            case 2:
                updateParticles();
                drawAllParticles();
                // Slides the frame from x = −88 to 88 over the phase.
                drawFrame(40, -88 + 176 * (currentTime - introPhaseStart) / introDurations[introPhase], 55, 17, 0);
                return;
            case 3:
                updateParticles();
                drawAllParticles();
                drawFrame(40, 88, 55, 17, 0);
                return;
            case 4:
                updateParticles();
                drawAllParticles();
                // Lifts the frame from y = 55 to 0 over the last phase.
                drawFrame(40, 88, 55 - 55 * (currentTime - introPhaseStart) / introDurations[introPhase], 17, 0);
                break;
            default:
                break;
        }
    }

    private static void endIntro() {
        // drawIntro must not run after this; it reads introDurations.
        introDurations = null;
    }

    public GameCore() {
        super(false);
    }

    public GameCore(GameMidlet paramMIDlet) {
        super(false);
        keyHandler = paramMIDlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
