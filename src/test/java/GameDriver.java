import javax.microedition.lcdui.Display;

/**
 * Starts the real MIDlet in MicroEmulator's headless 320x240 device inside the test's JVM and
 * drives it the way a player does: key events into GameView's handlers, then frames of the loop.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** In a level: the digit keys that turn a part and go to the previous and next stock slot. */
    public static final int TURN_BACK = '1', TURN = '3', PREVIOUS_SLOT = '7', NEXT_SLOT = '9';

    private static boolean started;
    /** The page the game showed once started. */
    public static PageScreen firstScreen;
    public static int firstMode;

    public static synchronized void start(String... jadProperties) throws Exception {
        // Later calls ignore their properties, so a class that needs properties must be the first
        // to start the game in its JVM.
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        String[] args = { "--usesystemclassloader", "--resizableDevice", "320", "240", "GameMidlet" };
        if (jadProperties.length > 0) {
            java.io.File jad = java.io.File.createTempFile("test", ".jad");
            // The MIDlet-1 line names the MIDlet, and the test's properties follow it.
            StringBuilder text = new StringBuilder("MIDlet-1: Game,,GameMidlet\n");
            for (String property : jadProperties) {
                text.append(property).append('\n');
            }
            java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
            args = new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "--propertiesjad", jad.getPath(), "GameMidlet" };
        }
        org.microemu.app.Headless.main(args);
        // The device and emulator fields are set while the emulator starts, so they are wrapped
        // only after that.
        countCalls();
        long until = System.currentTimeMillis() + 20000;
        // A timeout here does not fail. The frames call below fails instead if the loop never
        // runs.
        while (!Game.running && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        frames(3);
        firstScreen = Game.pages.screen;
        firstMode = Game.mode;
        started = true;
    }

    public static boolean viewIsCurrent() {
        return Display.getDisplay(Game.midlet).getCurrent() == Game.view;
    }

    /** Waits for the game's loop to run count frames; fails when it has stopped but for quitting. */
    public static void frames(int count) {
        // The target counts from now, so the count is of new frames.
        int target = Game.frameCounter + count;
        int last = Game.frameCounter;
        long lastChange = System.currentTimeMillis();
        while (Game.frameCounter < target && Game.running) {
            if (Game.frameCounter != last) {
                last = Game.frameCounter;
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange > 3000) {
                throw new AssertionError("the game's loop has stopped");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void press(int keyCode) {
        Game.view.keyPressed(keyCode);
        // The key is held for two frames so the loop sees it down.
        frames(2);
        Game.view.keyReleased(keyCode);
        frames(1);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Chooses entry n of the page shown now. */
    public static void choose(int entry) {
        // Focus moves one entry per press. An entry the page lacks never ends this loop.
        while (Game.pages.pageState.focusIndex != entry) {
            press(Game.pages.pageState.focusIndex < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Runs frames until the condition holds, pressing the left soft key through any message. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Level level = Level.current;
            if (level != null && level.dialogOpen) {
                press(LEFT_SOFT);
                frames(11); // a closed message ignores keys for ten frames
            } else {
                frames(1);
            }
        }
        // One last check after maxFrames.
        return condition.getAsBoolean();
    }

    /** From the main menu into theme t, level n. */
    public static void openLevel(int theme, int level) {
        Game.pages.showPage(Game.menuPageId, false);
        frames(2);
        choose(0);
        choose(theme);
        choose(level);
        // State 4 is the level ready for editing.
        waitFor(() -> Level.current != null && Level.current.state == 4, 2000);
        frames(11); // the confirm key waits ten frames once the intro is over
    }

    /** Presses the keys in turn in a level, closing any message a placement opens. */
    public static void keys(int... codes) {
        for (int code : codes) {
            press(code);
            if (code == FIRE) {
                waitFor(() -> !Level.current.dialogOpen && !Level.current.dialogQueued, 300);
            }
        }
    }

    /** Runs the items until the result or a failure; the failure's reason (0-4), or -1. */
    public static int run() {
        Level level = Level.current;
        press(LEFT_SOFT);
        // State 5 is the result, and mode 3 a failure.
        waitFor(() -> level.state == 5 || level.mode == 3, 3000);
        try {
            // exitKind is private, so it is read by reflection.
            java.lang.reflect.Field exitKind = Level.class.getDeclaredField("exitKind");
            exitKind.setAccessible(true);
            return level.state == 5 ? -1 : exitKind.getInt(level);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's vibrations and the host's URL requests since the game started, counted by wrapping both. */
    public static int vibrations, urlRequests;

    private static void countCalls() throws ReflectiveOperationException {
        wrap(org.microemu.device.DeviceFactory.class.getDeclaredField("device"), org.microemu.device.Device.class, "vibrate", () -> vibrations++);
        wrap(org.microemu.MIDletBridge.class.getDeclaredField("emulator"), org.microemu.MicroEmulator.class, "platformRequest", () -> urlRequests++);
    }

    private static void wrap(java.lang.reflect.Field field, Class<?> type, String counted, Runnable count) throws ReflectiveOperationException {
        field.setAccessible(true);
        Object target = field.get(null);
        // The proxy forwards every call to the original object, counting only calls whose method
        // name matches.
        field.set(null, java.lang.reflect.Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
                new Class<?>[] { type }, (proxy, method, args) -> {
                    if (method.getName().equals(counted)) {
                        count.run();
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The original exception reaches the caller, not the reflection wrapper.
                        throw e.getCause();
                    }
                }));
    }

    /** How many pixels of the screen the game's loop last showed are of the colour rgb. */
    public static int pixelsOf(int rgb) throws ReflectiveOperationException {
        // GameCanvas keeps its last frame in a private buffer; its size is that of the 320x240
        // device.
        java.lang.reflect.Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] pixels = new int[320 * 240];
        ((javax.microedition.lcdui.Image) buffer.get(Game.view)).getRGB(pixels, 0, 320, 0, 0, 320, 240);
        int count = 0;
        for (int pixel : pixels) {
            // Alpha is masked off, so rgb is compared as 24 bits.
            if ((pixel & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }
}
