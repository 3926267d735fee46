/*
 * Builds the game's resource pack from the tables in this class. Each TILES row becomes a
 * one-colour PNG plus a small flag entry, each TEXTS pair an ASCII entry, each level a bit-packed
 * objects entry and a run-length map entry, and eleven MIDI notes and an iMelody text the sounds.
 * levelObjects and map share one static bit writer, so each begins with startBits and ends with
 * endBits before the next entry is built. main fills entries by id, then writes the offset table
 * followed by the entries in id order.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the resource pack that TileGameCanvas reads: /resource.bin and the tiles /rNNNN.png.
 * Run by hand from the project root, and commit what it writes:
 * java tools/MakePack.java src/main/resources
 * <p/>
 * resource.bin holds 167 little-endian start offsets (entries 0..165, then the end), then the
 * entries, each a flag byte and its data. Tiles are plain one-colour placeholder images.
 */
public class MakePack {

    /**
     * Indexed by entry id: main fills each id from 0 to 165 (tiles 0-77, texts 78-134, objects
     * 135-143, sounds 144-155, maps 156-165), and a slot left null would stop main at
     * entries[i].length.
     */
    static byte[][] entries = new byte[166][];

    // Tiles: id, width, height, layout (0 one frame, 2 frames side by side, 1 stacked), colour
    static final int[][] TILES = {
        {0, 176, 140, 0, 0x203060}, {1, 100, 60, 0, 0x3050C0}, {2, 120, 80, 0, 0x902020},
        {3, 32, 48, 0, 0xC08040}, {4, 12, 12, 0, 0x40A040}, {5, 12, 12, 0, 0x8040A0},
        {6, 176, 176, 0, 0xE8E4D8}, {7, 110, 12, 0, 0x304070}, {8, 60, 16, 0, 0xD0A020},
        {9, 16, 8, 2, 0x4795D0},
        // The things of Column: enemy, enemy shot, wall, stair step, hiding place, health point, crate
        {10, 24, 34, 0, 0xE03030}, {11, 6, 2, 0, 0xFFFF40}, {12, 16, 64, 0, 0x707070},
        {13, 16, 16, 0, 0xA07050}, {14, 24, 40, 0, 0x302010}, {15, 12, 12, 0, 0xF0F0F0},
        {16, 16, 16, 0, 0xC09050},
        // Player and effect animations, 34x34 frames
        {17, 136, 34, 2, 0x40C0F0}, {18, 102, 34, 2, 0x60E0A0}, {19, 102, 34, 2, 0x80F060},
        {20, 34, 34, 0, 0x2080A0}, {21, 34, 34, 0, 0x30A0E0}, {22, 136, 34, 2, 0x606060},
        {23, 34, 34, 0, 0x80C0FF}, {24, 68, 34, 2, 0xF08080}, {25, 68, 34, 2, 0x50B0D0},
        {26, 136, 34, 2, 0xF0F080}, {27, 136, 34, 2, 0x40F0C0}, {28, 34, 34, 0, 0x30D0A0},
        {29, 102, 34, 2, 0x90F0F0}, {30, 136, 34, 2, 0x606060}, {31, 68, 34, 2, 0xF08080},
        {32, 68, 34, 2, 0x50D0B0}, {33, 136, 34, 2, 0x208060}, {34, 102, 34, 2, 0x40A080},
        {35, 136, 34, 2, 0xF0F080}, {36, 34, 34, 0, 0x60F0E0}, {37, 136, 34, 2, 0xF0A040},
        {38, 34, 34, 0, 0xE09030}, {39, 102, 34, 2, 0xFFC060}, {40, 136, 34, 2, 0x606060},
        {41, 68, 34, 2, 0xF08080}, {42, 68, 34, 2, 0xD0A050}, {43, 102, 34, 2, 0xFFD080},
        {44, 136, 34, 2, 0xF0F080},
        // Level art: 49 the health icon of the HUD, 50 health item, 51 the HUD's rounds, 52 the
        // player's shot, 53 ammo item
        {45, 8, 8, 0, 0x808000}, {46, 8, 8, 0, 0x008080}, {47, 8, 8, 0, 0xFF8000},
        {48, 8, 8, 0, 0x800080}, {49, 8, 8, 0, 0xFF3030}, {50, 10, 10, 0, 0xFF60A0},
        {51, 2, 6, 0, 0xFFE040}, {52, 6, 3, 0, 0xFFFFFF}, {53, 10, 10, 0, 0xFFE040},
        {54, 16, 16, 0, 0x404040}, {55, 16, 16, 0, 0x404040}, {56, 16, 16, 0, 0x0060C0},
        {57, 16, 16, 0, 0xC00000},
        // HUD: digits, score, clock and ammo icons
        {58, 8, 10, 0, 0xFFFFFF}, {59, 8, 10, 0, 0xFFFFFF}, {60, 8, 10, 0, 0xFFFFFF},
        {61, 8, 10, 0, 0xFFFFFF}, {62, 8, 10, 0, 0xFFFFFF}, {63, 8, 10, 0, 0xFFFFFF},
        {64, 8, 10, 0, 0xFFFFFF}, {65, 8, 10, 0, 0xFFFFFF}, {66, 8, 10, 0, 0xFFFFFF},
        {67, 8, 10, 0, 0xFFFFFF}, {68, 8, 8, 0, 0xFFD000}, {69, 8, 8, 0, 0x80FF80},
        {70, 8, 8, 0, 0xFFE040},
        // Map strips of 7 cells: background then floor for each of the three level sets
        {71, 16, 112, 1, 0x182838}, {72, 16, 112, 1, 0x8090A0}, {73, 16, 112, 1, 0x183020},
        {74, 16, 112, 1, 0x907050}, {75, 16, 112, 1, 0x506030}, {76, 16, 112, 1, 0x281830},
        {77, 16, 112, 1, 0x9088A0},
    };

