import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The demo build (demo.jad's settings): its first page, its limits, the buy link and quitting. */
public class DemoTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // start runs only once per JVM, so these properties apply only if this is the first start
        // there.
        GameDriver.start("ms-demoMode: 2", "ms-demoUrl: http://localhost:8080/buy");
    }

    @Test
    public void aLockedLevelLeadsToTheEndPageAndQuittingOpensTheBuyLink() {
        // 30 is the mode the demo build opens in.
        assertEquals(30, GameDriver.firstMode);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertSame(Game.menuPage, Game.pages.screen);
        chooseTheFirstLevelPastTheDemo();
        // A level past the demo opens no level and leaves the mode at 30.
        assertNull(Level.current);
        assertEquals(30, Game.mode);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertSame(Game.menuPage, Game.pages.screen);
        chooseTheFirstLevelPastTheDemo();
        // Confirming on that page requests the buy URL once and stops the game.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, GameDriver.urlRequests);
        assertFalse(Game.running);
    }

    /** From the main menu: Play, the first theme, the first level the demo does not offer. */
    private static void chooseTheFirstLevelPastTheDemo() {
        GameDriver.choose(0);
        GameDriver.choose(0);
        // Levels count from 0, so DEMO_LEVELS is the first level past the demo.
        GameDriver.choose(Game.DEMO_LEVELS);
    }
}
