/*
 * Plays levels through Phone a frame at a time and checks shots, ammo and moving platforms by
 * reading GameLevel's fields. start keeps the Phone in a field so a test can go on pressing keys
 * and stepping frames on the same screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ObstacleTest {

    private Phone phone;

    private GameLevel start(int level) throws Exception {
        phone = new Phone().toMainMenu();
        return phone.play(level);
    }

    private static int activeShots(GameLevel game) {
        int count = 0;

        for (int i = 0; i < game.shots.length; i++) {
            count += game.shots[i].active ? 1 : 0;
        }

        return count;
    }

    @Test
    public void aShotTravelsAlongTheFloorAndRemovesTheFirstEnemy() throws Exception {
        // Level 5 starts at x 594 facing left, with an enemy at 200 on the same floor
        GameLevel game = start(5);
        phone.press(Canvas.KEY_NUM5).frames(2);
        assertEquals(5, game.ammo);
        assertEquals(1, activeShots(game));
        int x = game.shots[0].x;
        phone.frames(5);
        // Five frames move the shot 40 pixels to the left, 8 a frame, toward the enemy.
        assertEquals(x - 40, game.shots[0].x);
        phone.frames(50);
        assertEquals(0, activeShots(game));
        assertEquals(0, game.columns[0].spawnCount);
    }

    @Test
    public void anEmptyMagazineFiresNothing() throws Exception {
        GameLevel game = start(5);
        game.ammo = 0;
        phone.press(Canvas.KEY_NUM5).frames(2);
        assertEquals(0, game.ammo);
        assertEquals(0, activeShots(game));
    }

    @Test
    public void aPlatformCarriesThePlayerUntilHeWalksOffAndFalls() throws Exception {
        GameLevel game = start(2);
        phone.walkTo(game, 158).press(Canvas.KEY_NUM5);

        // Waits up to 30 frames for the jump animation to end before checking where the player
        // landed.
        for (int i = 0; i < 30 && game.currentAnim == game.jumpAnim; i++) {
            phone.frames(1);
        }

        Obstacle platform = game.obstacles[0];
        assertTrue(game.airborne);
        // Standing on the platform puts the player's y 17 above the platform's.
        assertEquals(platform.y - 17, game.playerY);
        int offset = game.playerX - platform.x;
        phone.frames(10);
        // Ten frames on, the player keeps the same x offset from the moving platform, so the
        // platform carries him.
        assertEquals(offset, game.playerX - platform.x);
        phone.walkTo(game, platform.x + 80);

        for (int i = 0; i < 30 && game.currentAnim == game.jumpAnim; i++) {
            phone.frames(1);
        }

        // Having walked past the platform's end, he has fallen to the floor below at y 686 and
        // still has 8 lives.
        assertFalse(game.airborne);
        assertEquals(686, game.playerY);
        assertEquals(8, game.lives);
    }

    @Test
    public void theChainOfPlatformsAdvancesAsAWholeAndTurnsAtItsEnds() throws Exception {
        GameLevel game = start(2);
        Obstacle second = new Obstacle(null, 2, 398, 600, 0, 0, -1, game);
        second.setup(2, 250, 400);
        // Hung on next, the second obstacle is stepped along with the first, and both are checked
        // after one frame.
        game.obstacles[0].next = second;
        int x = game.obstacles[0].x;
        int speed = game.obstacles[0].speed;
        phone.frames(1);
        assertEquals(x + speed, game.obstacles[0].x);
        assertEquals(400, second.x);
        phone.frames(1);
        // From 400 it comes back to 398 on the next frame, so it turns at the 400 given to setup.
        assertEquals(398, second.x);
    }
}
