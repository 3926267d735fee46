import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator starts it, without a window, then played a frame at a time: each test
 * takes a fresh MenuScreen of the running CMIDlet, whose own thread stays stopped.
 */
final class Phone {

    static CMIDlet midlet;

    static MenuScreen started;

    final MenuScreen screen;

    final Image image;

    static synchronized void start() throws InterruptedException {
        if (midlet != null) {
            return;
        }

        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CMIDlet",
                "--propertiesjad", "target/tilegame.jad"});

        for (int i = 0; i < 2000 && started == null; i++) {
            midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();

            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof MenuScreen) {
                started = (MenuScreen) Display.getDisplay(midlet).getCurrent();
                started.stopGameThread();
            }

            Thread.sleep(1);
        }

        // The thread stopped leaves its loop after at most one more frame
        Thread.sleep(200);
    }

    Phone() throws InterruptedException {
        start();
        screen = new MenuScreen(midlet);
        image = Image.createImage(176, 176);
    }

    Phone frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(image.getGraphics());
        }

        return this;
    }

    /**
     * Holds a key (a Canvas.KEY_NUM code) for that many frames, then lets it go.
     */
    Phone hold(int key, int count) {
        screen.keyPressed(key);
        frames(count);
        screen.keyReleased(key);
        return frames(1);
    }

    Phone press(int key) {
        return hold(key, 1);
    }

    Phone press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }

        return this;
    }

    /**
     * The lines of the menu or text screen on show.
     */
    String[] lines() throws Exception {
        return (String[]) field(MenuScreen.class, "lines").get(screen);
    }

    /**
     * A soft key: the select side (the command that gives action 10) or the back side (11).
     */
    Phone soft(boolean select) throws Exception {
        screen.commandAction((Command) field(TileGameCanvas.class, select ? "backCommand"
                : "okCommand").get(screen), screen);
        return frames(1);
    }

    static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * From the start to the main menu: the splash, the logos, FIRE on the last one.
     */
    Phone toMainMenu() {
        return frames(120).press(Canvas.KEY_NUM5).frames(2);
    }

    /**
     * From the main menu to a level, past its intro: levels 0 to 5 by Play with that level the
     * furthest reached, 6 to 9 from the bonus list with all open.
     */
    GameLevel play(int level) throws Exception {
        if (level < 6) {
            screen.maxLevel = (char) level;
            press(Canvas.KEY_NUM5);
        } else {
            screen.maxLevel = 10;
            press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM5).frames(2);
            // The bonus list holds levels 6, 8, 9, 7
            press(Canvas.KEY_NUM8, level == 6 ? 0 : level == 7 ? 3 : level - 7);
            press(Canvas.KEY_NUM5);
        }

        frames(3);
        GameLevel game = game();
        frames(25);
        return game;
    }

    GameLevel game() throws Exception {
        return (GameLevel) field(MenuScreen.class, "game").get(screen);
    }

    /**
     * Plays a route in a level: a number walks to that x, U and D take the stairs there, J1 and
     * J3 jump to the left or the right and wait for the landing.
     */
    Phone route(GameLevel game, String route) {
        for (String step : route.split(" ")) {
            if (step.equals("U") || step.equals("D")) {
                boolean up = step.equals("U");
                int key = up ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
                screen.keyPressed(key);
                frames(1);

                // Let go one step before the end, which the key still makes
                for (int i = 0; i < 100 && game.climbMode != 0
                        && Math.abs(game.playerY - (up ? game.ladderBottomY : game.ladderTopY)) > 4;
                        i++) {
                    frames(1);
                }

                screen.keyReleased(key);
                frames(1);
            } else if (step.startsWith("J")) {
                press(step.equals("J1") ? Canvas.KEY_NUM1 : Canvas.KEY_NUM3);

                for (int i = 0; i < 100 && game.currentAnim == game.jumpAnim; i++) {
                    frames(1);
                }
            } else {
                walkTo(game, Integer.parseInt(step));
            }
        }

        return this;
    }

    /**
     * Holds 4 or 6 until the player is within 2 pixels of x. A key let go still counts for the
     * next frame, so it is let go one step early.
     */
    Phone walkTo(GameLevel game, int x) {
        for (int i = 0; i < 50 && Math.abs(game.playerX - x) > 2 && game.state == 1; i++) {
            boolean right = game.playerX < x;
            int key = right ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
            screen.keyPressed(key);

            for (int j = 0; j < 300 && (x - game.playerX) * (right ? 1 : -1) > 6
                    && game.state == 1; j++) {
                frames(1);
            }

            screen.keyReleased(key);
            frames(2);
        }

        return this;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
