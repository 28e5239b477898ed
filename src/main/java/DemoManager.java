/*
 * Runs the demo flow as a small state machine: setState stores a state number, on state 1 reads
 * the demo mode setting and loads the demo image, and on states -1, 3 and 4 (unless state 4 meets
 * mode 2) builds a page of game strings, shows it and switches Game.mode to 30. onInput then
 * reacts to the two soft-key flags for the stored state, either returning to the menu, quitting or
 * opening the demo URL. The draw helpers paint soft-key labels and the demo image for the page
 * code.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoManager
{
	private static int state;
	private static String demoUrl;
	private static SpriteImage demoImage;
	public static int demoMode;

	public static PageScreen currentScreen;
	public static PageScreen startScreen;

	/**
	 * Integer.valueOf throws on a non-numeric ms-demoMode setting; a missing setting keeps the
	 * previous demoMode.
	 */
	public static void setState(int newState) {
		state = newState;
		if (state == 1) {
			String modeStr = Game.readSetting("ms-demoMode");
			if (modeStr != null) {
				demoMode = Integer.valueOf(modeStr);
			}
			// The image is loaded once and kept until clearDemo(true) drops it; a missing resource
			// leaves it null.
			if (demoMode > 0 && demoImage == null) {
				byte[] imageData = ResourceLoader.loadResource("demo.png");
				demoImage = imageData != null ? new SpriteImage(imageData) : null;
			}
		}
		// In mode 2, state 4 leaves the game through the URL instead of showing a page.
		if (state == 4 && demoMode == 2) {
			openDemoUrl();
			return;
		}
		if (state != -1 && state != 3 && state != 4) {
			return;
		}
		if (demoUrl == null) {
			demoUrl = Game.readSetting("ms-demoUrl");
		}
		PageView pages = Game.pages;
		if (state == -1) {
			String text = Game.strings[155];
			String rightLabel = Game.strings[156];
			startScreen = Game.createPage(text, rightLabel, null, null);
			pages.showPage(startScreen, true);
		} else if (state == 3) {
			// Mode 1 shows string 154 on the right soft key, any other mode string 153.
			String rightLabel = demoMode == 1 ? Game.strings[154] : Game.strings[153];
			currentScreen = Game.createPage(Game.strings[160], rightLabel, null, null);
			pages.showPage(currentScreen, true);
		} else if (state == 4) {
			currentScreen = Game.createPage(Game.strings[157], Game.strings[154], null, null);
			pages.showPage(currentScreen, true);
		}
		Game.mode = 30;
	}

	/**
	 * With false, as both callers here pass, the cached image and URL stay in place.
	 */
	private static void clearDemo(boolean resetMode) {
		if (resetMode) {
			demoImage = null;
			demoUrl = null;
		}
	}

	public static boolean isDemoMode() {
		return demoMode != 0;
	}

	public static void onInput() {
		if (Game.isKeyDown(4096)) {
			if (state == -1) {
				clearDemo(false);
				Game.pages.showPage(Game.menuPage, false);
				Game.pages.pageState.currentPageId = Game.menuPageId;
				Game.pages.pageState.focusIndex = 0;
			} else if (state == 3 && demoMode == 2) {
				openDemoUrl();
			}
		} else if (Game.isKeyDown(8192)) {
			if (state == -1) {
				Game.quitGame();
			} else if (state == 3 || state == 4) {
				clearDemo(false);
				Game.pages.reset();
				Game.pages.showPage(Game.menuPageId, false);
			}
		} else {
			Game.pages.update();
		}
	}

	/**
	 * Re-reads the setting instead of using demoUrl; with no URL nothing happens, otherwise the
	 * game quits even when the platform request throws.
	 */
	private static void openDemoUrl() {
		String url = Game.readSetting("ms-demoUrl");
		if (url != null) {
			try {
				GameView.handleUrlOption(0, url);
			} catch (Exception ignored) {
			}
			Game.quitGame();
		}
	}

	public static void paintDemo(Graphics g) {
		Game.pages.paint(g, true);
	}

	public static void drawLabels(Graphics g, int leftLabel, int rightLabel) {
		int padding;
		if (rightLabel != -1) {
			String rightText = Game.strings[rightLabel];
			padding = Font2.width(0, rightText);
			// Right label ends one pixel inside a 318-wide layout; mirroring swaps the two sides.
			Font2.drawString(0, g, rightText, Game.mirrorLayout ? 2 : 318 - padding - 1, 238, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (leftLabel != -1) {
			String leftText = Game.strings[leftLabel];
			padding = Font2.width(0, leftText);
			// Unmirrored, the left label starts at x 2; mirrored, a 40-pixel label starts at 318 -
			// 40 - 1 = 277.
			Font2.drawString(0, g, leftText, Game.mirrorLayout ? 318 - padding - 1 : 2, 238, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public static int drawDemoImage(Graphics g, int y) {
		if (demoImage != null) {
			// Centred on x 160; the returned height lets callers stack content below it.
			demoImage.drawFrame(g, 160, y, Graphics.TOP | Graphics.HCENTER);
			return demoImage.height;
		}
		return 0;
	}

	public static int getDemoImageHeight() {
		return demoImage == null ? 0 : demoImage.height;
	}
}
