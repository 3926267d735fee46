import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    private static int brightPixels(MenuScreen screen, int top, int bottom) {
        int[] row = new int[176];
        int count = 0;

        for (int y = top; y < bottom; y++) {
            screen.backBuffer.getRGB(row, 0, 176, 0, y, 176, 1);

            for (int x = 0; x < 176; x++) {
                count += (row[x] & 0xFF) > 200 ? 1 : 0;
            }
        }

        return count;
    }

    @Test
    public void theStartedGameDrawsTheSplashFirst() throws Exception {
        Phone.start();
        MenuScreen screen = Phone.started;

        // Its thread was stopped at once; the emulator paints the shown screen on its own
        // thread: wait for that paint, never paint it here
        for (int i = 0; i < 2000 && screen.frameCount == 0; i++) {
            screen.serviceRepaints();
            Thread.sleep(5);
        }

        assertEquals(1, screen.frameCount);
        int[] corner = new int[1];
        screen.backBuffer.getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertEquals(0, corner[0] & 0xFFFFFF);
        // Text 132's two lines in white about the middle, nothing above them
        int fontHeight = screen.textFont.getHeight();
        int top = (176 - fontHeight) / 2;
        assertTrue(brightPixels(screen, top, top + fontHeight) > 20);
        assertTrue(brightPixels(screen, top + fontHeight, top + 2 * fontHeight) > 20);
        assertEquals(0, brightPixels(screen, 0, top - 1));
    }

    @Test
    public void quitOnTheMainMenuShowsTheExitScreenThenEndsTheGame() throws Exception {
        Phone phone = new Phone().toMainMenu();
        phone.press(Canvas.KEY_NUM8, 6).press(Canvas.KEY_NUM5).frames(2);
        // The exit screen drops the first four characters of its last line on this font
        assertEquals("See you soon!", phone.lines()[2]);
        assertTrue(MIDletBridge.getCurrentMIDlet() == Phone.midlet);
        phone.frames(36);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