    /**
     * Pairs of entry id and text. A newline splits lines for loadStrings and % marks where its
     * argument goes; an empty text gives an entry of just the flag byte.
     */
    static final String[] TEXTS = {
        "78", "Play", "79", "Bonus", "80", "Options", "81", "Credits", "82", "Quit",
        "83", "Yes", "84", "No", "85", "Sound", "86", "", "87", "Music", "88", "On", "89", "Off",
        "90", "Delete progress", "91", "Delete all\nprogress?", "92", "",
        "93", "TILE GAME\n\nDesign\nThe developers\n\nProgramming\nThe developers\n\nArt and sound\n"
            + "Placeholders",
        "94", "Thanks to\n\nMicroEmulator\nfor the phone\n\nand to you\nfor playing",
        "95", "Select level",
        "96", "CODE MODE\nBonus levels", "97", "Press 5 for a code", "98", "Finish level 3 - 2\n"
            + "to use your code", "99", "Code accepted!\nBonus level open", "100", "Your code:",
        "101", "Thank you\nfor playing\n    See you soon!",
        "102", "Run", "103", "Tower", "104", "Gunfight", "105", "Last stand",
        "106", "Run to the far end\nbefore time is up!", "107", "Climb the tower!\n"
            + "Mind the holes.", "108", "Clear the way\nwith your gun!", "109", "Hold out and\n"
            + "reach the exit!",
        "110", "Quit the level?", "111", "Reach the exit!\nFIRE punches and kicks,\n7 or 9 ducks.",
        "112", "Level complete!", "113", "Jump with 1, 3 or 5.\nHide in doors\nwith 7 or 9.",
        "114", "Watch your step!", "115", "Level complete!\nWell jumped.",
        "116", "FIRE shoots,\n7 or 9 strikes.\nFind ammo!", "117", "Level complete!\n"
            + "Your ride is here.", "118", "The last floor.\nGood luck!",
        "119", "All levels complete!", "120", "Resume", "121", "",
        "122", "Version %\nReach the exit of\neach level in time.\nMove :  4/6 (or arrows)  \n"
            + "Stairs: 2 and 8\n5: punch, jump, shoot\n7 9: duck, hide, strike\n"
            + "1 3: jump left, right",
        "123", "Back", "124", "Select", "125", "Thanks", "126", "Time up!", "127", "Game over",
        "128", "Help", "129", "Pause", "130", "(c) 2026 Tile Game\nAll rights reserved",
        "131", "Paused", "132", "TILE GAME\nLoading...",
        "133", "Well done!\nAll levels complete.\nOpen Bonus\nfor your code.",
        "134", "You fell too far!",
    };

