import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Writes the resource files that GameCore's loaders read ("i", "l", "p", "g0".."g2", "s",
 * "b0".."b3") into src/main/resources, from the readable tables below. Layouts: see the loaders
 * (loadData, loadStrings, loadPalettes, loadImage, loadSounds, readBlock, loadDictionary, findWords).
 *
 * Run from the project root: java tools/MakeResources.java [word list]
 * The word list defaults to Debian's wamerican (/usr/share/dict/words). Glyphs are rendered from
 * the JDK's SansSerif font; all other art is a blank placeholder, every sound a silent one.
 */
public class MakeResources {
    static final Path OUT = Paths.get("src/main/resources");

    // Key sets, codeTable[0..29]: a key's slot is its MIDP key code + 50.
    static final int UP = 49, DOWN = 48, LEFT = 47, RIGHT = 46, SELECT = 45, SOFT1 = 44, SOFT2 = 43;
    /**
     * Example: 100 is key '2' (code 50), 103 key '5'; UP, 49, is code -1.
     */
    static final int[] KEY_SETS = {
        UP, 100,                 // 0, 1   up (or 2)
        DOWN, 106,               // 2, 3   down (or 8)
        LEFT, 102,               // 4, 5   left (or 4)
        RIGHT, 104,              // 6, 7   right (or 6)
        SELECT, SOFT1, 103,      // 8..10  OK, Yes
        SELECT, 103,             // 11, 12 submit a word
        UP, 100,                 // 13, 14 menu up
        DOWN, 106,               // 15, 16 menu down
        SELECT, SOFT1, 103,      // 17..19 menu select
        0, 0,                    // 20, 21 never read
        SELECT, SOFT1, 103, SOFT2, // 22..25 skip the intro
        RIGHT, 104,              // 26, 27 menu right (slider up)
        LEFT, 102,               // 28, 29 menu left (slider down)
    };

    // Menu records: type 0 list [0, title, n, items...]; type 1 text page [1, title, 1, string];
    // type 2 panel [2, title].
    static final int[][] MENUS = {
        {0, 0, 8, 0, 1, 2, 3, 4, 6, 8, 5},     // 0 main
        {0, 1, 2, 26, 27},                      // 1 new game
        {0, 58, 7, 11, 22, 20, 2, 6, 23, 24},   // 2 paused
        {1, 17, 1, 59},                         // 3 about (+ string 68)
        {0, 13, 4, 10, 12, 7, 25},              // 4 options
        {0, 16, 3, 16, 17, 18},                 // 5 help
        {1, 27, 1, 60},                         // 6 help, mode 1
        {2, 15},                                // 7 awards panel
        {1, 28, 1, 61},                         // 8 help, mode 2
        {2, 14},                                // 9 high-score panel
        {1, 66, 1, 62},                         // 10 controls
    };

    // Items: kind (1 submenu, 2 runCommand, 3 applyCommand, 4 toggle, 5 slider), arg, flag
    // (0 listed, 1 greyed, 2 hidden), label string.
    static final int[][] ITEMS = {
        {3, 0, 2, 12},  // 0 Continue
        {1, 1, 0, 1},   // 1 New game -> 1
        {1, 4, 0, 13},  // 2 Options -> 4
        {1, 9, 0, 14},  // 3 High scores -> 9
        {1, 7, 0, 15},  // 4 Awards -> 7
        {2, 1, 0, 8},   // 5 Exit, asks first
        {1, 5, 0, 16},  // 6 Help -> 5
        {2, 1, 0, 20},  // 7 Reset high scores, asks first
        {1, 3, 0, 17},  // 8 About -> 3
        {2, 1, 2, 21},  // 9 Enable sound, the start-up question
        {5, 0, 0, 31},  // 10 Sound slider
        {2, 0, 0, 9},   // 11 Resume
        {4, 1, 0, 32},  // 12 Backlight toggle
        {2, 0, 2, 6},   // 13 Back
        {2, 0, 2, 2},   // 14 Yes
        {2, 0, 2, 3},   // 15 No
        {1, 6, 0, 27},  // 16 Help, mode 1 -> 6
        {1, 8, 0, 28},  // 17 Help, mode 2 -> 8
        {1, 10, 0, 66}, // 18 Controls -> 10
        {2, 0, 2, 0},   // 19 unused
        {3, 0, 2, 33},  // 20 Level intro
        {2, 0, 2, 0},   // 21 unused
        {3, 0, 2, 37},  // 22 Next level
        {3, 1, 0, 38},  // 23 End game, asks first
        {3, 0, 0, 34},  // 24 Save and quit
        {3, 1, 0, 64},  // 25 Reset all, asks first
        {3, 0, 0, 27},  // 26 New game, mode 1
        {3, 0, 0, 28},  // 27 New game, mode 2
    };

