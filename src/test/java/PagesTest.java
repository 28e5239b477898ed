/*
 * Tests the in-game menu, pausing and name entry in the one game that startGame starts for the
 * class, using GameDriver key presses and menu choices. The first test opens the menu with
 * RIGHT_SOFT and checks choices 0, 1 and 2 against Level.current, and also checks what happens
 * after hideNotify and showNotify. The second test types a name and checks that it is kept after
 * loadRecords.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu, pausing and the player's name entry, through the started game. */
public class PagesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void theInGameMenuResumesSkipsAndQuits() throws Exception {
        GameDriver.openLevel(0, 0);
        Level level = Level.current;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(10, Game.mode);
        GameDriver.choose(0);
        assertEquals(0, Game.mode);
        assertSame(level, Level.current);

        // After hideNotify, a 200 sleep and showNotify, the game is in mode 10 within three
        // frames, and choice 0 then clears Game.paused.
        Game.view.hideNotify();
        Thread.sleep(200);
        Game.view.showNotify();
        GameDriver.frames(3);
        assertEquals(10, Game.mode);
        GameDriver.choose(0);
        assertEquals(0, Game.mode);
        assertFalse(Game.paused);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.choose(1);
        // Choice 1 must bring the level to state 5 within 100.
        assertTrue(GameDriver.waitFor(() -> level.state == 5, 100));
        GameDriver.frames(20);
        // After 20 more frames, no pixel of colour 0xE8E0C8 is left.
        assertEquals(0, GameDriver.pixelsOf(0xE8E0C8));

        GameDriver.openLevel(0, 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.choose(2);
        // Choice 2 leaves no current level and shows nextScreen.
        assertNull(Level.current);
        assertSame(Game.nextScreen, Game.pages.screen);
    }

    @Test
    public void aNameTypedWithDigitsIsKeptAndAnEmptyNameCancels() {
        Game.pages.showPage(Game.menuPageId, true);
        GameDriver.choose(2);
        GameDriver.choose(0);
        assertEquals(20, Game.mode);
        // The keys '2' and '3' followed by LEFT_SOFT must give the name "TY" and mode 10.
        GameDriver.press('2');
        GameDriver.press('3');
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(10, Game.mode);
        assertEquals("TY", Game.playerName);
        assertTrue(Game.pages.screen.text.indexOf("TY") >= 0);
        // Clears the name before loadRecords, so the check can only pass if "TY" was saved.
        Game.playerName = "";
        Game.loadRecords();
        assertEquals("TY", Game.playerName);

        GameDriver.choose(0);
        // Opens name entry again and presses RIGHT_SOFT three times; the mode goes back to 10 and
        // the saved name is unchanged.
        GameDriver.press(GameDriver.RIGHT_SOFT, 3);
        assertEquals(10, Game.mode);
        assertEquals("TY", Game.playerName);
    }
}
