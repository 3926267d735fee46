/*
 * Provides an abstract game canvas that runs a timed repaint loop and draws each frame into an
 * off-screen image. It also gives subclasses resource and tile loading with sheet caching, sound
 * playback, per-frame key latching, soft-key commands, record-store saves, bit-stream reading, and
 * tile-map decoding and drawing. A background thread started by startGameThread requests a repaint
 * about every 92 ms. Each paint then latches input, clears the soft-key labels, calls onUpdate,
 * rebuilds commands from the labels set during it, and copies the back buffer to the screen.
 * Resources come from one table read from /resource.bin, which loadData, loadText, loadTile and
 * loadMap index by address.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses draw in onUpdate through the graphics field, which is only set while paint runs.
 */
public abstract class TileGameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Identity of the one thread allowed to keep looping in run; volatile so the running loop sees
     * a replacement or a null set by another thread.
     */
    private volatile Thread gameThread = null;

    protected CMIDlet midlet;

    public int screenWidth;

    public int screenHeight;

    public int clipX;

    public int clipY;

    /**
     * setClip keeps clipRight and clipBottom equal to clipX + clipWidth and clipY + clipHeight,
     * and drawSprite centres between these edges.
     */
    public int clipRight;

    public int clipBottom;

    public int clipWidth;

    public int clipHeight;

    /**
     * Graphics of backBuffer, assigned at the start of paint and cleared at its end; setClip,
     * resetClip and the strip path of drawMap dereference it, so they must be called from within
     * paint.
     */
    public Graphics graphics;

    /**
     * Incremented once after each completed paint.
     */
    public int frameCount;

    public Image backBuffer;

    /**
     * True while paint runs; commandAction ignores commands during that time.
     */
    private boolean painting = false;

    private Player melodyPlayer;

    /**
     * Whole contents of /resource.bin, which starts with a table of 16-bit little-endian entry
     * offsets indexed by address.
     */
    private byte[] resourceData;

    /**
     * Sheet images shared by packed tiles, indexed by sheet number; imageRefCounts counts the
     * tiles using each, and unloadTile drops the image when its count falls to zero.
     */
    private Image[] images;

    private int imageRefCounts[];

    /**
     * Cache of loaded tiles indexed by resource address.
     */
    private Animation[] tiles;

    /**
     * Added by loadData and loadTile to addresses that carry bit 0x1000, after that bit is
     * removed.
     */
    private int pageOffset;

    /**
     * Flag byte of the entry most recently read by loadData; loadText reads it directly after its
     * loadData call.
     */
    private int dataFlags;

    private Font[] fonts;

    private int[] fontColors;

    private Animation[] sprites;

    public boolean soundEnabled;

    public boolean musicOn;

    private Player[] soundPlayers;

    private int currentSound;

    /**
     * Key and action recorded by key events since the last frame; consumeInput moves them into
     * lastKey and lastAction and clears them.
     */
    private int pendingKey;

    private int pendingAction;

    /**
     * Bits of keys pressed since the last latch, ORed in by keyPressed, so a press released before
     * the next frame is still reported once.
     */
    private int keyState;

    /**
     * Bits of keys currently held down; keyReleased clears them.
     */
    private int keyBits;

    /**
     * Lets sampleKeys latch only once per frame; consumeInput clears it at the start of each
     * paint.
     */
    private boolean inputSampled;

    private int sampledKeys;

    public int lastKey;

    public int currentKey;

    public int lastAction;

    public int currentAction;

    public int baseHeight;

    private String backLabel;

    private String okLabel;

    private boolean menuEnabled;

    private int menuPosition;

    private boolean menuFlag;

    private Command backCommand;

    private Command okCommand;

    /**
     * Labels of the commands currently attached, compared with backLabel and okLabel so commands
     * are not rebuilt every frame.
     */
    private String shownBackLabel;

    private String shownOkLabel;

    /**
     * Save-data buffer; recordPos is the cursor shared by the read and write helpers.
     */
    private byte[] recordBuffer;

    private int recordPos;

    private int dataLength;

    /**
     * Bit-stream state: bitBuffer holds the unread bits of the current byte and bitCount says how
     * many of them remain.
     */
    private byte[] bitData;

    private int bytePos;

    private int bitBuffer;

    private int bitCount;

    /**
     * Map size in cells, read from the map data by loadMap.
     */
    public int mapWidth;

    public int mapHeight;

    /**
     * Cell size in pixels, taken from the base layer tile.
     */
    public int cellWidth;

    public int cellHeight;

    /**
     * Size in pixels of the area drawMap covers, counted from screen position 0,0.
     */
    public int viewWidth;

    public int viewHeight;

    private Animation baseLayer;

    private Animation detailLayer;

    private Animation upperLayer;

    /**
     * Decoded map, one byte per cell in row-major order with mapWidth cells per row.
     */
    private byte[] mapCells;

    /**
     * The order matters here. The back buffer and clip come from the screen size, and the resource
     * table must be read before initSounds calls loadData. initFonts must create the font arrays
     * before ids -1 and -2 fill font slots 0 and 1.
     */
    public TileGameCanvas(CMIDlet midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        clipRight = screenWidth;
        clipBottom = screenHeight;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        initResources();
        initFonts();
        loadFontOrSprite(-1);
        loadFontOrSprite(-2);
        initCommands();
        initSounds();
        resetInput();
    }

    /**
     * Each call creates and starts a new thread; replacing gameThread makes an earlier loop exit
     * at its next check.
     */
    public synchronized void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized void stopGameThread() {
        gameThread = null;
    }

    /**
     * Each pass requests a full-screen repaint and then waits out the rest of the frame budget.
     * repaint only queues the paint, so renderTime measures the request rather than the drawing.
     */
    public final void run() {
        Thread thread = Thread.currentThread();

        try {
            // stopGameThread clears gameThread and startGameThread replaces it, so an old thread
            // leaves the loop at its next check, which can be up to one frame wait later.
            while (thread == gameThread) {
                long lastFrameMillis = System.currentTimeMillis();
                repaint(0, 0, screenWidth, screenHeight);
                // Example: if the repaint request took 12 ms, the thread waits 80 ms; at 92 ms or
                // more it only yields.
                long renderTime = System.currentTimeMillis() - lastFrameMillis;

                // Aim for roughly 92 ms per frame
                if (92L > renderTime) {
                    synchronized (this) {
                        // The wait uses the same monitor as startGameThread and stopGameThread.
                        // Nothing shown notifies it, so each wait runs out its time.
                        wait(92L - renderTime);
                    }
                } else {
                    Thread.yield();
                }
            }

        } catch (InterruptedException exception) {
        }
    }

    /**
     * The order of steps is deliberate. Input is latched before onUpdate reads it, and soft-key
     * labels start empty so only those set during onUpdate reach updateSoftKeys. flushInput
     * latches the keys afterwards in case onUpdate did not sample them itself.
     */
    protected final void paint(Graphics screen) {
        painting = true;
        graphics = backBuffer.getGraphics();
        // The clip stored in the fields carries over from frame to frame, because setClip saves
        // every change there.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        consumeInput();
        clearSoftKeys();
        onUpdate();
        updateSoftKeys();
        flushInput();
        // The whole back buffer is copied regardless of the repainted region.
        screen.drawImage(backBuffer, 0, 0, 0);
        frameCount++;
        graphics = null;
        painting = false;
    }

    private final InputStream openResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    /**
     * Stores the rectangle so resetClip and later frames reuse it, then applies it to graphics;
     * callable only while paint runs.
     */
    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipRight = x + width;
        clipBottom = y + height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reapplies the stored rectangle after the clip on graphics was changed directly, for example
     * by drawText with graphics as its target.
     */
    public void resetClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Per-frame hook called from paint with graphics set and input latched; the default draws
     * nothing.
     */
    protected void onUpdate() {
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    /**
     * Opens the resource twice: once to learn its length from skip, then again to read it into an
     * array of exactly that size. The read loop adds each returned count to offset until the array
     * is full. An IOException before allocation gives null; a later one returns the possibly
     * partly filled array.
     */
    private final byte[] readResource(String name) {
        byte[] data = null;

        try {
            // The first pass only measures the resource length
            InputStream inputStream = openResource(name);
            int dataLength = (int) inputStream.skip(Integer.MAX_VALUE);
            inputStream.close();
            inputStream = openResource(name);
            data = new byte[dataLength];

            int offset;
            for (offset = 0; offset < dataLength; offset +=
                    inputStream.read(data, offset, dataLength - offset)) {
            }

            inputStream.close();
        } catch (IOException exception) {
            System.out.println(exception);
        }

        return data;
    }

    /**
     * Loads a PNG by resource path; on IOException it prints the error and returns null.
     */
    private final Image loadImage(String name, boolean transparent) {
        Image image = null;

        try {
            image = Image.createImage(name);
        } catch (IOException exception) {
            System.out.println(exception);
        }

        return image;
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255.
     */
    private final int resourceByte(int offset) {
        return resourceData[offset] & 255;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 at offset give 0x1234, which is 4660.
     */
    private final int resourceShort(int offset) {
        return (resourceData[offset] & 255) | ((resourceData[offset + 1] & 255) << 8);
    }

    /**
     * The resource table must be loaded first, since every loader indexes resourceData.
     */
    private final void initResources() {
        resourceData = readResource("/resource.bin");

        int imageCount = 0;

        if (imageCount != 0) {
            images = new Image[imageCount];
            imageRefCounts = new int[imageCount];
        }

        // Tile addresses passed to loadTile must be below this count, because tiles is indexed by
        // address.
        int tileCount = 78;

        if (tileCount != 0) {
            tiles = new Animation[tileCount];
        }
    }

    /**
     * Example: with offset 40, address 0x1005 resolves to 45 in loadData and loadTile.
     */
    public final void setPageOffset(int offset) {
        pageOffset = offset;
    }

    public final byte[] loadData(int address) {
        // Addresses with bit 0x1000 set are relative to the current page
        if ((address & 4096) != 0) {
            // Example: 0x1005 is 4101, and 4101 + 40 - 4096 gives 45.
            address += pageOffset - 4096;
        }

        // The resource table holds little-endian start offsets; each entry begins with a flag byte
        int offset = resourceShort(address * 2);
        // The end comes from the next table slot, so an entry's data runs up to where the next
        // entry starts, less its leading flag byte.
        int end = resourceShort((address + 1) * 2);
        dataFlags = resourceByte(offset++);
        int length = end - offset;

        // Entries whose flags have value 2 set yield null.
        if ((dataFlags & 2) != 0) {
            return null;
        }

        // With flag 1 clear, the bytes are stored inline in resource.bin and are copied out.
        if ((dataFlags & 1) == 0) {
            byte[] buffer = new byte[length];

            for (int index = 0; index < length; index++) {
                buffer[index] = resourceData[offset + index];
            }

            return buffer;
        }

        // With flag 1 set, the data lives in its own file named from the low 12 address bits as
        // four octal digits. For example, address 45 gives /r0055.bin.
        return readResource(
                "/r" + ((address >> 9) & 7) + ((address >> 6) & 7)
                + ((address >> 3) & 7) + ((address >> 0) & 7) + ".bin");
    }

    /**
     * Decodes the entry using the flags that loadData just stored. Flag 4 means UTF-16. Otherwise
     * the bytes are decoded with the platform default encoding, unless flag 8 is set, in which
     * case null is returned. A null entry also returns null.
     */
    public final String loadText(int address) {
        int length = -1;
        byte[] data = loadData(address);

        if (data == null) {
            return null;
        }

        String text = null;

        if ((dataFlags & 4) != 0) {
            // Little-endian UTF-16 text
            StringBuffer buffer = new StringBuffer();

            // An odd trailing byte is ignored. Example: bytes 0x41, 0x00 give 'A'.
            for (int index = 0; index + 1 < data.length; index += 2) {
                int low = data[index];

                if (low < 0) {
                    low += 256;
                }

                int high = data[index + 1];

                if (high < 0) {
                    high += 256;
                }

                buffer.append((char) (high << 8 | low));
            }

            return buffer.toString();
        }

        if ((dataFlags & 8) == 0) {
            text = new String(data);
        }

        return text;
    }

    /**
     * Results are cached by address, so repeated calls return the same object until unloadTile
     * clears the slot. The flag byte holds loop in bit 0, custom in bit 1, layout in bits 2 and 3,
     * duration in bits 4 and 5, packed in bit 6 and alias in bit 7. Example: 0x45 gives loop set,
     * layout 1, duration 0 and packed set.
     */
    public final Animation loadTile(int address) {
        if ((address & 4096) != 0) {
            address += pageOffset - 4096;
        }

        if (tiles[address] == null) {
            int offset = resourceShort(address * 2);
            int next = resourceShort((address + 1) * 2);
            int flags = resourceByte(offset++);

            // High bit marks an alias to another entry
            if (flags >> 7 != 0) {
                // An alias entry holds a 16-bit target address, and 65535 means no tile. The alias
                // slot itself stays empty; the target is cached under its own address.
                int target = resourceShort(offset);

                if (target == 65535) {
                    return null;
                }

                return loadTile(target);
            }

            Image image = null;
            int hotspotX = resourceByte(offset++);
            int hotspotY = resourceByte(offset++);
            boolean loop = (flags >> 0 & 1) != 0;
            boolean custom = (flags >> 1 & 1) != 0;
            int layout = flags >> 2 & 3;
            int duration = flags >> 4 & 3;
            boolean packed = (flags >> 6 & 1) != 0;
            // sprite is the inverse of custom and is passed both to loadImage and to the
            // Animation.
            boolean sprite = !custom;

            // Unpacked tiles use a whole PNG named from the address in octal, such as /r0055.png,
            // with frame origin 0,0 and sheet index -1.
            if (!packed) {
                image = loadImage(
                        "/r" + ((address >> 9) & 7) + ((address >> 6) & 7)
                        + ((address >> 3) & 7) + ((address >> 0) & 7) + ".png",
                        sprite);
                tiles[address] = new Animation(this, image.getWidth(),
                        image.getHeight(), hotspotX, hotspotY, layout, image,
                        0, 0, sprite, address, -1, loop);
            } else {
                // Frame cut from a shared, reference-counted sheet image
                int sheet = resourceByte(offset++);
                int frameX = resourceShort(offset);
                offset += 2;
                int frameY = resourceShort(offset);
                offset += 2;
                int frameWidth = resourceShort(offset);
                offset += 2;
                int frameHeight = resourceShort(offset);
                offset += 2;
                boolean cached = true;
                image = images[sheet];

                // The sheet PNG, named /c plus the sheet number in octal digits, is loaded only
                // when images holds no copy yet.
                if (image == null) {
                    image = loadImage(
                            "/c" + ((sheet >> 9) & 7) + ((sheet >> 6) & 7)
                            + ((sheet >> 3) & 7) + ((sheet >> 0) & 7)
                            + ".png", sprite);
                }

                tiles[address] = new Animation(this, frameWidth, frameHeight,
                        hotspotX, hotspotY, layout, image, frameX, frameY,
                        sprite, address, cached ? sheet : -1, loop);

                // Each packed tile adds one reference to its sheet; unloadTile removes it.
                if (cached) {
                    images[sheet] = image;
                    imageRefCounts[sheet]++;
                }
            }
        }

        return tiles[address];
    }

    /**
     * Takes an absolute address; page-relative addresses are not translated here. Clears the
     * cached tile and releases its sheet reference, and the last release clears the sheet image.
     * The count check stops the count from going below zero. Returns null so callers can clear
     * their own reference in the same assignment.
     */
    public final Animation unloadTile(int address) {
        if (tiles[address] != null) {
            int sheetId = tiles[address].sheetIndex;

            if (sheetId != -1 && imageRefCounts[sheetId] != 0) {
                if (--imageRefCounts[sheetId] == 0) {
                    images[sheetId] = null;
                }
            }

            tiles[address] = null;
        }

        return null;
    }

    /**
     * Releases the tile under the address it was cached at (tileIndex); returns null for use as in
     * baseLayer = releaseTile(baseLayer).
     */
    public final Animation releaseTile(Animation tile) {
        if (tile != null) {
            unloadTile(tile.tileIndex);
        }

        return null;
    }

    /**
     * Walks every slot, so each sheet count drops back to zero along with its tiles.
     */
    public final void unloadAllTiles() {
        for (int index = 0; index < tiles.length; index++) {
            unloadTile(index);
        }
    }

    /**
     * Two font slots serve ids -1 and -2; the sprite table is created empty.
     */
    public final void initFonts() {
        fonts = new Font[2];
        fontColors = new int[2];
        sprites = new Animation[0];
    }

    /**
     * Id -1 maps to slot 0 and -2 to slot 1. Each font slot is filled once from MenuScreen after
     * applyTheme(id) and keeps MenuScreen's text colour of that moment.
     */
    public final void loadFontOrSprite(int id) {
        // Negative ids select fonts, non-negative ids select sprites
        if (id < 0) {
            if (fonts[-id - 1] == null) {
                MenuScreen.applyTheme(id);
                fonts[-id - 1] = MenuScreen.menuFont;
                fontColors[-id - 1] = MenuScreen.textColor;
            }
        } else if (sprites[id] == null) {
            sprites[id] = loadTile(MenuScreen.spriteTile(id));
        }
    }

    /**
     * Creates one MIDI player for each entry at addresses 144 to 154, stored at indexes 0 to 10,
     * plus an iMelody player from entry 155. If createPlayer throws, that slot stays null, which
     * isSoundPlaying and playSound check for.
     */
    private final void initSounds() {
        soundEnabled = true;
        currentSound = -1;
        soundPlayers = new Player[11];

        for (int index = 0; index < 11; index++) {
            System.out.println("create sound: " + index);
            byte[] soundData = loadData(144 + index);

            try {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(soundData);
                soundPlayers[index] = Manager.createPlayer(inputStream, "audio/midi");
                // A loop count of 1 plays each effect once per start.
                soundPlayers[index].setLoopCount(1);
                inputStream.close();
            } catch (MediaException exception) {
                System.out.println("sound error - MediaException");
            } catch (IOException exception) {
                System.out.println("sound error - IOException");
            }
        }

        try {
            byte[] melody = loadData(155);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(melody);
            melodyPlayer = Manager.createPlayer(inputStream, "audio/imelody");
            inputStream.close();
        } catch (MediaException exception) {
            System.out.println("sound error - MediaException");
        } catch (IOException exception) {
            System.out.println("sound error - IOException");
        }
    }

    /**
     * Takes the resource address from 144 to 154, not the player index; returns false when sound
     * is off or the slot is empty.
     */
    public boolean isSoundPlaying(int soundId) {
        if (soundEnabled && soundPlayers != null && soundId >= 144
                && soundId < 155 && soundPlayers[soundId - 144] != null) {
            return soundPlayers[soundId - 144].getState() == Player.STARTED;
        }

        return false;
    }

    /**
     * Only one effect is tracked, in currentSound. The request starts if nothing is tracked or it
     * is the tracked sound; otherwise it starts only when the tracked player is no longer STARTED,
     * and else it is dropped. currentSound keeps the new index only if the player reports STARTED
     * after start(). Example: soundId 150 uses player 6.
     */
    public final void playSound(int soundId) {
        if (soundEnabled && soundPlayers != null && soundId >= 144
                && soundId < 155 && soundPlayers[soundId - 144] != null) {
            try {
                if (currentSound == -1 || currentSound == soundId - 144) {
                    soundPlayers[soundId - 144].start();

                    if (soundPlayers[soundId - 144].getState() == Player.STARTED) {
                        currentSound = soundId - 144;
                    } else {
                        currentSound = -1;
                    }
                } else if (soundPlayers[currentSound].getState() != Player.STARTED
                        && currentSound != soundId - 144
                        && soundPlayers[currentSound].getState() != Player.STARTED) {
                    // Only start a different sound once the current one has finished
                    soundPlayers[soundId - 144].start();

                    if (soundPlayers[soundId - 144].getState() == Player.STARTED) {
                        currentSound = soundId - 144;
                    } else {
                        currentSound = -1;
                    }
                }
            } catch (MediaException exception) {
            }
        }
    }

    /**
     * Any exception from stop is caught and ignored, including one from an empty slot.
     * currentSound is left as it is; playSound sees the stopped state on its next call.
     */
    public final void stopSound(int soundId) {
        if (soundEnabled && soundPlayers != null && soundId >= 144
                && soundId < 155) {
            try {
                soundPlayers[soundId - 144].stop();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Does nothing unless musicOn is set; exceptions, including one from a player that was never
     * created, are ignored.
     */
    public final void stopMusic() {
        if (musicOn) {
            try {
                melodyPlayer.stop();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * When musicOn is set, stops and then starts the melody player, ignoring any exception.
     */
    public final void restartMusic(int soundId) {
        if (musicOn) {
            try {
                melodyPlayer.stop();
                melodyPlayer.start();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Hands the events recorded since the last frame to lastKey and lastAction, so onUpdate sees
     * each press once, and lets sampleKeys latch again.
     */
    private final void consumeInput() {
        lastKey = pendingKey;
        pendingKey = 0;
        lastAction = pendingAction;
        pendingAction = 0;
        inputSampled = false;
    }

    /**
     * Latches keys after onUpdate if it did not sample them itself, so keyState restarts from the
     * held keys every frame.
     */
    private final void flushInput() {
        sampleKeys();
    }

    /**
     * Keeps the first command action of a frame until consumeInput clears it; key presses assign
     * pendingAction directly and can replace it.
     */
    private final void queueAction(int action) {
        if (pendingAction == 0) {
            pendingAction = action;
        }
    }

    /**
     * Runs on the event thread and records the key, held-key bits and the action. Keys 1, 3, 7 and
     * 9 set bits 32, 128, 64 and 256 without an action. Game keys A to D give actions 6 to 9
     * without a bit.
     */
    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
        currentKey = keyCode;
        boolean handled = true;

        // Keypad 2, 8, 4, 6 and 5 set the same bits and actions as up, down, left, right and fire
        // below.
        switch (keyCode) {
            case KEY_NUM1:
                keyBits |= 32;
                break;
            case KEY_NUM2:
                keyBits |= 1;
                pendingAction = 1;
                break;
            case KEY_NUM3:
                keyBits |= 128;
                break;
            case KEY_NUM4:
                keyBits |= 4;
                pendingAction = 3;
                break;
            case KEY_NUM5:
                keyBits |= 16;
                pendingAction = 5;
                break;
            case KEY_NUM6:
                keyBits |= 8;
                pendingAction = 4;
                break;
            case KEY_NUM7:
                keyBits |= 64;
                break;
            case KEY_NUM8:
                keyBits |= 2;
                pendingAction = 2;
                break;
            case KEY_NUM9:
                keyBits |= 256;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            switch (getGameAction(keyCode)) {
                case UP:
                    pendingAction = 1;
                    keyBits |= 1;
                    break;
                case LEFT:
                    pendingAction = 3;
                    keyBits |= 4;
                    break;
                case RIGHT:
                    pendingAction = 4;
                    keyBits |= 8;
                    break;
                case DOWN:
                    pendingAction = 2;
                    keyBits |= 2;
                    break;
                case FIRE:
                    pendingAction = 5;
                    keyBits |= 16;
                    break;
                case GAME_A:
                    pendingAction = 6;
                    break;
                case GAME_B:
                    pendingAction = 7;
                    break;
                case GAME_C:
                    pendingAction = 8;
                    break;
                case GAME_D:
                    pendingAction = 9;
                    break;
            }
        }

        // ORing into keyState keeps a press visible to the next latch even if the key is released
        // first.
        keyState |= keyBits;
        // If this key set no action, currentAction repeats whatever pendingAction already held.
        currentAction = pendingAction;
    }

    /**
     * Clears the bit that the matching press set; each mask is the complement of that bit, for
     * example -33 is ~32. keyState and pendingKey are left alone, so the press is still reported
     * at the next frame.
     */
    protected final void keyReleased(int keyCode) {
        currentKey = 0;
        currentAction = 0;
        boolean handled = true;

        switch (keyCode) {
            case KEY_NUM1:
                keyBits &= -33;
                break;
            case KEY_NUM2:
                keyBits &= -2;
                break;
            case KEY_NUM3:
                keyBits &= -129;
                break;
            case KEY_NUM4:
                keyBits &= -5;
                break;
            case KEY_NUM5:
                keyBits &= -17;
                break;
            case KEY_NUM6:
                keyBits &= -9;
                break;
            case KEY_NUM7:
                keyBits &= -65;
                break;
            case KEY_NUM8:
                keyBits &= -3;
                break;
            case KEY_NUM9:
                keyBits &= -257;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            switch (getGameAction(keyCode)) {
                case UP:
                    keyBits &= -2;
                    break;
                case LEFT:
                    keyBits &= -5;
                    break;
                case RIGHT:
                    keyBits &= -9;
                    break;
                case DOWN:
                    keyBits &= -3;
                    break;
                case FIRE:
                    keyBits &= -17;
                    break;
            }
        }
    }

    /**
     * Forgets held keys; bits already in keyState remain until the next latch.
     */
    public void clearKeys() {
        keyBits = 0;
    }

    protected void pointerReleased(int x, int y) {
    }

    public final void resetInput() {
        lastKey = 0;
        currentKey = 0;
        keyState = 0;
        pendingKey = 0;
        keyBits = 0;
        inputSampled = false;
        sampledKeys = 0;
    }

    /**
     * Returns the keys pressed during the previous interval and restarts keyState from the keys
     * still held. Example: key 2 pressed and released between frames gives bit 1 in this frame's
     * result and 0 in the next.
     */
    public final int sampleKeys() {
        // Latch the key state once per frame
        if (!inputSampled) {
            sampledKeys = keyState;
            keyState = keyBits;
            inputSampled = true;
        }

        return sampledKeys;
    }

    /**
     * Back queues action 10 and OK queues action 11.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!painting) {
            if (command == backCommand) {
                queueAction(10);
            } else if (command == okCommand) {
                queueAction(11);
            }
        }
    }

    private final void initCommands() {
        initBaseHeight();
        setCommandListener(this);
    }

    private final void initBaseHeight() {
        baseHeight = screenHeight;
    }

    /**
     * Must be called from onUpdate in every frame that should show commands, because paint clears
     * the labels before onUpdate and applies them afterwards. A null label removes that command.
     */
    public final void setSoftKeys(String backLabel, String okLabel, boolean menuEnabled,
                                  int menuPosition, boolean menuFlag) {
        this.backLabel = backLabel;
        this.okLabel = okLabel;
        this.menuEnabled = menuEnabled;
        this.menuPosition = menuPosition;
        this.menuFlag = menuFlag;
    }

    private final void clearSoftKeys() {
        backLabel = null;
        okLabel = null;
        menuEnabled = false;
        menuPosition = -1;
        menuFlag = false;
    }

    /**
     * Labels are compared by reference first and then with equals, so an equal string in a new
     * object does not trigger a rebuild. When either label changes, both commands are removed and
     * recreated.
     */
    private final void updateSoftKeys() {
        // Rebuild the commands only when a label has changed
        if ((shownBackLabel != backLabel && (shownBackLabel == null || backLabel == null
                || !shownBackLabel.equals(backLabel)))
                || (shownOkLabel != okLabel && (shownOkLabel == null || okLabel == null
                || !shownOkLabel.equals(okLabel)))) {
            if (backCommand != null) {
                removeCommand(backCommand);
                backCommand = null;
            }

            if (okCommand != null) {
                removeCommand(okCommand);
                okCommand = null;
            }

            if (backLabel != null) {
                backCommand = new Command(backLabel, Command.OK, 1);
                addCommand(backCommand);
            }

            if (okLabel != null) {
                okCommand = new Command(okLabel, Command.SCREEN, 1);
                addCommand(okCommand);
            }

            shownBackLabel = backLabel;
            shownOkLabel = okLabel;
        }
    }

    /**
     * Writes at recordPos with no bounds check, so createBuffer must come first and at most 64
     * bytes fit.
     */
    public final void writeByte(int value) {
        recordBuffer[recordPos++] = (byte) value;
    }

    public final void writeBool(boolean value) {
        writeByte(value ? 1 : 0);
    }

    /**
     * Maps stored bytes back to 0 to 255, for example -1 to 255.
     */
    public final int readUnsignedByte() {
        byte value = recordBuffer[recordPos++];
        return value >= 0 ? value : value + 256;
    }

    /**
     * Only the value 1 reads as true.
     */
    public final boolean readBool() {
        return readUnsignedByte() == 1;
    }

    /**
     * Returns the id of the first record in an unordered enumeration, or -1 when a
     * RecordStoreException occurs, such as for an empty store.
     */
    private final int firstRecordId(RecordStore recordStore) {
        RecordEnumeration enumerator = null;

        try {
            enumerator = recordStore.enumerateRecords(null, null, false);
            return enumerator.nextRecordId();
        } catch (RecordStoreException exception) {
            return -1;
        } finally {
            enumerator.destroy();
        }
    }

    /**
     * Loads the store's first record into recordBuffer and rewinds the cursor for the read
     * helpers. Returns false if the store is missing or reading fails, leaving recordBuffer
     * unchanged. Once opened, the store is closed in every case.
     */
    public final boolean readRecordStore(String storeName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            try {
                recordBuffer = recordStore.getRecord(firstRecordId(recordStore));
            } finally {
                recordStore.closeRecordStore();
            }
            recordPos = 0;
            return true;
        } catch (RecordStoreException exception) {
            return false;
        }
    }

    /**
     * Releases the buffer after reading is finished.
     */
    public final void closeBuffer() {
        recordBuffer = null;
        recordPos = 0;
    }

    public final void createBuffer() {
        recordBuffer = new byte[64];
        recordPos = 0;
    }

    /**
     * Writes bytes 0 to recordPos - 1 as the store's single record, adding it on the first save
     * and overwriting the first record afterwards. The buffer is released whether or not the write
     * succeeded.
     */
    public final void saveRecordStore(String storeName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);

            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(recordBuffer, 0, recordPos);
                } else {
                    recordStore.setRecord(firstRecordId(recordStore), recordBuffer, 0, recordPos);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException exception) {
        }

        recordBuffer = null;
        recordPos = 0;
    }

    /**
     * Example: a clip from 0 to 240 and a 40-pixel-wide sprite with centerX 0 give x = 100, while
     * centerX 60 gives x = 40.
     */
    public final void drawSprite(Animation sprite, int frame, int rotation,
                                 boolean centered, int centerX, boolean centeredY, int centerY) {
        // A zero coordinate centres within the clip area, otherwise around the given point
        if (centered) {
            if (centerX == 0) {
                centerX = clipX + (clipRight - clipX - sprite.width) / 2;
            } else {
                centerX -= sprite.width / 2;
            }
        }

        if (centeredY) {
            if (centerY == 0) {
                centerY = clipY + (clipBottom - clipY - sprite.height) / 2;
            } else {
                centerY -= sprite.height / 2;
            }
        }

        // frame and rotation are passed to the Animation unchanged.
        sprite.draw(centerX, centerY, frame, rotation);
    }

    /**
     * Splits the entry at byte 10 into one more line than there are newlines, so a trailing
     * newline yields an empty last line. Bytes below 32 are dropped. Each '%' (37) takes the next
     * args element in order, so args needs one element per '%'. Example: "A%\nB" with args {"x"}
     * gives {"Ax", "B"}.
     */
    public final String[] loadStrings(int address, String[] args) {
        byte[] data = loadData(address);
        int lines = 0;

        for (int index = 0; index < data.length; index++) {
            if (data[index] == 10) {
                lines++;
            }
        }

        lines++;
        String[] result = new String[lines];
        StringBuffer buffer = new StringBuffer();
        int lineIndex = 0;
        int argIndex = 0;

        // Split on newlines and substitute each '%' with the next argument
        for (int index = 0; index < data.length + 1; index++) {
            // A virtual newline after the last byte flushes the final line.
            int value = index < data.length ? data[index] : 10;

            if (value < 0) {
                value += 256;
            }

            if (value >= 32 && value <= 256) {
                if (value == 37) {
                    buffer.append(args[argIndex++]);
                } else {
                    buffer.append((char) value);
                }
            }

            if (value == 10) {
                result[lineIndex] = new String(buffer);
                buffer.setLength(0);
                lineIndex++;
            }
        }

        return result;
    }

    /**
     * Loads the entry and resets the bit state; reads follow, and closeBitStream releases the
     * data.
     */
    public void openBitStream(int address) {
        bitBuffer = 0;
        bitCount = 0;
        bitData = loadData(address);
        bytePos = 0;
        dataLength = bitData.length;
    }

    public void closeBitStream() {
        bitData = null;
    }

    /**
     * Example: byte 0x06 yields the bits 0, 1, 1, 0, 0, 0, 0, 0 in that order.
     */
    public int readBit() {
        // Bits are consumed least significant first
        if (bitCount == 0) {
            bitBuffer = bitData[bytePos];
            bytePos++;
            bitCount = 8;
        }

        int bit = bitBuffer & 1;
        bitBuffer >>= 1;
        bitCount--;
        return bit;
    }

    /**
     * The first bit read becomes bit 0 of the result. Example: reading three bits 1, 0, 1 gives 5.
     */
    public int readBits(int count) {
        int value = 0;

        for (int index = 0; index < count; index++) {
            value = value | (readBit() << index);
        }

        return value;
    }

    /**
     * Reads like readBits, then sign-extends from bit count - 1. Example: count 4 with value 14
     * (binary 1110) gives 14 | -16 = -2.
     */
    public int readSignedBits(int count) {
        int value = 0;

        for (int index = 0; index < count; index++) {
            value = value | (readBit() << index);
        }

        if (value >> count - 1 == 1) {
            value = value | (-1 << count);
        }

        return value;
    }

    /**
     * Loads two or three layer tiles from consecutive addresses and takes the cell size from the
     * base layer. It then decodes entry dataId as a bit stream: width, height, tile-code width and
     * run-length width as 8-bit fields, 16 skipped bits, then cells row by row.
     */
    public void loadMap(int dataId, int baseLayerId, int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        baseLayer = loadTile(baseLayerId);
        detailLayer = loadTile(baseLayerId + 1);

        // Only these map entries load a third layer.
        if (dataId == 158 || dataId == 159 || dataId == 163) {
            upperLayer = loadTile(baseLayerId + 2);
        } else {
            upperLayer = null;
        }

        openBitStream(dataId);
        cellWidth = baseLayer.width;
        cellHeight = baseLayer.height;
        mapWidth = readBits(8);
        mapHeight = readBits(8);
        int tileCodeBits = readBits(8);
        int runCodeBits = readBits(8);
        // An all-ones tile code introduces a run: length, then the repeated tile
        int runMarker = (1 << tileCodeBits) - 1;
        mapCells = new byte[mapWidth * mapHeight];
        int runLength = 0;
        int tileValue = 0;
        int targetIndex = 0;
        // Skips 16 bits that this decoder does not use.
        readBits(16);

        for (int row = 0; row < mapHeight; row++) {
            for (int column = 0; column < mapWidth; column++) {
                // Example: with tileCodeBits 4 the marker is 15. Reading 15, run field 2, then
                // tile 6 sets runLength to 5, so this cell and the next four become 6. A run can
                // continue across the end of a row, because runLength survives between rows.
                if (runLength == 0) {
                    tileValue = readBits(tileCodeBits);

                    if (tileValue == runMarker) {
                        runLength = readBits(runCodeBits) + 3;
                        tileValue = readBits(tileCodeBits);
                        runLength--;
                    }
                } else {
                    runLength--;
                }

                mapCells[targetIndex] = (byte) tileValue;
                targetIndex++;
            }
        }

        closeBitStream();
    }

    /**
     * Releases the three layer tiles, dropping their sheet references, and the cell array.
     */
    public void unloadMap() {
        baseLayer = releaseTile(baseLayer);
        detailLayer = releaseTile(detailLayer);
        upperLayer = releaseTile(upperLayer);
        mapCells = null;
    }

    /**
     * Draws the cells overlapping the view whose top-left is at scrollX, scrollY in map pixels,
     * with the cell range clamped to the map. Example: cellWidth 16, scrollX 40 and viewWidth 176
     * give columns 2 to 13.
     */
    public void drawMap(int scrollX, int scrollY) {
        int viewLeft = scrollX;
        int viewTop = scrollY;
        int viewRight = scrollX + viewWidth - 1;
        int viewBottom = scrollY + viewHeight - 1;
        int startColumn;
        int endColumn;
        int startRow;
        int endRow;

        // A shift replaces the division for 16-pixel cells; for negative scroll it rounds down,
        // and the clamp below then raises the start to 0.
        if (cellWidth == 16) {
            startColumn = viewLeft >> 4;
            endColumn = viewRight >> 4;
        } else {
            startColumn = viewLeft / cellWidth;
            endColumn = viewRight / cellWidth;
        }

        if (cellHeight == 16) {
            startRow = viewTop >> 4;
            endRow = viewBottom >> 4;
        } else {
            startRow = viewTop / cellHeight;
            endRow = viewBottom / cellHeight;
        }

        if (startColumn < 0) {
            startColumn = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        if (endColumn >= mapWidth) {
            endColumn = mapWidth - 1;
        }

        if (endRow >= mapHeight) {
            endRow = mapHeight - 1;
        }

        // Screen y of the first visible row; it grows by cellHeight per row.
        int startDrawY = startRow * cellHeight - scrollY;

        if (baseLayer.layout == 1) {
            // Vertical strips of 7 tiles: each tile is drawn by offsetting the strip under a clip
            Image baseImage = baseLayer.image;
            Image detailImage = detailLayer.image;
            Image upperImage = null;

            if (upperLayer != null) {
                upperImage = upperLayer.image;
            }

            // Each row is clipped to one cell height, and the strip image is shifted up 16 pixels
            // per tile index so that only that tile shows. Values 0 to 6 use the base strip, 7 to
            // 13 the detail strip, and 14 and up the upper strip when one is loaded. Example:
            // value 9 draws the detail strip 32 pixels above the row.
            setClip(0, 0, screenWidth, startDrawY + cellHeight);

            for (int row = startRow; row <= endRow; row++) {
                int cellIndex = row * mapWidth + startColumn;
                int drawX = startColumn * cellWidth - scrollX;

                for (int column = startColumn; column <= endColumn; column++) {
                    int tileValue = mapCells[cellIndex];

                    if (tileValue < 7) {
                        graphics.drawImage(baseImage, drawX, startDrawY - (tileValue << 4), 0);
                    } else if (tileValue < 14) {
                        graphics.drawImage(detailImage, drawX, startDrawY - ((tileValue - 7) << 4),
                                0);
                    } else if (upperImage != null) {
                        graphics.drawImage(upperImage, drawX, startDrawY - ((tileValue - 14) << 4),
                                0);
                    }

                    cellIndex++;
                    drawX += cellWidth;
                }

                startDrawY += cellHeight;

                // Later rows are clipped at viewHeight, so nothing is drawn below the view's
                // bottom edge.
                if (startDrawY + cellHeight < viewHeight) {
                    setClip(0, startDrawY, screenWidth, cellHeight);
                } else {
                    setClip(0, startDrawY, screenWidth, viewHeight - startDrawY);
                }
            }

            // The full-screen clip is restored, and setClip also stores it for later frames.
            setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Other layouts pass the cell value to the Animation, using the high bits as frame and
            // the low two bits as rotation. Example: value 13 draws frame 3 with rotation 1.
            for (int row = startRow; row <= endRow; row++) {
                int cellIndex = row * mapWidth + startColumn;
                int drawX = startColumn * cellWidth - scrollX;

                for (int column = startColumn; column <= endColumn; column++) {
                    int tileValue = mapCells[cellIndex];
                    baseLayer.draw(drawX, startDrawY, tileValue >> 2, tileValue & 3);
                    cellIndex++;
                    drawX += cellWidth;
                }

                startDrawY += cellHeight;
            }
        }
    }

    /**
     * Sets the clip on target to the full screen before drawing. When target is graphics, the
     * stored clip only returns with resetClip.
     */
    public void drawText(String text, int x, int y, Graphics target, int color) {
        target.setClip(0, 0, screenWidth, screenHeight);
        target.setColor(color);
        target.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Scales a value given on a 128-unit grid to screen pixels
    public int scaleX(int value) {
        // Fixed point with four fractional bits, rounded by adding 8. Example: width 240 gives
        // 3840 / 128 = 30 per unit, so value 64 gives (1920 + 8) >> 4 = 120.
        return ((screenWidth << 4) / 128 * value + 8) >> 4;
    }

    /**
     * Same as scaleX for the height. Example: height 320 gives 40 per unit, so value 32 gives
     * (1280 + 8) >> 4 = 80.
     */
    public int scaleY(int value) {
        return ((screenHeight << 4) / 128 * value + 8) >> 4;
    }
}
