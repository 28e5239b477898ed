/*
 * Each test opens a level, places parts by key presses, and runs the items with GameDriver.run. It
 * then checks the returned failure reason, or -1 with ten items delivered. Keys act from wherever
 * the cursor and stock slot were left by the previous press, so their order is the layout itself.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules an item's run rests on, each tried in the level of theme 0 that teaches it: the
 * failures (reasons 0-4 of Level.startReturn, messages 84-88) and the pieces an item passes.
 */
public class LevelRulesTest {
    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT,
            RIGHT = GameDriver.RIGHT, TURN = GameDriver.TURN, TURN_BACK = GameDriver.TURN_BACK, NEXT_SLOT = GameDriver.NEXT_SLOT,
            PREVIOUS_SLOT = GameDriver.PREVIOUS_SLOT;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
        // Scoring every level of theme 0 unlocks them all for these tests.
        for (int level = 0; level < Game.LEVEL_COUNT; level++) {
            Game.setBestScore(0, level, 1);
        }
    }

    private static void solved() {
        // A solved level has delivered ten items.
        assertEquals(10, Level.current.deliveredCount);
    }

    @Test
    public void anItemAtTheEndOfTheBeltFailsAndVibratesOnlyWithVibrationOn() {
        Game.vibrateEnabled = true;
        GameDriver.openLevel(0, 0);
        int vibrations = GameDriver.vibrations;
        // Reason 0 is an item finding no way on, and the failure vibrates once when vibration is
        // on.
        assertEquals(0, GameDriver.run());
        assertEquals(vibrations + 1, GameDriver.vibrations);

        Game.vibrateEnabled = false;
        GameDriver.openLevel(0, 0);
        assertEquals(0, GameDriver.run());
        // With vibration off, the same failure must not raise the count.
        assertEquals(vibrations + 1, GameDriver.vibrations);
    }

    @Test
    public void aPairCarriesItemsOverAWallAndItsEjectorMustLeadOn() throws Exception {
        // The conveyor tool taken to a pair gives back the pair alone.
        GameDriver.openLevel(0, 1);
        GameDriver.keys(FIRE, RIGHT, NEXT_SLOT, FIRE, RIGHT, FIRE, FIRE, PREVIOUS_SLOT, FIRE);
        // slotCounts is private, so reflection reads the stock.
        java.lang.reflect.Field stock = Level.class.getDeclaredField("slotCounts");
        stock.setAccessible(true);
        assertArrayEquals(new byte[] { 3, 1, -1, -1 }, (byte[]) stock.get(Level.current));

        GameDriver.openLevel(0, 1);
        GameDriver.keys(FIRE, RIGHT, NEXT_SLOT, FIRE, RIGHT, FIRE, UP, FIRE);
        // Reason 2: the ejector hands the item to neither a conveyor nor a piece.
        assertEquals(2, GameDriver.run());

        GameDriver.openLevel(0, 1);
        GameDriver.keys(RIGHT, RIGHT, RIGHT, NEXT_SLOT, FIRE, LEFT, LEFT, FIRE, FIRE);
        // Reason 4: an item reaches an ejector's cell along a belt.
        assertEquals(4, GameDriver.run());

        GameDriver.openLevel(0, 1);
        GameDriver.keys(FIRE, RIGHT, NEXT_SLOT, FIRE, RIGHT, FIRE, FIRE);
        assertEquals(-1, GameDriver.run());
        solved();
    }

    @Test
    public void splittersShareTheItemsAndJoinThemAgain() {
        GameDriver.openLevel(0, 2);
        // The splitter sends items to its two branches in turn, and the second call lays the belts
        // that join them again.
        GameDriver.keys(RIGHT, NEXT_SLOT, TURN, FIRE, RIGHT, RIGHT, RIGHT, TURN_BACK, TURN_BACK, FIRE);
        GameDriver.keys(PREVIOUS_SLOT, UP, LEFT, FIRE, LEFT, FIRE, DOWN, DOWN, FIRE, RIGHT, FIRE);
        assertEquals(-1, GameDriver.run());
        solved();
    }

    @Test
    public void onlyItemsThroughAMachineMayReachTheGoal() {
        GameDriver.openLevel(0, 3);
        GameDriver.keys(FIRE, RIGHT, FIRE, RIGHT, FIRE, RIGHT, FIRE);
        // Reason 1: items that reach the goal without passing a machine are not the last product.
        assertEquals(1, GameDriver.run());

        GameDriver.openLevel(0, 3);
        GameDriver.keys(NEXT_SLOT, RIGHT, RIGHT, FIRE);
        assertEquals(-1, GameDriver.run());
        solved();
    }

    @Test
    public void aGateOpensOnceAnItemHasPassedItsSwitch() {
        GameDriver.openLevel(0, 4);
        GameDriver.keys(FIRE, RIGHT, FIRE);
        // Reason 3: the item reaches a gate before any item has passed its switch.
        assertEquals(3, GameDriver.run());

        GameDriver.openLevel(0, 4);
        // This route passes the switch first, which opens the gate.
        GameDriver.keys(FIRE, UP, FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(-1, GameDriver.run());
        solved();
    }

    @Test
    public void theTurnToolBendsASwitchsBeltTowardItsGate() {
        GameDriver.openLevel(0, 5);
        GameDriver.keys(FIRE, NEXT_SLOT, RIGHT, RIGHT, UP, FIRE);
        assertEquals(-1, GameDriver.run());
        solved();
    }

    @Test
    public void aTeleporterIsAimedByMovingTheCursorNotByTurning() {
        // Scoring theme 1 unlocks theme 2.
        for (int level = 0; level < Game.LEVEL_COUNT; level++) {
            Game.setBestScore(1, level, 1);
        }
        GameDriver.openLevel(2, 1);
        GameDriver.keys(FIRE, RIGHT, NEXT_SLOT, FIRE, DOWN, DOWN, RIGHT, RIGHT, FIRE, RIGHT, FIRE);
        assertEquals(-1, GameDriver.run());
        solved();
    }
}
