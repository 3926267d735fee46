/*
 * Drives the menus through Phone and reads the drawn text back with lines(), and reaches private
 * fields by reflection where needed. mainMenu puts a fresh Phone on the main menu and forces
 * maxLevel, so each test starts from a known progress. Moves chain press, soft and frames, with
 * frames letting a new screen draw before its lines are read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class MenuTest {

    private Phone phone;

    private Phone mainMenu(int maxLevel) throws Exception {
        phone = new Phone().toMainMenu();
        // maxLevel is a char field, hence the cast.
        phone.screen.maxLevel = (char) maxLevel;
        return phone;
    }

    @Test
    public void theMainMenuHasSevenEntriesAndOnlyASelectKey() throws Exception {
        mainMenu(0);
        assertArrayEquals(new String[] {"Play", "Bonus", "Options", "Credits", "Thanks", "Help",
                "Quit"}, phone.lines());
        // The Select label sits on backCommand and okCommand is null, so the main menu has only
        // the one soft key.
        Command select = (Command) Phone.field(TileGameCanvas.class, "backCommand").get(phone.screen);
        assertEquals("Select", select.getLabel());
        assertNull(Phone.field(TileGameCanvas.class, "okCommand").get(phone.screen));
    }

    @Test
    public void theLogosGoOnByThemselvesWhenTheirSoundHasNoPlayer() throws Exception {
        phone = new Phone();
        // As initSounds leaves a player that fails to build
        Object[] players = (Object[]) Phone.field(TileGameCanvas.class, "soundPlayers")
                .get(phone.screen);
        players[149 - 144] = null;
        // The logos still reach the main menu within 150 frames.
        phone.frames(150);
        assertEquals("Play", phone.lines()[0]);
    }

    @Test
    public void optionsSwitchSoundAndMusicAndDeletingProgressAsksFirst() throws Exception {
        // Two presses of 8 move down to Options, the third entry, and key 5 opens it.
        mainMenu(3).press(Canvas.KEY_NUM8, 2).press(Canvas.KEY_NUM5).frames(1);
        assertArrayEquals(new String[] {"Sound", "Music", "Delete progress"}, phone.lines());
        // Key 5 switches the selected entry: Sound first, then Music one step down.
        phone.press(Canvas.KEY_NUM5);
        assertFalse(phone.screen.soundEnabled);
        phone.press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM5);
        assertFalse(phone.screen.musicOn);
        phone.press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM5).frames(1);
        assertEquals("Delete all", phone.lines()[0]);
        // The left key says No and goes back to the options with nothing deleted
        phone.soft(true).frames(1);
        assertEquals("Sound", phone.lines()[0]);
        assertEquals(3, phone.screen.maxLevel);
        // Delete progress again, and this time soft(false) answers yes: maxLevel drops to 0 and
        // sound and music are both back on.
        phone.press(Canvas.KEY_NUM8, 2).press(Canvas.KEY_NUM5).frames(1).soft(false).frames(1);
        assertEquals(0, phone.screen.maxLevel);
        assertTrue(phone.screen.soundEnabled);
        assertTrue(phone.screen.musicOn);
        phone.soft(false).frames(1);
        assertEquals("Play", phone.lines()[0]);
        // A fresh Phone also reads 0, so the deletion outlasts this screen.
        assertEquals(0, new Phone().toMainMenu().screen.maxLevel);
    }

    @Test
    public void creditsThanksAndHelpShowTheirTextsAndTheVersion() throws Exception {
        // Three presses reach Credits, four Thanks and five Help. Each shows its loadStrings text
        // or the version, and soft(false) returns to the main menu.
        mainMenu(0).press(Canvas.KEY_NUM8, 3).press(Canvas.KEY_NUM5).frames(1);
        assertArrayEquals(phone.screen.loadStrings(93, null), phone.lines());
        // More lines below: the scroll arrow at the right
        assertEquals(0x4795D0, phone.pixel(160, phone.screen.scaleY(78) + 6));
        phone.soft(false).frames(1).press(Canvas.KEY_NUM8, 4).press(Canvas.KEY_NUM5).frames(1);
        assertArrayEquals(phone.screen.loadStrings(94, null), phone.lines());
        phone.soft(false).frames(1).press(Canvas.KEY_NUM8, 5).press(Canvas.KEY_NUM5).frames(1);
        assertEquals("Version 1.0.0", phone.lines()[0]);
        assertEquals("Move: 4/6 (or arrows)", phone.lines()[3]);
        phone.soft(false).frames(1);
        assertEquals("Play", phone.lines()[0]);
    }

    @Test
    public void theCodeScreenGivesACodeThenOpensTheBonusListOnlyAfterTheMainLevels()
            throws Exception {
        // At maxLevel 2 the code screen shows, then after 70 frames falls back to the menu with
        // maxLevel unchanged.
        mainMenu(2).press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM5).frames(1);
        assertEquals("CODE MODE\nBonus levels", phone.lines()[0]);
        phone.press(Canvas.KEY_NUM5).frames(70);
        assertEquals("Play", phone.lines()[0]);
        assertEquals(2, phone.screen.maxLevel);

        phone.screen.maxLevel = 6;
        // At maxLevel 6 the code is entered over 60 frames. 15 more frames raise maxLevel to 7 and
        // open the bonus list.
        phone.press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM5).frames(1).press(Canvas.KEY_NUM5)
                .frames(60);
        assertEquals("2035", phone.screen.codeInput);
        phone.frames(15);
        assertEquals(7, phone.screen.maxLevel);
        assertEquals("Run", phone.lines()[0]);
        // Only the first bonus level is open: down stays on it
        phone.press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM5).frames(3);
        assertEquals(6, phone.game().levelIndex);
    }

    @Test
    public void theLevelListOpensOnceThePlayerIsPastTheMainLevels() throws Exception {
        // At maxLevel 6, Play opens a list of 6 entries, and three presses down start the level
        // with index 3.
        mainMenu(6).press(Canvas.KEY_NUM5).frames(1);
        assertEquals(6, phone.lines().length);
        assertEquals("2 - 2", phone.lines()[3]);
        phone.press(Canvas.KEY_NUM8, 3).press(Canvas.KEY_NUM5).frames(3);
        assertEquals(3, phone.game().levelIndex);
    }

    @Test
    public void theKeys28687OnTheMainMenuOpenEveryLevel() throws Exception {
        // The sequence 2, 8, 6, 9, 7 leaves maxLevel at 1. Only 2, 8, 6, 8, 7 sets it to 10.
        mainMenu(1).press(Canvas.KEY_NUM2).press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM6)
                .press(Canvas.KEY_NUM9).press(Canvas.KEY_NUM7);
        assertEquals(1, phone.screen.maxLevel);
        phone.press(Canvas.KEY_NUM2).press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM6)
                .press(Canvas.KEY_NUM8).press(Canvas.KEY_NUM7);
        assertEquals(10, phone.screen.maxLevel);
    }

    @Test
    public void finishingTheLastMainLevelShowsTheCodeFinishScreen() throws Exception {
        GameLevel game = mainMenu(5).play(5);
        // Level 5's route plus 200 frames raises maxLevel to 6 and shows the finish screen, which
        // soft(false) closes.
        phone.route(game, LevelTest.ROUTES[5]).frames(200);
        assertEquals(6, phone.screen.maxLevel);
        assertEquals("Well done!", phone.lines()[0]);
        phone.soft(false).frames(1);
        assertEquals("Play", phone.lines()[0]);
    }
}