    // Level records, each {kind, x, floor}. Blocks: 1 stairs up right, 2 stairs up left, 3 wall,
    // 4 hole, 5 hiding place, 6 health point. Items: 0 health, 1 ammo. Objects: 20 start,
    // 21 goal, 10 crate holding the item type given as a fourth number. Enemies: {0, x, floor}.
    // Platforms: {cells, x, floor, height above the floor line, speed, minX, maxX}.
    static final int[][][][] LEVELS = {
        { // 0
            {{1, 440, 0}, {3, 560, 0}, {6, 420, 1}, {2, 300, 1}, {3, 40, 1}},
            {{0, 140, 0}},
            {{20, 24, 0}, {21, 120, 2}, {10, 220, 0, 0}},
            {{0, 320, 0}, {0, 180, 1}},
            {},
        },
        { // 1
            {{1, 360, 0}, {3, 520, 0}, {6, 380, 1}, {2, 260, 1}, {3, 600, 1}},
            {{0, 200, 0}},
            {{20, 40, 0}, {21, 150, 2}, {10, 460, 1, 0}},
            {{0, 260, 0}, {0, 120, 1}, {0, 60, 2}},
            {},
        },
        { // 2
            {{1, 260, 0}, {3, 600, 0}, {4, 400, 1}, {5, 464, 1}, {2, 520, 1}, {6, 380, 2},
                {3, 560, 2}},
            {{0, 340, 1}},
            {{20, 40, 0}, {21, 300, 2}},
            {{0, 540, 0}, {0, 580, 1}},
            {{3, 110, 0, 16, 1, 100, 200}},
        },
        { // 3
            {{2, 400, 0}, {4, 176, 1}, {5, 120, 1}, {1, 60, 1}, {3, 560, 1}, {6, 200, 2},
                {4, 288, 2}, {1, 380, 2}},
            {{0, 240, 1}, {0, 330, 2}},
            {{20, 440, 0}, {21, 520, 3}},
            {{0, 120, 0}, {0, 40, 2}, {0, 600, 3}},
            {{2, 130, 2, 16, 1, 120, 200}},
        },
        { // 4
            {{1, 400, 0}, {3, 560, 0}, {6, 500, 1}, {2, 300, 1}, {3, 40, 1}},
            {{1, 150, 0}, {0, 380, 1}},
            {{20, 24, 0}, {21, 150, 2}, {10, 240, 0, 1}},
            {{0, 320, 0}, {0, 200, 1}, {0, 500, 2}},
            {},
        },
        { // 5
            {{2, 480, 0}, {3, 40, 0}, {6, 360, 1}, {1, 160, 1}, {3, 560, 1}},
            {{1, 300, 0}, {0, 300, 1}},
            {{20, 560, 0}, {21, 300, 2}, {10, 250, 1, 1}},
            {{0, 200, 0}, {0, 480, 1}, {0, 120, 2}},
            {},
        },
        {},
        { // 7
            {{1, 200, 0}, {3, 560, 0}, {4, 400, 1}, {5, 340, 1}, {1, 500, 1}, {6, 520, 2},
                {2, 420, 2}, {4, 240, 3}, {2, 160, 3}, {3, 30, 3}},
            {{0, 300, 2}},
            {{20, 40, 0}, {21, 60, 4}},
            {{0, 460, 0}, {0, 160, 1}, {0, 500, 3}},
            {{2, 420, 3, 16, 1, 420, 500}},
        },
        { // 8
            {{1, 300, 0}, {3, 40, 0}, {6, 300, 1}, {2, 460, 1}, {1, 200, 2}, {3, 580, 2}},
            {{1, 200, 0}, {0, 400, 1}, {1, 500, 2}},
            {{20, 60, 0}, {21, 520, 3}, {10, 560, 1, 0}},
            {{0, 250, 0}, {0, 420, 0}, {0, 120, 1}, {0, 330, 2}, {0, 600, 3}},
            {},
        },
        { // 9
            {{2, 520, 0}, {3, 30, 0}, {6, 540, 1}, {1, 400, 1}, {2, 560, 2}, {3, 200, 3}},
            {{1, 420, 0}, {0, 300, 1}, {1, 480, 2}},
            {{20, 80, 0}, {21, 300, 3}, {10, 500, 2, 0}},
            {{0, 300, 0}, {0, 200, 1}, {0, 560, 1}, {0, 380, 2}, {0, 420, 3}},
            {},
        },
    };

