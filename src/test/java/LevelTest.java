/*
 * Plays levels through Phone, which presses keys and runs frames, and checks GameLevel and Column
 * state after each move. start builds a fresh Phone on the main menu and opens a level, so every
 * test begins from a new start. Moves chain through route, walkTo, press, hold and frames, and
 * route follows strings in the form of ROUTES.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {

    // A way to each level's goal: x to walk to, U and D the stairs there, J1 and J3 jumps
    static final String[] ROUTES = {"440 U 300 U 120", "360 U 260 U 150",
        "260 U 372 J3 520 U 300", "400 U 232 J1 60 U 258 J3 380 U 520", "400 U 300 U 150",
        "480 U 160 U 300", "2519", "200 U 372 J3 500 U 420 U 300 J1 160 U 60",
        "300 U 460 U 200 U 520", "520 U 400 U 560 U 300"};

    private Phone phone;

    private GameLevel start(int level) throws Exception {
        phone = new Phone().toMainMenu();
        return phone.play(level);
    }

    @Test
    public void stairsTakeThePlayerUpAFloorAndDownAgain() throws Exception {
        GameLevel game = start(0);
        // Stairs up to the right end 64 pixels along, so playerX goes from 440 to 440 + 64 = 504
        // and playerY from 430 to 366, 64 higher. Going down restores both.
        phone.route(game, "440 U");
        assertEquals(1, game.columnIndex);
        assertEquals(504, game.playerX);
        assertEquals(366, game.playerY);
        assertEquals(0, game.climbMode);
        phone.route(game, "D");
        assertEquals(0, game.columnIndex);
        assertEquals(440, game.playerX);
        assertEquals(430, game.playerY);
    }

    @Test
    public void aBlowInReachRemovesAnEnemyAndOneOutOfReachMisses() throws Exception {
        GameLevel game = start(0);
        // From 240 the blow misses and the enemy count stays 1. From 302 it reaches the enemy, and
        // Column.shoot removes it.
        phone.walkTo(game, 240).press(Canvas.KEY_NUM5).frames(6);
        assertEquals(1, game.columns[0].spawnCount);
        phone.walkTo(game, 302).press(Canvas.KEY_NUM5).frames(6);
        assertEquals(0, game.columns[0].spawnCount);
    }

    @Test
    public void anEnemyShotCostsHealthAndCrouchingDodgesIt() throws Exception {
        GameLevel game = start(0);
        phone.walkTo(game, 200);

        // This allows up to 80 frames for the first shot to land. Column.update fires when an
        // enemy's wait runs out and then resets the wait to 30.
        for (int i = 0; i < 80 && game.lives == 8; i++) {
            phone.frames(1);
        }

        assertEquals(7, game.lives);
        // Each 70-frame span is longer than the 30-frame reload, so shots come both while key 7 is
        // held and after it is let go.
        phone.hold(Canvas.KEY_NUM7, 70);
        assertEquals(7, game.lives);
        phone.frames(70);
        assertEquals(6, game.lives);
    }

    @Test
    public void aHealthPointHealsOnceAndIsKeptAtFullHealth() throws Exception {
        GameLevel game = start(0);
        // A health point sits at 424 on floor 1. At 8 lives scanColumn leaves it alone, because it
        // only heals below 8.
        phone.route(game, "440 U 424");
        game.lives = 8;
        phone.press(Canvas.KEY_NUM2);
        assertEquals(8, game.lives);
        phone.walkTo(game, 424);
        // From 7 the caller still reads 7 after the scan: its heal branch asks for sound 148
        game.lives = 7;
        Field sound = Phone.field(TileGameCanvas.class, "currentSound");
        sound.set(phone.screen, -1);
        phone.press(Canvas.KEY_NUM2);
        assertEquals(148 - 144, sound.get(phone.screen));
        // Column adds the point on its next update, after the caller has already read 7.
        assertEquals(8, game.lives);
        game.lives = 6;
        // The first take set the point's block type to 0, so at 6 lives the same press heals
        // nothing.
        phone.walkTo(game, 424).press(Canvas.KEY_NUM2);
        assertEquals(6, game.lives);
    }

    @Test
    public void hidingKeepsThePlayerOutOfSightUntilANewPress() throws Exception {
        GameLevel game = start(2);
        phone.route(game, "260 U 372 J3").hold(Canvas.KEY_NUM7, 10);
        assertTrue(game.hidden);
        // While the player is hidden, Column.update neither starts shots nor lets shots hit, so 90
        // frames leave all 8 lives.
        phone.frames(90);
        assertTrue(game.hidden);
        assertEquals(8, game.lives);
        // scanColumn unhides only when actionDone is clear, so it takes a fresh press of key 9 to
        // come out.
        phone.press(Canvas.KEY_NUM9).frames(5);
        assertFalse(game.hidden);
        assertTrue(game.canAct);
        assertSame(game.idleAnim, game.currentAnim);
    }

    @Test
    public void fallingIntoAHoleLandsOnTheFloorBelowAndHurts() throws Exception {
        GameLevel game = start(2);
        phone.route(game, "260 U 372 410");

        // Waits up to 40 frames for the player to be back on floor 0 and out of jumpAnim. The fall
        // from the hole costs 3 of the 8 lives.
        for (int i = 0; i < 40 && (game.columnIndex != 0 || game.currentAnim == game.jumpAnim); i++) {
            phone.frames(1);
        }

        assertEquals(686, game.playerY);
        assertEquals(5, game.lives);
    }

    @Test
    public void walkingOverAnItemTakesIt() throws Exception {
        GameLevel game = start(4);
        // A blow on level 4 leaves ammo at 5. The ammo item at 160 sets it back to 6, a full
        // magazine.
        phone.press(Canvas.KEY_NUM5).frames(5);
        assertEquals(5, game.ammo);
        phone.walkTo(game, 160);
        assertEquals(6, game.ammo);
    }

    @Test
    public void aBrokenCrateDropsTheItemItHolds() throws Exception {
        GameLevel game = start(0);
        // The enemy is ended first so its shots leave lives alone. Walking over 230 with the crate
        // unbroken finds nothing, since a held item drops only when its object breaks.
        phone.walkTo(game, 302).press(Canvas.KEY_NUM5).frames(6);
        game.lives = 6;
        phone.walkTo(game, 230);
        assertEquals(6, game.lives);
        // Facing the crate at 220 again, then a blow
        phone.walkTo(game, 202).walkTo(game, 206).press(Canvas.KEY_NUM5).frames(6);
        phone.walkTo(game, 230);
        assertEquals(7, game.lives);
    }

    @Test
    public void theItemsOfLevelSixDropInAheadAsTheViewMoves() throws Exception {
        GameLevel game = start(6);
        // onScrollX drops free item slot i at the view's right edge once cameraX reaches 2 *
        // screenWidth * (i + 1). Nothing has dropped within reach by 380, and by 1000 two health
        // items have been walked over: 6 becomes 8.
        game.lives = 6;
        phone.walkTo(game, 380);
        assertEquals(6, game.lives);
        phone.walkTo(game, 1000);
        assertEquals(8, game.lives);
    }

    @Test
    public void theUpKeyAtAWallIsBlocked() throws Exception {
        GameLevel game = start(0);
        phone.walkTo(game, 542);
        // With the wall in the widened span, the scan returns 0. Holding up then keeps playerX +
        // 17 at or before 560.
        assertEquals(0, game.columns[0].scanColumn(1, game.playerLeft, game.playerTop, 34));
        phone.hold(Canvas.KEY_NUM2, 10);
        assertTrue(game.playerX + 17 <= 560);
    }

    @Test
    public void everyLevelCanBePlayedToItsGoalAndItsEnding() throws Exception {
        for (int level = 0; level < 10; level++) {
            GameLevel game = start(level);
            phone.route(game, ROUTES[level]);

            // Allows up to 200 frames after the route for state 2.
            for (int i = 0; i < 200 && game.state != 2; i++) {
                phone.frames(1);
            }

            assertEquals("level " + level, 2, game.state);
            // The expected final playerX for each level. Levels at -1 or past the array's end skip
            // this check.
            int[] endX = {-1, 42 + 17, 440, -1, -1, 26 + 17};

            if (level < endX.length && endX[level] != -1) {
                assertEquals("level " + level, endX[level], game.playerX);
            }

            if (level == 4) {
                assertSame(game.flyAnim, game.effectAnim);
            }
        }
    }

    @Test
    public void theGoalStartsTheNextLevelAndTheProgressIsKept() throws Exception {
        GameLevel game = start(0);
        // 40 frames after the goal, level 1 is running and maxLevel is 1. A new Phone also reads
        // 1, so the progress outlasts this screen.
        phone.route(game, ROUTES[0]).frames(40);
        assertEquals(1, phone.screen.maxLevel);
        assertEquals(1, phone.game().levelIndex);
        assertEquals(1, new Phone().toMainMenu().screen.maxLevel);
    }

    @Test
    public void timeUpAndDeathEndTheLevelOnTheMainMenu() throws Exception {
        GameLevel game = start(0);
        // With 0 minutes and 1 second left, 30 frames run the clock out and the level goes to
        // state 4.
        game.minutesLeft = 0;
        game.secondsLeft = 1;
        phone.frames(30);
        assertEquals(4, game.state);
        assertEquals("Time up!", phone.screen.loadStrings(126, null)[0]);

        // Hidden in the frame that ends the level, before the main menu is entered
        for (int i = 0; i < 40 && phone.game() != null; i++) {
            phone.frames(1);
        }

        phone.screen.hideNotify();
        phone.frames(1);
        assertNull(phone.game());
        assertEquals("Play", phone.lines()[0]);

        game = phone.play(0);
        phone.walkTo(game, 200);
        // At 200 with 1 life, the enemy's next shot ends the player (state 3, alive false). 40
        // more frames return to the menu.
        game.lives = 1;
        phone.frames(80);
        assertEquals(3, game.state);
        assertFalse(game.alive);
        phone.frames(40);
        assertNull(phone.game());
    }

    @Test
    public void pauseHoldsTheLevelAndTheQuitQuestionAsksFirst() throws Exception {
        GameLevel game = start(0);
        // soft(true) pauses (state 5) and freezes secondsLeft, and a second soft(true) resumes
        // (state 1). soft(false) asks whether to quit (state 7). From that question soft(false)
        // goes back to play, while soft(true) ends the level.
        phone.soft(true);
        assertEquals(5, game.state);
        int seconds = game.secondsLeft;
        phone.frames(30);
        assertEquals(seconds, game.secondsLeft);
        phone.soft(true);
        assertEquals(1, game.state);
        phone.soft(false);
        assertEquals(7, game.state);
        phone.soft(false);
        assertEquals(1, game.state);
        phone.soft(false).soft(true).frames(2);
        assertNull(phone.game());
        assertNotSame(game, phone.game());
    }
}