    /**
     * strings() checks for exactly 100; MENUS and ITEMS refer to these by index, so replace
     * entries, never insert.
     */
    static final String[] STRINGS = {
        "Word Game", "New game", "Yes", "No", "%1?", "Select", "Back", "Change", "Exit", "Resume",
        "On", "Off", "Continue", "Options", "High scores", "Awards", "Help", "About", "", "Loading",
        "Reset high scores", "Enable sound", "ACE", "BEE", "CAT", "DOG", "EMU", "Classic", "Jumble",
        "\u0014%1. %2\u0015%3",
        "OK", "Sound", "Backlight", "Level intro", "Save and quit",
        "Start a new game? Your saved game will be lost.",
        "End this game now? Your score goes into the high scores.",
        "Next level", "End game", "Classic climber",
        "Jumble climber", "Classic wordsmith", "Jumble wordsmith", "Speed speller", "",
        "Bronze", "Silver", "Gold", "Reached level %1 in %2", "Next: %1 at level %2",
        "%1 words found in %2", "Next: %1 at %2 words", "7-letter word within %1 s",
        "Next: %1 within %2 s", "Best: %1", "Next: %1 at %2",
        "Make words of 3 to 7 letters from the letters at the bottom.\n4/6: pick a letter. 2: add it"
            + " to your word. 8: take the last letter back. 5: check the word.\nLeft soft key:"
            + " shuffle. 0: list of words.\nUse all the letters in one word to clear the level.",
        "The letters of a word are jumbled. Put them back in order.\n4/6: move the cursor. 2: swap"
            + " the two letters at the cursor. 5: check the word.\nLeft soft key: try another word."
            + "\nFill the bar past the marker to clear the level.",
        "Paused",
        "A word game with two ways to play: Classic and Jumble.",
        "\u0014Make words of 3 or more letters from the letters at the bottom of the screen.\n\nA"
            + " word scores 10 points per letter. Longer words are multiplied: x2 for 4 letters, x3"
            + " for 5, x4 for 6, x5 for 7.\n\nA word that uses all the letters clears the level. You"
            + " can then go on, or stay and find more words.\n\nLevels 1 to 3 have 5 letters, levels"
            + " 4 to 6 have 6, level 7 has 7 and is the last.",
        "\u0014Each turn shows one of the level's words with its letters jumbled. Swap neighbouring"
            + " letters until it is a word, then check it.\n\nA word scores 10 points per letter."
            + "\n\nThe bar shows how much of the level's word list you have found. Pass the marker"
            + " to clear the level. The marker moves up as the levels go on.",
        "\u0014Menus: 2/8 move, 5 or the left soft key selects, the right soft key goes back.\n\nIn"
            + " a game: the right soft key opens the menu. 5 or the left soft key closes a message"
            + " or answers Yes, the right soft key answers No.\n\nName entry: press a number key"
            + " again for the next letter on it, the Right key ends a letter, the right soft key"
            + " deletes.",
        "\u0016%1\n\n\u0014%2", "Reset all", "Skip", "Controls", "", "Version 1.0", "",
        "Enter your name", "", "", "", "", "", "", "",
        "Reset all? High scores, awards and the saved game will be deleted.",
        "%1\n\n%2", "\u0016%1\n\u001c0:\n\n%2", "OK", "Delete", "Skip", "Start",
        "Level goal reached! Go on to the next level?",
        "Keep finding words. Choose Next level in the menu (right soft key) to go on.",
        "Great! You used all the letters.", "Shuffle", "", "Menu", "%1 is not a word",
        "%1 was already found", "Level %1", "Level", "Cleared", "New high score!",
        "Enter your name:", "\u001c0:New award: %1\n%2", "%1/%2",
    };