    /**
     * Floors per level, indexed like LEVELS; they set the map height and the y of each record.
     * Level 6 has one floor and no records.
     */
    static final int[] FLOORS = {6, 6, 10, 10, 6, 6, 1, 13, 6, 6};

    static final int MAP_WIDTH = 50;

    static ByteArrayOutputStream bits;

    /**
     * The bit writer's pending bits, filled from bit 0 upward, with bitCount saying how many are
     * set; shared through write, startBits and endBits.
     */
    static int bitBuffer;

    static int bitCount;

    /**
     * Appends the low count bits of value, least significant first, flushing each full byte to
     * bits. Higher bits are dropped, so a 12-bit field holds 0 to 4095 and a negative value keeps
     * its low two's-complement bits. Example: write(5, 3) then write(1, 5) sets bits 0, 2 and 3,
     * the byte 13.
     */
    static void write(int value, int count) {
        for (int i = 0; i < count; i++) {
            bitBuffer |= ((value >> i) & 1) << bitCount;

            if (++bitCount == 8) {
                bits.write(bitBuffer);
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    /**
     * Must come before each entry's writes, or bits left from the previous entry would begin it.
     */
    static void startBits() {
        bits = new ByteArrayOutputStream();
        bitBuffer = 0;
        bitCount = 0;
    }

    static byte[] endBits() {
        // A part-filled last byte is written with its unused high bits zero.
        if (bitCount > 0) {
            bits.write(bitBuffer);
        }

        return bits.toByteArray();
    }

    // The y of a record on a floor: the middle of that floor's band
    static int bandY(int level, int floor) {
        // Each floor is 64 pixels high, with floor 0 at the bottom and y growing downward.
        // Example: level 0 has 6 floors, so floor 0 gives 64 * 6 + 32 = 416 and floor 1 gives 352.
        return 64 * (FLOORS[level] - floor) + 32;
    }

    /**
     * Writes four groups, each led by an 8-bit count, then an empty group and the platforms; kind
     * takes 6 bits and each other field 12, in the order below. An 8-bit count allows at most 255
     * records in a group.
     */
    static byte[] levelObjects(int level) {
        int[][][] groups = LEVELS[level];
        startBits();
        write(groups[0].length, 8);

        for (int[] block : groups[0]) {
            write(block[0], 6);
            write(block[1], 12);
            write(bandY(level, block[2]), 12);
        }

        write(groups[1].length, 8);

        for (int[] item : groups[1]) {
            // Items are written with kind 0, then the item type in the slot that holds x in the
            // other groups, then y, then x, then a zero field.
            write(0, 6);
            write(item[0], 12);
            write(bandY(level, item[2]), 12);
            write(item[1], 12);
            write(0, 12);
        }

        write(groups[2].length, 8);

        for (int[] object : groups[2]) {
            write(object[0], 6);
            write(object[1], 12);
            write(bandY(level, object[2]), 12);
            // A crate's fourth number, the item type it holds, goes here; other objects write 0.
            write(object.length > 3 ? object[3] : 0, 12);
            write(0, 12);
        }

        write(groups[3].length, 8);

        for (int[] enemy : groups[3]) {
            write(enemy[0], 6);
            write(enemy[1], 12);
            write(bandY(level, enemy[2]), 12);
        }

        // The group that loadObjects reads and drops, then the two groups of platforms
        write(0, 8);
        write(0, 8);
        write(groups[4].length, 8);

        for (int[] platform : groups[4]) {
            write(platform[0], 6);
            write(platform[1], 12);
            // A platform's y is the pixel row of its floor line less its height. Example: level
            // 2's platform, on floor 0 of 10, 16 high: 64 * 11 - 16 = 688.
            write(64 * (FLOORS[level] + 1 - platform[2]) - platform[3], 12);
            write(platform[4], 12);
            write(platform[5], 12);
            write(platform[6], 12);
        }

        return endBits();
    }

    /**
     * Background everywhere, a floor cell row under each floor line above the ground, missing
     * where a hole is, and the exit. Written in runs: code 15, the length less 3 in 8 bits, then the code.
     */
    static byte[] map(int level) {
        int floors = FLOORS[level];
        int width = level == 6 ? 160 : MAP_WIDTH;
        // Four cell rows per floor plus four more: level 2's 10 floors give 44 rows.
        int height = 4 * (floors + 1);
        int[] cells = new int[width * height];

        // Floor 0 is the ground and gets no row; floor f's line is row height - 4 * f, so level
        // 2's floor 1 is row 40.
        for (int floor = 1; floor < floors; floor++) {
            for (int x = 0; x < width; x++) {
                cells[(height - 4 * floor) * width + x] = 7;
            }
        }

        // The exit: a block of floor cells two high where the goal is (level 6's is in GameLevel)
        int[] goal = {21, 2519, 0};

        for (int i = 0; level != 6 && i < LEVELS[level][2].length; i++) {
            goal = LEVELS[level][2][i][0] == 21 ? LEVELS[level][2][i] : goal;
        }

        // The exit fills the two rows just above the goal floor's line, in column x / 16. Example:
        // level 0's goal at x 120 on floor 2, height 28: rows 19 and 18 of column 7.
        cells[(height - 4 * goal[2] - 1) * width + goal[1] / 16] = 7;
        cells[(height - 4 * goal[2] - 2) * width + goal[1] / 16] = 7;

        for (int i = 0; level != 6 && i < LEVELS[level][0].length; i++) {
            int[] block = LEVELS[level][0][i];

            if (block[0] == 4) {
                // A hole clears two cells of the floor line from column x / 16: level 2's hole at
                // 400 on floor 1 clears cells 25 and 26 of row 40.
                cells[(height - 4 * block[2]) * width + block[1] / 16] = 0;
                cells[(height - 4 * block[2]) * width + block[1] / 16 + 1] = 0;
            }
        }

        startBits();
        // Width and height take 8 bits each, so neither may pass 255; fixed header fields follow.
        write(width, 8);
        write(height, 8);
        write(4, 8);
        write(8, 8);
        write(0, 16);

        // The cells are read as one flat array, row after row, so a run can carry on past the end
        // of a row. Each cell code is 4 bits and 15 is taken as the run marker, so cell codes stay
        // below 15; these maps hold only 0 and 7.
        for (int i = 0; i < cells.length; ) {
            int run = 1;

            // The cap is 258 because 258 - 3 = 255 is the most that 8 bits hold.
            while (i + run < cells.length && cells[i + run] == cells[i] && run < 258) {
                run++;
            }

            // Example: a floor row of 50 sevens is written as 15, 47, 7, which is 16 bits instead
            // of 200.
            if (run >= 3) {
                write(15, 4);
                write(run - 3, 8);
            } else {
                // Runs of one or two are written as single cells; with a run of two, the second
                // cell is written on the next pass.
                run = 1;
            }

            write(cells[i], 4);
            i += run;
        }

        return endBits();
    }

    // A small valid MIDI file: one note at velocity 1, near silent
    static byte[] midi(int note) {
        // A format-0 file with one track at 96 ticks per quarter note; the 12-byte track turns the
        // note on, turns it off 96 ticks later and ends.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, (byte) note, 1,
            96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
    }

    /**
     * args[0] is the folder that the PNGs and resource.bin are written into.
     */
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);

        for (int[] tile : TILES) {
            int id = tile[0];
            BufferedImage image = new BufferedImage(tile[1], tile[2], BufferedImage.TYPE_INT_RGB);

            for (int x = 0; x < tile[1]; x++) {
                for (int y = 0; y < tile[2]; y++) {
                    image.setRGB(x, y, tile[4]);
                }
            }

            // File names give the id in four octal digits: tile 9 becomes r0011.png and tile 77
            // r0115.png.
            ImageIO.write(image, "png", new File(folder, String.format("r%04o.png", id)));
            // Flag bits 2-3 the layout; tile 0 also sets bit 1, so loadText(0) gives null
            entries[id] = new byte[] {(byte) (tile[3] << 2 | (id == 0 ? 2 : 0)), 0, 0};
        }

        for (int i = 0; i < TEXTS.length; i += 2) {
            // A text entry is a flag byte of 0 followed by the ASCII bytes, with no length, since
            // the offset table gives each entry's end.
            byte[] text = TEXTS[i + 1].getBytes("US-ASCII");
            byte[] entry = new byte[text.length + 1];
            System.arraycopy(text, 0, entry, 1, text.length);
            entries[Integer.parseInt(TEXTS[i])] = entry;
        }

        // Object entry ids by level: level 6 has none (-1), so 141 to 143 go to levels 7 to 9.
        // Each level, 6 included, gets its map at 156 + level.
        int[] objectEntries = {135, 136, 137, 138, 139, 140, -1, 141, 142, 143};

        for (int level = 0; level < 10; level++) {
            if (objectEntries[level] != -1) {
                entries[objectEntries[level]] = flagged(levelObjects(level));
            }

            entries[156 + level] = flagged(map(level));
        }

        // Eleven sounds, entries 144 to 154, each a single note from 60 up to 70.
        for (int sound = 144; sound < 155; sound++) {
            entries[sound] = flagged(midi(60 + sound - 144));
        }

        // Entry 155 is an iMelody text holding a single rest.
        entries[155] = flagged(("BEGIN:IMELODY\r\nVERSION:1.2\r\nFORMAT:CLASS1.0\r\nBEAT:120\r\n"
                + "MELODY:r3\r\nEND:IMELODY\r\n").getBytes("US-ASCII"));

        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // The table holds entries.length + 1 = 167 two-byte offsets, so the first entry starts at
        // byte 334.
        int offset = 2 * (entries.length + 1);

        // Each offset is written low byte first, and the high byte keeps only 8 bits, so the pack
        // must stay under 65536 bytes. The last pass adds nothing and writes the end offset.
        for (int i = 0; i <= entries.length; i++) {
            pack.write(offset & 255);
            pack.write(offset >> 8);
            offset += i < entries.length ? entries[i].length : 0;
        }

        for (byte[] entry : entries) {
            pack.write(entry);
        }

        try (FileOutputStream out = new FileOutputStream(new File(folder, "resource.bin"))) {
            pack.writeTo(out);
        }
    }

    // An entry of plain data: flag byte 0, then the data
    static byte[] flagged(byte[] data) {
        // Byte 0 of the copy stays 0 as the flag, and the data follows from byte 1.
        byte[] entry = new byte[data.length + 1];
        System.arraycopy(data, 0, entry, 1, data.length);
        return entry;
    }
}
