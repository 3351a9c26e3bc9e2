import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every method works on one shared game.
 */
public final class GameCore extends GameCanvas implements Runnable
{
	public static int[] crcTable;
	public static int crc;
	public static final byte[] PLTE = "PLTE".getBytes();
	public static final byte[] IDAT = "IDAT".getBytes();
	public static byte[] readBuffer = new byte[4096];
	public static byte[] data = new byte[39732];
	public static int dataSize;
	public static boolean imageLoaded;
	public static int editLine;
	public static Image[] images = new Image[270];
	public static int loadProgressMax = 100;
	public static Font font = Font.getFont(0, 0, 8);
	public static int loadProgress;
	public static int keyStates;
	public static int keysPressed;
	public static int keysReleased;
	public static int frameCount;
	public static int currentTime;
	public static int lastFrameTime;
	public static boolean cursorVisible;
	public static boolean paused;
	public static int loadStage;
	public static int loadIndex;
	public static int loadTotal;
	public static byte[] settings;
	public static byte[] byteTable;
	public static short[] codeTable;
	public static byte language;
	public static boolean soundEnabled;
	public static String[] stringTable = new String[100];
	public static int stringCount = 0;
	public static Graphics bufferGraphics;
	public static Graphics backGraphics;
	public static boolean needsRepaint;
	public static int musicTrack;
	public static int[] scoreTable = new int[5];
	public static int[] scoreLevels = new int[5];
	public static int textX;
	public static int textY;
	public static int textAreaWidth;
	public static int textAreaHeight;
	public static int lineHeight;
	public static int lineCount;
	public static int linesPerPage;
	public static int firstLine;
	public static int lastLine;
	public static int textColor;
	public static int pageCount;
	public static int pageStart;
	public static int pageEnd;
	public static int textFont;
	public static int textAnchor;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogY;
	public static int dialogX;
	public static int dialogTextY;
	public static int dialogButtonY;
	public static int dialogAnim;
	public static int page;
	public static String playerName;
	public static int nameEntrySoftkey;
	public static int nameCursor;
	public static int nameLength;
	public static int nameCharIndex;
	public static byte[] packedData;
	public static int[] hashHead;
	public static int[] charIndexTable;
	public static Random random;
	public static boolean roundOver;
	public static int gameMode;
	public static int leftSoftkey;
	public static int rightSoftkey;
	public static short[] sineTable;
	public static boolean playing;
	public static boolean nextLevelShown;
	public static boolean confirmDialogShown;
	public static boolean canSubmitScore;
	public static boolean infoDialogShown;
	public static boolean resultsShown;
	public static boolean tutorialEnabled;
	public static boolean backgroundDrawn;
	public static boolean tutorialActive;
	public static int menuSelection;
	public static int menuScroll;
	public static int menuAnim;
	public static boolean menuConfirmed;
	public static int rackCursor;
	public static String savedLetters;
	public static int[] rackLetters;
	public static int rackX;
	public static int rackY;
	public static int clock;
	public static int letterCount;
	public static int scrollAnim;
	public static int scrollTarget;
	public static boolean resultsScrollable;
	public static boolean roundStarted;
	public static int transitionTimer;
	public static int transitionPos;
	public static int moveAnimX;
	public static int moveAnimY;
	public static int pickCount;
	public static int pickIndex;
	public static int wordCount;
	public static int wordScore;
	public static int[] slotLetters;
	public static int slotX;
	public static int slotY;
	public static int slotsFilled;
	public static boolean gameOver;
	public static boolean levelCleared;
	public static int resultsCount;
	public static int resultsScroll;
	public static int frameTimer;
	public static boolean mode1Continued;
	public static boolean resultsAtEnd;
	public static int animOffsetX;
	public static int animOffsetY;
	public static boolean bonusVisible;
	public static int bonusX;
	public static int bonusY;
	public static boolean mode2Continued;
	public static boolean pagedTextShown;
	public static boolean overlayShown;
	public static int effectX;
	public static int effectY;
	public static int effectTimer;
	public static int effectType;
	public static int effectFrame;
	public static int effectCount;
	public static int[] savedState;
	public static boolean confirmPending;
	public static boolean confirmDeclined;
	public static int score;
	public static int baseScore;
	public static int pendingWord;
	public static int level;
	public static int menuState;
	public static boolean resumingGame;
	public static boolean messageBoxShown;
	public static int timeTotal;
	public static int timeLeft;
	public static int timerBarWidth;
	public static int timerStep;
	public static boolean timerDirty;
	public static int timeAtLastWord;
	public static int gameStartTime;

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
			// Redraws every 250 words so the screen keeps updating during a long scan.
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
			// Bytes above 7 are letters. The first byte of 7 or less ends the word and stays in
			// code as the shared prefix length of the next word.
			while (pos < length && (code = packedData[pos++] & 0xff) > 7)
			{
				word = new StringBuffer().append(word).append((char) code).toString();
			}
			// A word longer than the rack can never be spelled, so it is skipped without a letter
			// scan.
			if (letters.length() >= word.length())
			{
				int matches = 1;
				int charPos = 0;
				scan: while (charPos < word.length())
				{
					int index;
					if ((index = remaining.indexOf(word.charAt(charPos))) != -1)
					{
						// Removing each used letter means a repeated letter in the word needs a
						// repeated letter in the rack.
						remaining = new StringBuffer().append(remaining.substring(0, index)).append(remaining.substring(index + 1))
								.toString();
						charPos++;
						continue;
					}
					matches = 0;
					// Every dictionary word must have at least two letters, since the bucket is
					// computed from charAt(1) on any mismatch.
					int bucket = findCharIndex(word.charAt(0)) * charIndexTable.length + findCharIndex(word.charAt(1));
					// The first letter is missing from the rack, so no word in this first-letter
					// row can match. The scan skips to the first non-empty bucket of the following
					// row, or stops when none is left.
					if (charPos == 0)
					{
						int nextBucket;
						if ((nextBucket = bucket - bucket % charIndexTable.length + charIndexTable.length) >= charIndexTable.length * charIndexTable.length)
						{
							return;
						}
						do
						{
							if ((pos = hashHead[nextBucket]) != -1)
							{
								// The byte at a bucket head is taken as the prefix length against
								// the word just rejected.
								code = packedData[pos++] & 0xff;
								break scan;
							}
							nextBucket++;
						} while (nextBucket < charIndexTable.length * charIndexTable.length);
						return;
					}
					// The second letter is missing, so the scan skips the rest of this two-letter
					// bucket. A mismatch further into the word only moves on to the next word.
					if (charPos == 1)
					{
						do
						{
							bucket++;
							if (bucket >= charIndexTable.length * charIndexTable.length)
							{
								return;
							}
						} while ((pos = hashHead[bucket]) == -1);
						code = packedData[pos++] & 0xff;
					}
					break;
				}
				if (matches != 0)
				{
					// output must have room for every match, since outputCount is not checked
					// against output.length.
					output[outputCount++] = word;
				}
			}
		} while (pos < length);
	}

	private static int glyphIndex(int fontId, char ch)
	{
		// codeTable[36 + fontId - 3] and the next entry bound this font's characters in the list
		// at codeTable[38 + ...], so fontId starts at 3. A character that is not found maps to
		// glyph 0.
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
			short image;
			// Image indices are stored plus one. A 0 means the glyph draws nothing but still
			// advances x.
			if ((image = codeTable[478 + (codeTable[476 + (fontId - 3)] + glyph)]) > 0)
			{
				// Anchor 20 is TOP | LEFT. Each glyph's x and y offsets come from byteTable at 224
				// and 448.
				drawImageAligned(image - 1, x + byteTable[224 + (codeTable[32 + (fontId - 3)] + glyph)], y + byteTable[448 + (codeTable[34 + (fontId - 3)] + glyph)], 20, 0);
			}
			x += byteTable[codeTable[30 + (fontId - 3)] + glyph];
		}
	}

	/**
	 * -Integer.MIN_VALUE overflows to itself, so that one input comes back negative.
	 */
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
		// The generator is created on first use.
		if (random == null)
		{
			random = new Random();
		}
		return abs(random.nextInt());
	}

	/** Mixes two RGB colors; weight (0..256) is the share of the second one. */
	private static int blendColor(int first, int second, int weight)
	{
		// Red and blue are scaled together in the 0xff00ff lanes and green on its own, before the
		// final >> 8. Example: 0xFF0000 and 0x0000FF at weight 128 give 0x7F007F.
		return ((first & 0xff00ff) * (256 - weight) + (second & 0xff00ff) * weight & ~0xff00ff
				| (first & 0xff00) * (256 - weight) + (second & 0xff00) * weight & 0xff0000) >> 8;
	}

	/** Fills a vertical gradient from topColor to bottomColor in the given number of bands. */
	private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps)
	{
		// Draws only when the rectangle touches the 176×220 screen. Rows from 220 down are never
		// filled.
		if (x < 176 && x + width >= 0 && y < 220 && y + height >= 0 && width >= 0 && height >= 0)
		{
			int step;
			// Positions and colours are in 8-bit fixed point. One extra pixel per band covers the
			// rounding so no row is left unfilled. Example: height 20 in 4 steps gives step 1280
			// (5 px) and bands 6 px high.
			int bandHeight = ((step = (height << 8) / steps) >> 8) + 1;
			int startRed = topColor >> 16 & 0xff;
			int startGreen = topColor >> 8 & 0xff;
			int startBlue = topColor & 0xff;
			int redStep = ((bottomColor >> 16 & 0xff) - startRed << 8) / steps;
			int greenStep = ((bottomColor >> 8 & 0xff) - startGreen << 8) / steps;
			int blueStep = ((bottomColor & 0xff) - startBlue << 8) / steps;
			int r = startRed << 8;
			int g = startGreen << 8;
			int b = startBlue << 8;
			// steps must be nonzero and at most 256 × height. Otherwise the division fails or step
			// is 0 and pos never advances.
			for (int pos = y << 8; pos < y + height << 8; pos += step)
			{
				if (pos >> 8 >= 220)
				{
					return;
				}
				// r and g carry each channel << 8, so these masks take the whole-number part of
				// each channel.
				backGraphics.setColor(r << 8 & 0xff0000 | g & 0xff00 | b >> 8 & 0xff);
				backGraphics.fillRect(x, pos >> 8, width, bandHeight);
				r += redStep;
				g += greenStep;
				b += blueStep;
			}
			return;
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
		// Values are shifted down by 30 - shift, so the peak is 1 << shift: shift 14 gives ±16384.
		// Above 14 the peak no longer fits a short.
		table[offset] = (short) (int) (previous >> bits);
		table[offset + 1] = (short) (int) (current >> bits);
		for (int i = 2; i < 128; i++)
		{
			// Uses cos((n+1)t) = 2·cos(t)·cos(nt) − cos((n−1)t) in 2^30 fixed point. The
			// multiplier is twice the second start value: 2 × 1073660973 = 2147321946.
			long next = (current * 2147321946L >> 30) - previous;
			table[offset + i & 0x1ff] = (short) (int) (next >> bits);
			previous = current;
			current = next;
		}
		// Mirrors the first quarter around the quarter-turn with a sign flip. The entry at offset
		// + 128 is never written and keeps the array default 0.
		for (int i = 127; i >= 0; i--)
		{
			table[offset + 256 - i & 0x1ff] = (short) -table[offset + i & 0x1ff];
		}
		// Fills the second half as the negated first half, with every index wrapped into 0..511.
		for (int i = 255; i > 0; i--)
		{
			table[offset + 256 + i & 0x1ff] = (short) -table[offset + i & 0x1ff];
		}
		return table;
	}

	private static void reset()
	{
		gameStartTime = currentTime;
		sineTable = buildSineTable(14, true);
		leftSoftkey = -1;
		rightSoftkey = -1;
		gameMode = 1;
		initBoard();
		initGame();
		loadAllImages();
		playMusic(0);
		canSubmitScore = true;
		infoDialogShown = false;
		playing = false;
		nextLevelShown = false;
		confirmDialogShown = false;
		gameOver = false;
		tutorialEnabled = false;
		resultsShown = false;
		resetWordState();
		resetEffects();
		animOffsetX = 0;
		animOffsetY = 0;
		pendingWord = -1;
		levelCleared = false;
		backgroundDrawn = false;
		savedLetters = "";
		tutorialActive = false;
	}

	private static void startRound()
	{
		animOffsetX = 0;
		animOffsetY = 0;
		setState(3);
		setTransition(2);
		setSelection(0);
		backgroundDrawn = true;
		roundStarted = true;
		bonusVisible = false;
		pendingWord = -1;
		timerStep = 0;
		playMusic(gameMode);
		if (!resumingGame)
		{
			levelCleared = false;
			timerBarWidth = 0;
		} else
		{
			if (confirmDeclined)
			{
				timerStep = -1;
			}
			timerDirty = true;
			// Bar width is in 1/16 pixel out of 174 pixels: timeLeft 30 of timeTotal 60 gives
			// 1392, which is 87 px. timeTotal must be nonzero on resume.
			timerBarWidth = (174 * timeLeft << 4) / timeTotal;
		}
		initRound();
		roundOver = false;
	}

	private static void endRound()
	{
		playMusic(0);
		if (canSubmitScore)
		{
			submitScore(score);
		}
		showRoundResults();
		nextLevelShown = false;
		// Clears the two entries that showRoundIcons sets to 2.
		codeTable[466] = 0;
		codeTable[394] = 0;
		saveProgress();
		roundOver = true;
	}

	private static void submitScore(int value)
	{
		// -1 means the score does not reach the table, so no name is asked for.
		if (findHighScoreRank(gameMode - 1, value) == -1)
		{
			return;
		}
		// Key 82 also makes drawSoftkeyBar use the mode-1 colours during name entry.
		rightSoftkey = 82;
		String name = inputText(stringTable[70], "", 81, 8);
		saveHighScore(gameMode - 1, name, value, 0, 0, null);
	}

	private static void drawNameEntry()
	{
		leftSoftkey = nameEntrySoftkey;
		updateBackground();
		paintBackground();
		backGraphics.setColor(0);
		drawText(3, stringTable[96], 88, 55, 17);
		drawText(3, stringTable[97], 88, 82, 17);
		drawText(3, playerName, 88, 109, 17);
		if (cursorVisible)
		{
			// The name is centered at 88, so half its width puts the cursor just after its last
			// character.
			drawText(3, "_", 88 + (stringWidth(3, playerName) >> 1), 109, 20);
		}
		drawSoftkeyBar();
	}

	private static void showRoundResults()
	{
		stopTimer();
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

	private static boolean askConfirm()
	{
		if (!confirmDeclined && confirmPending)
		{
			confirmDialogShown = true;
			openDialog(stringTable[85], false);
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
		if (isKey(keys, 196616))
		{
			confirmDialogShown = false;
			confirmDeclined = false;
			setSingleSoftkey();
			confirmPending = false;
			playing = true;
			switch (gameMode)
			{
				case 1:
					mode1Continued = true;
					break;
				case 2:
					mode2Continued = true;
					break;
				default:
					break;
			}
			return;
		}
		if (isKey(keys, 43))
		{
			infoDialogShown = true;
			openDialog(stringTable[86], false);
			// initRound writes the same value for a resumed round whose confirmation was declined.
			codeTable[454] = 0;
			confirmDialogShown = false;
			setSingleSoftkey();
			confirmPending = false;
			confirmDeclined = true;
			playing = false;
			refreshScreen();
		}
	}

	private static void acceptWord()
	{
		timerDirty = true;
		timeAtLastWord = timeLeft;
		pickCount = 0;
		pickIndex = 0;
		score = baseScore + wordScore;
		pendingWord = -1;
		clearWord();
		if (gameMode == 1)
		{
			// Return the letters placed in the slots to the free places of the rack
			int rackPos = 0;
			for (int slot = 0; slot < letterCount; slot++)
			{
				// 32 marks an empty slot or rack place. Each placed letter goes to the first empty
				// rack place at or after its own count, and every slot is emptied.
				if (slotLetters[slot] != 32)
				{
					for (int i = rackPos; i < letterCount; i++)
					{
						if (rackLetters[i] == 32)
						{
							rackLetters[i] = slotLetters[slot];
							break;
						}
					}
					rackPos++;
				}
				slotLetters[slot] = 32;
			}
			slotsFilled = 0;
			updateRack();
			refreshScreen();
			return;
		}
		if (gameMode == 2)
		{
			updateMode2Word();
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
		// Keys are swallowed while any move, scroll, transition or offset animation runs. The
		// checks below run in priority order, and each handled state returns false so the mode
		// never sees the key.
		if (moveAnimY == 0 && moveAnimX == 0)
		{
			if (scrollAnim == 0 && transitionTimer == 0)
			{
				if (animOffsetX == 0 && animOffsetY == 0)
				{
					if (overlayShown)
					{
						updateOverlay();
						if (isKey(keys, 131083))
						{
							return false;
						}
					}
					// A word waiting to be accepted is taken in on the next key, before any dialog
					// gets that key.
					if (pendingWord != -1)
					{
						if (levelCleared)
						{
							return false;
						}
						acceptWord();
						if (messageBoxShown || pagedTextShown)
						{
							return false;
						}
						if (mode2Continued && gameMode == 2)
						{
							return false;
						}
						if (mode1Continued && gameMode == 1)
						{
							return false;
						}
					}
					if (resultsShown)
					{
						if (isKey(keys, 196616))
						{
							resultsShown = false;
							resultsScrollable = false;
							endRound();
						}
						if (isKey(keys, 131072) || isKey(keys, 131074))
						{
							handleNavigation(keys);
						}
						return false;
					}
					if (messageBoxShown)
					{
						handleDialogKey(keys);
						if (isKey(keys, 196616) || isKey(keys, 43))
						{
							messageBoxShown = false;
						}
						if (!messageBoxShown)
						{
							if (backgroundDrawn)
							{
								backgroundDrawn = false;
							}
							setGameSoftkeys();
							if (levelCleared)
							{
								nextLevel();
							} else if (gameMode == 1)
							{
								if (!gameOver)
								{
									resumeMode1();
								} else
								{
									openTextPage(stringTable[87], true);
								}
							} else if (gameMode == 2)
							{
								resumeMode2();
							}
						}
						return false;
					}
					if (gameOver)
					{
						return false;
					}
					if (infoDialogShown)
					{
						if (isKey(keys, 196616))
						{
							handleDialogKey(keys);
							infoDialogShown = false;
							setGameSoftkeys();
						}
						return false;
					}
					if (confirmDialogShown)
					{
						handleDialogKey(keys);
						handleConfirmKey(keys);
						return false;
					}
					if (nextLevelShown)
					{
						if (isKey(keys, 196616) && moveAnimX == 0 && moveAnimY == 0)
						{
							startNextLevel();
						}
						if (isKey(keys, 43))
						{
							backgroundDrawn = false;
							openPauseMenu();
						}
						return false;
					}
					if (isTutorialShowing())
					{
						if (isKey(keys, 196616) || isKey(keys, 131072) || isKey(keys, 131074))
						{
							handleDialogKey(keys);
						}
						if (isKey(keys, 196616))
						{
							// Marks the tutorial as seen at index 9 or 10, the same slots
							// tutorialNotSeen reads. initRound then runs the round without it.
							settings[gameMode - 1 + 9] = 1;
							saveSettings();
							initRound();
						}
						return false;
					}
					if (levelCleared)
					{
						if (gameMode == 1)
						{
							showLevelCleared(0, level);
						} else if (gameMode == 2)
						{
							showLevelCleared(1, level);
						}
						if (messageBoxShown)
						{
							return false;
						}
						if (isKey(keys, 196616))
						{
							nextLevel();
						}
						return false;
					}
					if (!handleNavigation(keys))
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
		// Index 9 is for mode 1 and index 10 for every other mode.
		if (gameMode == 1)
		{
			boolean notSeen = false;
			if (settings[9] == 0)
			{
				notSeen = true;
			}
			return notSeen;
		}
		boolean notSeen = false;
		if (settings[10] == 0)
		{
			notSeen = true;
		}
		return notSeen;
	}

	private static void nextLevel()
	{
		levelCleared = false;
		if (gameMode == 2)
		{
			// While transitionTimer is nonzero, handleCommonKeys ignores keys and drawSoftkeyBar
			// hides the arrows.
			transitionTimer = 512;
			transitionPos = -112640;
			level++;
			codeTable[446] = 2;
			nextLevelShown = true;
			startLevel();
			backgroundDrawn = false;
			return;
		}
		dealLetters();
		playing = true;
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
				handleMode1Key(keys);
				break;
			case 2:
				handleMode2Key(keys);
				break;
			default:
				break;
		}
		if (isKey(keys, 43))
		{
			backgroundDrawn = false;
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
				shuffleLetters();
				setupMode1Level();
				break;
			case 2:
				setupMode2Level();
				break;
			default:
				break;
		}
		playing = false;
		refreshScreen();
	}

	private static void resetFrameTimer()
	{
		frameTimer = 0;
	}

	private static boolean updateGame()
	{
		if (roundOver)
		{
			return false;
		}
		// Code elsewhere clears backgroundDrawn so that the next frame reloads the mode background
		// here.
		if (!backgroundDrawn)
		{
			setupBackground();
		}
		updateBackground();
		updateAnimations();
		// While the tutorial shows, the mode update is skipped but the frame is still repainted.
		if (isTutorialShowing())
		{
			needsRepaint = true;
			return true;
		}
		switch (gameMode)
		{
			case 1:
				updateMode1();
				break;
			case 2:
				updateMode2();
				break;
			default:
				break;
		}
		needsRepaint = true;
		return true;
	}

	private static boolean isTutorialShowing()
	{
		if (tutorialNotSeen() && tutorialEnabled)
		{
			return true;
		}
		return false;
	}

	private static void paintGame()
	{
		paintBackground();
		if (isTutorialShowing())
		{
			paintTutorial();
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
		paintOverlay();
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
		// submitScore sets 82, so the name prompt uses the mode-1 colours in any mode.
		if (rightSoftkey == 82)
		{
			topColor = 3580380;
			bottomColor = 2453657;
			lineColor = 10211823;
		}
		fillGradient(0, 220 - fontHeight(3), 176, fontHeight(3), topColor, bottomColor, 24);
		backGraphics.setColor(lineColor);
		backGraphics.fillRect(0, 220 - fontHeight(3), 176, fontHeight(3) >> 3);
		// Arrows appear only while nothing is scrolling or in transition. Results scrolling takes
		// precedence over text pages.
		if (scrollAnim == 0 && transitionTimer == 0 && (pagedTextShown || resultsScrollable))
		{
			if (resultsScrollable)
			{
				boolean canScrollUp = false;
				if (resultsScroll != 0)
				{
					canScrollUp = true;
				}
				drawScrollArrows(canScrollUp, !resultsAtEnd);
			} else
			{
				boolean hasPrevious = false;
				if (page > 0)
				{
					hasPrevious = true;
				}
				boolean hasNext = false;
				if (page < pageCount - 1)
				{
					hasNext = true;
				}
				drawScrollArrows(hasPrevious, hasNext);
			}
		}
		drawSoftkeys(leftSoftkey, rightSoftkey);
	}

	private static void initRound()
	{
		codeTable[454] = 2;
		codeTable[446] = 2;
		// This path returns before resumingGame is cleared, so a resumed game is still treated as
		// resumed when initRound runs again after the tutorial.
		if (tutorialNotSeen() && tutorialEnabled)
		{
			tutorialActive = true;
			String title = insertParam(stringTable[63], stringTable[27 + gameMode - 1], 1);
			String text = insertParam(title, stringTable[56 + gameMode - 1], 2);
			openTextPage(text, false);
			return;
		}
		if (resumingGame)
		{
			// A resumed round rebuilds as many letters as were saved. A new round deals 5.
			setupLetters(savedLetters.length());
		} else
		{
			confirmPending = false;
			generateLetters();
			setupLetters(5);
		}
		pagedTextShown = false;
		overlayShown = false;
		playing = false;
		if (!resumingGame)
		{
			// Score, level and the declined answer carry over only when resuming.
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
				initMode1Round();
				break;
			case 2:
				initMode2Round();
				break;
			default:
				break;
		}
		setupBackground();
		codeTable[366] = 0;
		setIconFrames(1);
		refreshScreen();
		if (confirmPending && resumingGame)
		{
			askConfirm();
		} else if (levelCleared && resumingGame)
		{
			restoreLevelCleared();
		} else
		{
			beginPlay();
		}
		if (resumingGame)
		{
			// A resumed clock starts negative: savedState[12] = 3 gives -3001. A new round starts
			// at 0.
			clock = -(savedState[12] * 1000 + 1);
		} else
		{
			clock = 0;
		}
		// Cleared last so every check above still sees the resume.
		resumingGame = false;
	}

	private static void setupBackground()
	{
		backgroundDrawn = true;
		switch (gameMode)
		{
			case 1:
				loadBackground(8, 0);
				return;
			case 2:
				loadBackground(9, 0);
				break;
			default:
				break;
		}
	}

	private static void initMenu()
	{
		clearMenu();
		setMenuItems(5);
		positionMenu(4, 6, 8018);
		boolean savedGame;
		// With no saved game, or with codeTable[366] already 2, the icons show frame 0 and the
		// menu opens in state 1.
		if ((savedGame = hasSavedGame()) && codeTable[366] != 2)
		{
			setIconFrames(1);
		} else
		{
			codeTable[366] = 2;
			setIconFrames(0);
			menuState = 1;
		}
		menuSelection = 1;
		menuScroll = 0;
		menuAnim = 0;
		menuConfirmed = false;
	}

	private static void setIconFrames(int frame)
	{
		for (int i = 0; i < 2; i++)
		{
			// Writes entries 469 and 473.
			codeTable[364 + ((26 + i) * 4 + 1)] = (short) frame;
		}
	}

	private static void showRoundIcons()
	{
		// endRound sets both back to 0.
		codeTable[466] = 2;
		codeTable[394] = 2;
	}
}
