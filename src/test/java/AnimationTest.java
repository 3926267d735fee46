/*
 * Checks how Animation cuts and draws frames by drawing onto the screen's back buffer and reading
 * pixels back through Phone. Each test builds an image of coloured square cells with cells and
 * wraps it in an Animation with a chosen layout. It then draws one frame and expects that cell's
 * colour inside the frame's square and the black background just outside it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class AnimationTest {

    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF,
            0x00FFFF, 0x808080};

    private Phone phone;

    private MenuScreen screen;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        screen = phone.screen;
        // The black fill over 176 by 176 makes every untouched pixel read 0, which the asserts off
        // the frame rely on.
        screen.graphics = screen.backBuffer.getGraphics();
        screen.graphics.setColor(0);
        screen.graphics.fillRect(0, 0, 176, 176);
    }

    /**
     * An image of count square cells of size pixels, in a row or a column, cell i in COLOURS[i]
     * with its left half darkened when halves is set.
     */
    private static Image cells(int count, int size, boolean column, boolean halves) {
        Image image = Image.createImage(column ? size : size * count, column ? size * count : size);
        Graphics g = image.getGraphics();

        for (int i = 0; i < count; i++) {
            int x = column ? 0 : i * size;
            int y = column ? i * size : 0;
            g.setColor(COLOURS[i]);
            g.fillRect(x, y, size, size);

            if (halves) {
                g.setColor(0x101010);
                g.fillRect(x, y, size / 2, size);
            }
        }

        // Image.createImage(Image) returns an immutable image built from the mutable one that was
        // drawn on.
        return Image.createImage(image);
    }

    @Test
    public void aFrameOfASideBySideTileLandsOnItsOwnPixels() {
        // Layout 2 on a 30 by 10 image gives frameCount 30 / 10 = 3 and sets width to the height,
        // 10. Frame 1 is read from image x 10 to 19 and lands on 50..59 by 60..69, so (60, 60) and
        // (49, 60) stay black.
        Animation tile = new Animation(screen, 30, 10, 0, 0, 2, cells(3, 10, false, false), 0, 0,
                true, 0, -1, false);
        assertEquals(3, tile.frameCount);
        assertEquals(10, tile.width);
        tile.draw(50, 60, 1, 0);
        assertEquals(COLOURS[1], phone.pixel(50, 60));
        assertEquals(COLOURS[1], phone.pixel(59, 69));
        assertEquals(0, phone.pixel(60, 60));
        assertEquals(0, phone.pixel(49, 60));
    }

    @Test
    public void aMirroredFrameSwapsItsHalves() {
        Animation tile = new Animation(screen, 20, 10, 0, 0, 2, cells(2, 10, false, true), 0, 0,
                true, 0, -1, false);
        // Frame 1 covers image x 10..19, with 10..14 darkened. Unmirrored, the dark half shows at
        // 10; with transform 1 (Sprite.TRANS_MIRROR) it moves to 19.
        tile.draw(10, 10, 1, 0);
        assertEquals(0x101010, phone.pixel(10, 10));
        assertEquals(COLOURS[1], phone.pixel(19, 10));
        tile.draw(10, 10, 1, 1);
        assertEquals(COLOURS[1], phone.pixel(10, 10));
        assertEquals(0x101010, phone.pixel(19, 10));
    }

    @Test
    public void drawMapShowsTheCellOfEachCodeFromItsStrip() throws Exception {
        screen.loadMap(156, 71, 176, 176);
        // A strip of 7 cells of its own in place of the placeholder, one colour a cell
        Animation strip = new Animation(screen, 16, 112, 0, 0, 1, cells(7, 16, true, false), 0, 0,
                true, 71, -1, false);
        // Layout 1 on 16 by 112 gives 112 / 16 = 7 frames, each 16 by 16.
        assertEquals(7, strip.frameCount);
        // The private baseLayer and mapCells are reached by reflection, so the test chooses both
        // the strip and the codes that drawMap reads.
        Phone.field(TileGameCanvas.class, "baseLayer").set(screen, strip);
        byte[] cells = (byte[]) Phone.field(TileGameCanvas.class, "mapCells").get(screen);
        cells[0] = 3;
        cells[1] = 6;
        cells[screen.mapWidth] = 1;
        screen.drawMap(0, 0);
        assertEquals(COLOURS[3], phone.pixel(0, 0));
        assertEquals(COLOURS[3], phone.pixel(15, 15));
        assertEquals(COLOURS[6], phone.pixel(16, 0));
        assertEquals(COLOURS[1], phone.pixel(0, 16));
        assertEquals(COLOURS[0], phone.pixel(40, 40));
    }
}
