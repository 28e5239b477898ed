/*
 * Starts the game once through GameDriver and drives it the way a player would, checking the
 * start, the options, locked entries, each theme's first level and the text helpers. Game's state
 * is static and shared by every test in the JVM, so tests that navigate first show the main menu
 * themselves, and anything a test changes (the vibration option, best scores) is set back before
 * it ends.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the menus and the options, through the started game. */
public class GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void startShowsTheMainMenuInGameView() {
        assertTrue(GameDriver.viewIsCurrent());
        // The string check confirms that the text table was loaded, not what the entry means.
        assertSame(Game.menuPage, GameDriver.firstScreen);
        assertEquals(",", Game.strings[20]);
        // A rising frame counter over three frames shows that the game's loop is running after
        // start.
        int frames = Game.frameCounter;
        GameDriver.frames(3);
        assertTrue(Game.frameCounter > frames);
    }

    @Test
    public void anOptionChangedIsKeptInTheRecords() {
        Game.pages.showPage(Game.menuPageId, true);
        GameDriver.choose(1);
        boolean vibrate = Game.vibrateEnabled;
        // Entry 1 of the page that the first choice opens toggles vibration.
        GameDriver.choose(1);
        assertEquals(!vibrate, Game.vibrateEnabled);
        // Resetting the field in memory and then reloading the records proves that the toggled
        // value was written out, not just held.
        Game.vibrateEnabled = vibrate;
        Game.loadRecords();
        assertEquals(!vibrate, Game.vibrateEnabled);
        // Toggling again restores the option for later tests.
        GameDriver.choose(1);
        assertEquals(vibrate, Game.vibrateEnabled);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(Game.menuPage, Game.pages.screen);
    }

    @Test
    public void lockedLevelsAreRefused() {
        Game.pages.showPage(Game.menuPageId, true);
        GameDriver.choose(0);
        assertSame(Game.resultScreen, Game.pages.screen);
        // Choosing a locked entry must leave the same page on screen.
        GameDriver.choose(2);
        assertSame(Game.resultScreen, Game.pages.screen);
        GameDriver.choose(0);
        assertSame(Game.nextScreen, Game.pages.screen);
        GameDriver.choose(3);
        assertSame(Game.nextScreen, Game.pages.screen);
        assertNull(Level.current);
    }

    @Test
    public void theFirstLevelOfEveryThemeOpensAndPaintsItsIntroAndEditing() {
        // A best score of 1 on every level of all themes but the last lets the first level of each
        // theme be chosen. The scores are set back to 0 afterwards so other tests start locked.
        for (int theme = 0; theme < Game.THEME_COUNT - 1; theme++) {
            for (int level = 0; level < Game.LEVEL_COUNT; level++) {
                Game.setBestScore(theme, level, 1);
            }
        }
        for (int theme = 0; theme < Game.THEME_COUNT; theme++) {
            GameDriver.openLevel(theme, 0);
            Level level = Level.current;
            assertEquals(4, level.state);
            assertEquals(theme, level.themeId);
            GameDriver.frames(5);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.choose(2);
        }
        for (int theme = 0; theme < Game.THEME_COUNT - 1; theme++) {
            for (int level = 0; level < Game.LEVEL_COUNT; level++) {
                Game.setBestScore(theme, level, 0);
            }
        }
        // These entries must be loaded once levels have been played.
        for (int index : new int[] { 20, 79, 84, 88, 89, 92, 93, 100, 101, 108, 127, 137, 140, 142, 143, 148, 150, 153, 160 }) {
            assertNotNull(Game.strings[index]);
        }
    }

    @Test
    public void textsAreFormattedAndWrapped() {
        // %U is replaced by the argument.
        assertEquals("a red b", Game.formatString("a %U b", new String[] { "red" }));
        // The width limit of "one two" forces "three" onto its own line, and \n forces the break
        // before "four".
        String[] lines = Game.wrapText("one two three\nfour", Font2.width(0, "one two"), 0);
        assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
    }
}
