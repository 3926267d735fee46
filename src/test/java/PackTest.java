/*
 * Checks MenuScreen's readers of the resource pack against the entries that MakePack writes:
 * texts, lists of lines, tiles cut into frames and a level map. Each test gets a fresh screen from
 * a new Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class PackTest {

    private MenuScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new Phone().screen;
    }

    @Test
    public void loadTextReadsAnEntryAndTileZeroGivesNull() {
        assertEquals("Play", screen.loadText(78));
        assertNull(screen.loadText(0));
    }

    @Test
    public void loadStringsSplitsTheLinesAndPutsTheArgumentForPercent() {
        // Entry 122 has eight lines split at each newline, and its % becomes the given argument.
        String[] help = screen.loadStrings(122, new String[] {"1.0.0"});
        assertEquals(8, help.length);
        assertEquals("Version 1.0.0", help[0]);
        assertArrayEquals(new String[] {"TILE GAME", "Loading..."}, screen.loadStrings(132, null));
    }

    @Test
    public void loadTileCutsFramesByTheLayout() {
        // Tile 9 is 16 by 8 with its frames side by side, so it gives two frames 8 wide.
        Animation arrow = screen.loadTile(9);
        assertEquals(8, arrow.width);
        assertEquals(2, arrow.frameCount);
        // Tile 77 is 16 by 112 with stacked frames, giving seven frames 16 high.
        Animation strip = screen.loadTile(77);
        assertEquals(16, strip.height);
        assertEquals(7, strip.frameCount);
        // Tile 29 is 102 by 34 side by side, so 102 / 34 = 3 frames.
        Animation jump = screen.loadTile(29);
        assertEquals(34, jump.height);
        assertEquals(3, jump.frameCount);
        Animation banner = screen.loadTile(6);
        assertEquals(176, banner.width);
        assertEquals(1, banner.frameCount);
    }

    @Test
    public void loadMapReadsTheSizeAndTheFloorRowsWithTheirHoles() throws Exception {
        // Entry 158 is level 2's map: its 10 floors give 4 * 11 = 44 rows of 50 cells.
        screen.loadMap(158, 73, 176, 176);
        assertEquals(50, screen.mapWidth);
        assertEquals(44, screen.mapHeight);
        assertEquals(16, screen.cellHeight);
        byte[] cells = (byte[]) Phone.field(TileGameCanvas.class, "mapCells").get(screen);
        // The floor line of floor 1 is the top of row 40; its hole at x 400 leaves cells 25, 26
        assertEquals(7, cells[40 * 50 + 24]);
        assertEquals(0, cells[40 * 50 + 25]);
        assertEquals(0, cells[40 * 50 + 26]);
        assertEquals(7, cells[40 * 50 + 27]);
        assertEquals(0, cells[39 * 50 + 24]);
    }
}
