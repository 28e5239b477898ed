/*
 * Plays levels through the already started game, sending key presses and frame steps with
 * GameDriver and checking Level.current and Game's static fields after each step. One game serves
 * both tests because startGame runs once for the class. The first test lays conveyors in level 0
 * of theme 0 and steps through the run modes until ten items are delivered. The second test marks
 * all other levels as done, finishes the one left and ends by resetting every best score to 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A level played as a player plays it: conveyors laid, the items run, the result. */
public class LevelRunTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void tenDeliveriesRunFastOrStoppedGiveTheResultAndTheNextLevel() {
        GameDriver.openLevel(0, 0);
        Level level = Level.current;
        assertEquals(4, level.state);
        // Each of the four rounds presses FIRE and then RIGHT, and the level stays in state 4
        // until these are done.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.FIRE);
            // Waits up to 200 until no dialog is open or queued, so RIGHT is not pressed while a
            // dialog is up.
            GameDriver.waitFor(() -> !level.dialogOpen && !level.dialogQueued, 200);
            GameDriver.press(GameDriver.RIGHT);
        }
        assertTrue(level.blinkOn);
        GameDriver.waitFor(() -> !level.dialogOpen && !level.dialogQueued, 200);
        // Each LEFT_SOFT press steps the mode 0, 1, 2, 0, 1, and deliveredCount is still 0 after
        // 40 frames in mode 1.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, level.mode);
        GameDriver.frames(40);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, level.mode);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, level.mode);
        assertEquals(0, level.deliveredCount);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, level.mode);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // The fifth press comes before the wait; the level then has up to 3000 to reach state 5
        // with ten deliveries.
        assertTrue(GameDriver.waitFor(() -> level.state == 5, 3000));
        assertEquals(10, level.deliveredCount);
        assertTrue(Game.getBestScore(0, 0) > 0);
        GameDriver.waitFor(() -> Game.mode == 10, 400);
        // Presses FIRE every 45 frames for as long as Game.mode stays 0.
        while (Game.mode == 0) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(45);
        }
        // The screen that follows has focusIndex 1, and index 1 in locked is false.
        assertSame(Game.nextScreen, Game.pages.screen);
        assertEquals(1, Game.pages.pageState.focusIndex);
        assertFalse(Game.nextScreen.locked[1]);
    }

    @Test
    public void theLastLevelDoneShowsTheGameCompleteDialog() {
        // Gives every level a best score of 1, except level 0 of theme 2, which gets 0.
        for (int theme = 0; theme < Game.THEME_COUNT; theme++) {
            for (int level = 0; level < Game.LEVEL_COUNT; level++) {
                Game.setBestScore(theme, level, theme == 2 && level == 0 ? 0 : 1);
            }
        }
        GameDriver.openLevel(2, 0);
        GameDriver.keys(GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.RIGHT, GameDriver.FIRE);
        // Runs the seven queued keys, and run must return -1.
        assertEquals(-1, GameDriver.run());
        assertTrue(Game.isGameComplete());
        while (Game.mode == 0) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(45);
        }
        assertEquals(Game.strings[150], Game.pages.screen.text);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(Game.resultOverlay, Game.pages.screen);
        // Sets every best score back to 0.
        for (int theme = 0; theme < Game.THEME_COUNT; theme++) {
            for (int level = 0; level < Game.LEVEL_COUNT; level++) {
                Game.setBestScore(theme, level, 0);
            }
        }
    }
}