    // Palette 0 (RGB): 1 white (glyphs), 2 black (glyph shadow), 3..7 the tile colours, 8 grey.
    static final int[] PALETTE = {0xFFFFFF, 0x000000, 0xFFAA26, 0x265E5F, 0x26BEBF, 0xFF6D26, 0x812626, 0x808080};

    // Blank sprites as {first, last, width, height}; the glyphs 54..242 are rendered.
    static final int[][] BLANK_SPRITES = {
        {0, 39, 4, 4},       // tile pieces, 5 styles x 8
        {40, 40, 176, 44},   // title banner
        {41, 50, 22, 24},    // award icons
        {51, 53, 1, 1},      // category 5 icons, never drawn
        {243, 243, 1, 1},    // unused
        {244, 244, 120, 60}, // intro logo
        {245, 246, 5, 5},    // counter pips
        {247, 247, 12, 4},   // rack cursor mark
        {248, 248, 3, 10},   // goal mark
        {249, 252, 14, 9},   // multipliers x2..x5
        {253, 262, 7, 9},    // digits
        {263, 264, 4, 18},   // mode-2 swap cursor
        {265, 267, 1, 1},    // unused
        {268, 269, 5, 5},    // sparkles
    };
    /**
     * Sprite groups g0..g2 hold sprites 0..243, 244 and 245..269.
     */
    static final int[] GROUP_BOUNDS = {0, 244, 245, 270};

    static final int FONT_HEIGHT = 12, BASELINE = 9;

    // Sound types: 3 audio/x-wav for the effects 0..7, 1 audio/midi for the music 8, 9.
    static final int[] SOUND_TYPES = {3, 3, 3, 3, 3, 3, 3, 3, 1, 1};

    // Name entry, key 0..9: letters in the order one key cycles through them.
    static final String[] MULTI_TAP = {" 0", ".,?!'-()@/:&+_1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
        "PQRS7", "TUV8", "WXYZ9"};

    // Background particles: effect, shape, copies, x, y, vx, vy, ax, ay, left, top, right, bottom,
    // colour, colour 2, blend period, width, height, behaviour. x and y: pixels, or -1 = random.
    static final int[][] PARTICLES = {
        {0, 2, 1, 88, 110, 0, 0, 0, 0, 0, 0, 1024, 1024, 0x2187D4, 0, 0, 1024, 1024, 0},
        {0, 4, 10, -1, -1, 655, 524, 0, 0, 0, 0, 1024, 1024, 0x3FA0E8, 0x1A6FB8, 3000, 47, 38, 0},
        {0, 4, 6, -1, -1, -393, 786, 0, 0, 0, 0, 1024, 1024, 0x5AB4F0, 0x2187D4, 5000, 82, 66, 0},
        {1, 2, 1, 88, 110, 0, 0, 0, 0, 0, 0, 1024, 1024, 0x0A3D62, 0, 0, 1024, 1024, 0},
        {1, 4, 12, -1, -1, 655, 524, 0, 0, 0, 0, 1024, 1024, 0x1E6FA8, 0x0A3D62, 3000, 47, 38, 0},
        {2, 2, 1, 88, 110, 0, 0, 0, 0, 0, 0, 1024, 1024, 0x4A0000, 0, 0, 1024, 1024, 0},
        {2, 4, 12, -1, -1, 655, 524, 0, 0, 0, 0, 1024, 1024, 0x8A2020, 0x4A0000, 3000, 47, 38, 0},
    };
    /**
     * Rows written to b0; those past PARTICLES are all zeros.
     */
    static final int PARTICLE_ROWS = 65;

    // Award thresholds, bronze/silver/gold: levels mode 1, levels mode 2, words mode 1, words
    // mode 2, seconds to a 7-letter word (falling), category 5 (never checked).
    static final int[] AWARD_THRESHOLDS = {3, 5, 7, 3, 5, 7, 20, 50, 100, 10, 25, 50, 120, 60, 30,
        Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};

    /**
     * b1 must hold exactly this many words, or dictionary() throws.
     */
    static final int WORD_COUNT = 8017;

    /**
     * Glyph advances must be measured before tables() writes them into i.
     */
    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        String wordList = args.length > 0 ? args[0] : "/usr/share/dict/words";
        byte[][] dictionary = dictionary(Files.readAllLines(Paths.get(wordList)));
        // All effects share one silent WAV, both music entries one silent MIDI.
        byte[] wav = silentWav(), midi = silentMidi();
        List<byte[]> sounds = new ArrayList<>();
        for (int type : SOUND_TYPES) {
            sounds.add(type == 3 ? wav : midi);
        }
        // One advance for each character 32..255.
        int[] advances = new int[224];
        byte[][] glyphs = renderGlyphs(advances);

        write("i", tables(advances, sounds, dictionary[0].length));
        write("l", strings());
        write("p", palette());
        for (int g = 0; g < 3; g++) {
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            // Sprites 54..242 are the 189 glyphs; the rest are blank.
            for (int idx = GROUP_BOUNDS[g]; idx < GROUP_BOUNDS[g + 1]; idx++) {
                group.write(idx >= 54 && idx <= 242 ? glyphs[idx - 54] : blankSprite(idx));
            }
            write("g" + g, group.toByteArray());
        }
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (byte[] sound : sounds) {
            s.write(sound);
        }
        write("s", s.toByteArray());
        write("b0", block0());
        write("b1", dictionary[0]);
        write("b2", dictionary[1]);
        write("b3", dictionary[2]);
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }

    /**
     * The i file: 683 bytes, 702 big-endian shorts, then 52 ints, 2295 bytes in all.
     */
    static byte[] tables(int[] advances, List<byte[]> sounds, int dictionaryLength) throws IOException {
        // 0..223 advances, 672 font height, 673..682 sound types; 224..671 stay 0.
        byte[] bytes = new byte[683];
        for (int g = 0; g < 224; g++) {
            bytes[g] = (byte) advances[g];
        }
        bytes[672] = FONT_HEIGHT;
        for (int i = 0; i < 10; i++) {
            bytes[673 + i] = (byte) SOUND_TYPES[i];
        }

        // 0..29 keys, 30..37 font bounds, 38..261 character codes, 267..270 group bounds, 290 on
        // menu data, 352..362 menu offsets, 364..475 items, 476..701 the glyph map.
        short[] code = new short[702];
        for (int i = 0; i < KEY_SETS.length; i++) {
            code[i] = (short) KEY_SETS[i];
        }
        int[] fontBounds = {0, 224, 0, 224, 0, 224, 0, 224};
        for (int i = 0; i < 8; i++) {
            code[30 + i] = (short) fontBounds[i];
        }
        code[476] = 0;
        code[477] = 224;
        for (int g = 0; g < 224; g++) {
            int c = 32 + g;
            code[38 + g] = (short) c;
            // One more than the sprite index the glyph is written at, leaving 0 for 32 and
            // 127..160: '!' (33) gives 55 for sprite 54, 161 gives 149 for sprite 148.
            code[478 + g] = (short) (c >= 33 && c <= 126 ? c + 22 : c >= 161 ? c - 12 : 0);
        }
        for (int i = 0; i < 4; i++) {
            code[267 + i] = (short) GROUP_BOUNDS[i];
        }
        code[271] = 10;
        code[272] = 0;
        for (int i = 0; i < 10; i++) {
            code[273 + i] = (short) i;
        }
        // Menu offsets count from 290; the 59 values end at 348, short of the offsets at 352.
        int offset = 0;
        for (int m = 0; m < MENUS.length; m++) {
            code[352 + m] = (short) offset;
            for (int v : MENUS[m]) {
                code[290 + offset++] = (short) v;
            }
        }
        code[352 + 11] = 0;
        // 28 items of 4 fill 364..475, up to the glyph map at 476.
        for (int id = 0; id < ITEMS.length; id++) {
            for (int f = 0; f < 4; f++) {
                code[364 + 4 * id + f] = (short) ITEMS[id][f];
            }
        }

        // 4..13 sound starts and 14..23 lengths within s; 43..51 three runs of block number, 0,
        // length.
        int[] offsets = new int[52];
        int start = 0;
        for (int i = 0; i < 10; i++) {
            offsets[4 + i] = start;
            offsets[14 + i] = sounds.get(i).length;
            start += sounds.get(i).length;
        }
        // 26 letters in b2; 2704 is 676 buckets of 4 bytes in b3.
        int[] blocks = {1, 0, dictionaryLength, 2, 0, 26, 3, 0, 2704};
        System.arraycopy(blocks, 0, offsets, 43, 9);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.write(bytes);
        for (short v : code) {
            out.writeShort(v);
        }
        for (int v : offsets) {
            out.writeInt(v);
        }
        return buf.toByteArray();
    }

    /**
     * writeUTF gives each string a 2-byte length and modified UTF-8, so a control character takes
     * one byte; a string over 65535 bytes throws.
     */
    static byte[] strings() throws IOException {
        if (STRINGS.length != 100) {
            throw new IllegalStateException("100 strings expected, not " + STRINGS.length);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        for (String s : STRINGS) {
            out.writeUTF(s);
        }
        return buf.toByteArray();
    }

    static byte[] palette() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(1);
        // The count, 9, is one more than the colours written, which the comment above numbers
        // 1..8.
        out.writeByte(PALETTE.length + 1);
        for (int rgb : PALETTE) {
            // RGB888 to RGB565: grey 0x808080 gives 0x8410, white 0xFFFF.
            out.writeShort((rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F));
        }
        return buf.toByteArray();
    }

    /**
     * Width and height as big-endian 16-bit values, then one palette index per pixel, row by row.
     */
    static byte[] sprite(int width, int height, byte[] pixels) {
        byte[] record = new byte[6 + pixels.length];
        record[0] = (byte) (width >> 8);
        record[1] = (byte) width;
        record[2] = (byte) (height >> 8);
        record[3] = (byte) height;
        record[4] = 0;
        System.arraycopy(pixels, 0, record, 5, pixels.length);
        return record;
    }

    /**
     * Every non-glyph index 0..269 must fall in a BLANK_SPRITES range, or this throws.
     */
    static byte[] blankSprite(int idx) {
        for (int[] range : BLANK_SPRITES) {
            if (idx >= range[0] && idx <= range[1]) {
                return sprite(range[2], range[3], new byte[range[2] * range[3]]);
            }
        }
        throw new IllegalStateException("no size for sprite " + idx);
    }

    /** Glyphs 33..126 and 161..255 in white with a black shadow; advances measured from the font. */
    static byte[][] renderGlyphs(int[] advances) {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        byte[][] glyphs = new byte[189][];
        for (int g = 0; g < 224; g++) {
            char c = (char) (32 + g);
            boolean drawn = c >= 33 && c <= 126 || c >= 161;
            // Clamped to 3..10 pixels; 32 gets its measured advance, 127..160 a fixed 4 and no
            // glyph.
            advances[g] = drawn || c == 32 ? Math.max(3, Math.min(10, metrics.charWidth(c) + 1)) : 4;
            if (!drawn) {
                continue;
            }
            // One column narrower than the advance.
            int width = advances[g] - 1;
            BufferedImage img = new BufferedImage(width, FONT_HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D gr = img.createGraphics();
            // Without antialiasing each pixel is exactly white, blue or black, which the mapping
            // below relies on.
            gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            gr.setFont(font);
            // The shadow is drawn first, in blue so it differs from the black background; the
            // white letter covers it, and it becomes palette 2, black.
            gr.setColor(Color.BLUE);
            gr.drawString(String.valueOf(c), 1, BASELINE + 1);
            gr.setColor(Color.WHITE);
            gr.drawString(String.valueOf(c), 0, BASELINE);
            byte[] pixels = new byte[width * FONT_HEIGHT];
            for (int y = 0; y < FONT_HEIGHT; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = img.getRGB(x, y) & 0xFFFFFF;
                    pixels[y * width + x] = (byte) (rgb == 0xFFFFFF ? 1 : rgb == 0x0000FF ? 2 : 0);
                }
            }
            // 33..126 go to slots 0..93, 161..255 to 94..188.
            glyphs[c <= 126 ? c - 33 : c - 161 + 94] = sprite(width, FONT_HEIGHT, pixels);
        }
        return glyphs;
    }

    /** 0.1 s of 8 kHz 8-bit mono silence. */
    static byte[] silentWav() throws IOException {
        // DataOutputStream is big-endian and WAV little-endian, hence reverseBytes.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        int samples = 800;
        out.writeBytes("RIFF");
        // RIFF size: the 36 header bytes after this field plus the data.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate: 8000 one-byte samples a second.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 128 is the zero level of unsigned 8-bit PCM.
            out.writeByte(0x80);
        }
        return buf.toByteArray();
    }

    /** A one-track MIDI file holding 2.5 s of silence. */
    static byte[] silentMidi() {
        // Division 0x60 = 96 ticks a quarter; delta 0x83 0x60 = 3 * 128 + 96 = 480 ticks = 5
        // quarters, 2.5 s at the default 120 bpm, then end of track.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0x60, (byte) 0xFF, 0x2F, 0};
    }

    static byte[] block0() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // Key d's letters run from starts[d] to starts[d + 1]; the ten strings total 51 bytes, so
        // each start fits a byte.
        int[] starts = new int[11];
        for (int d = 0; d < 10; d++) {
            out.writeBytes(MULTI_TAP[d]);
            starts[d + 1] = starts[d] + MULTI_TAP[d].length();
        }
        for (int start : starts) {
            out.writeByte(start);
        }
        for (int row = 0; row < PARTICLE_ROWS; row++) {
            for (int f = 0; f < 19; f++) {
                int v = row < PARTICLES.length ? PARTICLES[row][f] : 0;
                if ((f == 3 || f == 4) && v != -1) {
                    // Centre in pixels -> 1024 * (share of the screen in 16.16).
                    v = 1024 * (v * 65536 / (f == 3 ? 176 : 220));
                }
                out.writeInt(v);
            }
        }
        for (int t : AWARD_THRESHOLDS) {
            out.writeInt(t);
        }
        return buf.toByteArray();
    }

    /**
     * b1: the words, front-coded (a 0 byte, then each word's new letters followed by the length of
     * the prefix it shares with the next word); b2: the letter table; b3: for each first-two-letter
     * bucket the offset of the prefix byte before its first word, or -1.
     */
    static byte[][] dictionary(List<String> source) throws IOException {
        TreeSet<String> candidates = new TreeSet<>();
        for (String w : source) {
            // Lower case only, so capitalised names and words with apostrophes or accents are left
            // out.
            if (w.matches("[a-z]{3,7}")) {
                candidates.add(w.toUpperCase());
            }
        }
        List<String> shortWords = new ArrayList<>(), longWords = new ArrayList<>();
        for (String w : candidates) {
            (w.length() <= 5 ? shortWords : longWords).add(w);
        }
        int need = WORD_COUNT - shortWords.size();
        // Every word of 3..5 letters is kept; 6- and 7-letter words are sampled evenly to make up
        // WORD_COUNT.
        TreeSet<String> chosen = new TreeSet<>(shortWords);
        for (int k = 0; k < need; k++) {
            // long avoids overflow in k * size; with need <= size the indexes rise strictly, so
            // none repeats. Too few long words or too many short ones fail the size check below.
            chosen.add(longWords.get((int) ((long) k * longWords.size() / need)));
        }
        // Sorted, which the front coding and the buckets rely on.
        List<String> words = new ArrayList<>(chosen);
        if (words.size() != WORD_COUNT) {
            throw new IllegalStateException(words.size() + " words, " + WORD_COUNT + " expected");
        }
        ByteArrayOutputStream b1 = new ByteArrayOutputStream();
        b1.write(0);
        int[] head = new int[676];
        java.util.Arrays.fill(head, -1);
        int prefixAt = 0;
        // Example: ACE then ACES gives 0, ACE, 3, S, then the next prefix byte.
        for (int k = 0; k < words.size(); k++) {
            String w = words.get(k);
            int bucket = (w.charAt(0) - 'A') * 26 + (w.charAt(1) - 'A');
            if (head[bucket] == -1) {
                // The prefix byte just before this word; for the first word, the leading 0 byte at
                // offset 0.
                head[bucket] = prefixAt;
            }
            b1.writeBytes(w.substring(k == 0 ? 0 : common(words.get(k - 1), w)).getBytes("US-ASCII"));
            prefixAt = b1.size();
            // The last word's prefix byte is 0.
            b1.write(k + 1 < words.size() ? common(w, words.get(k + 1)) : 0);
        }
        byte[] b2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes("US-ASCII");
        ByteArrayOutputStream b3 = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b3);
        for (int h : head) {
            out.writeInt(h);
        }
        return new byte[][] {b1.toByteArray(), b2, b3.toByteArray()};
    }

    /**
     * Length of the shared leading run: ACE and ACES give 3.
     */
    static int common(String a, String b) {
        int n = 0;
        while (n < Math.min(a.length(), b.length()) && a.charAt(n) == b.charAt(n)) {
            n++;
        }
        return n;
    }
}
