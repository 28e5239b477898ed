/*
 * Runs the game on its own thread at a fixed frame time, handing each frame by mode to a level,
 * the page menus, name entry or the demo screens. Key events come from another thread through
 * onKey and are latched once per frame, so every input query within a frame sees the same presses.
 * The constructor loads strings, fonts, the box sprite and the saved record before building the
 * pages. PageView hands choices back to pageChosen, which starts levels, toggles options and
 * saves. Records are one RecordStore record holding options, play time, name and the best-score
 * grid, read and written in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The main class: keeps the loop, the input, the string table, the saved records and options,
 * and the screens outside a level, and hands each frame to the pages or to Level.current.
 */
public final class Game implements Runnable
{
	public static final int THEME_COUNT = 3;
	public static final int LEVEL_COUNT = 10;
	/** In demo mode only the first levels of theme 0 can be played. */
	public static final int DEMO_LEVELS = 2;
	/**
	 * Target frame length; run sleeps whatever part of it the frame did not use.
	 */
	private static final int FRAME_MILLIS = 50;
	private static final int STRINGS_ID = 65537;
	private static final int BOX_DATA_ID = 65545;
	private static final int BOX_IMAGE_ID = 65546;
	private static final String RECORD_STORE = "records";

	public static MIDlet midlet;
	public static GameView view;
	public static Game instance;

	public static boolean running;
	public static boolean paused;
	public static boolean hidden;
	/** 0 a level, 10 the pages, 20 name entry, 30 the demo's pages. */
	public static int mode;
	public static int frameCounter;
	public static int currentTrack = -1;

	public static boolean musicOn = true;
	public static boolean vibrateEnabled = true;
	public static boolean showHints = true;
	/** The soft keys swap sides (JAD property ms-mirrorLayout: 1). */
	public static boolean mirrorLayout;
	public static boolean hintShown;
	public static boolean firstGoalShown;
	public static boolean secondGoalShown;

	public static String strings[];
	public static int pendingKey = -1;

	/**
	 * Bits of keys down right now; cleared by onKey on release.
	 */
	private static int keysHeld;
	/**
	 * Bits that went down since the last latch, so a press and release between two frames is still
	 * seen.
	 */
	private static int keysLatched;
	/**
	 * The latched presses of the current frame; isKeyDown clears bits from it as they are used.
	 */
	private static int keysPressed;
	/**
	 * Frames since the last new press of any key; keyHeld builds key repeat from it.
	 */
	private static int heldFrames;
	private static int fadeFrames;
	private static boolean skipRequested;
	private static boolean quitShown;

	/**
	 * Once set during a level, updateFrame stops the level and counts screenDelay down to
	 * leaveLevel.
	 */
	public static boolean screenChanged;
	public static int screenDelay;

	/**
	 * A score of 0 means the level is not completed; completedLevels and the level and theme locks
	 * all read it that way.
	 */
	public static int bestScores[][] = new int[THEME_COUNT][LEVEL_COUNT];
	public static long totalPlayTime;
	public static String playerName = "";
	/**
	 * False after setBestScore changes a score, until the next save or load succeeds.
	 */
	public static boolean recordsSaved = true;

	public static PageView pages;
	public static PageScreen menuPage;
	public static int menuPageId;
	public static int nameInputPageId;
	public static PageScreen nextScreen;
	public static PageScreen resultScreen;
	public static PageScreen resultOverlay;
	private static PageScreen optionsPage;
	private static PageScreen playerPage;
	private static PageScreen levelMenu;
	private static int levelTheme;

	/**
	 * The screen leaveLevel shows after a level, set through setScreen.
	 */
	public PageScreen pageScreen;
	public int savedPage;

	public Game(GameMidlet gameMidlet) {
		midlet = gameMidlet;
		instance = this;
		view = new GameView();
		Display.getDisplay(midlet).setCurrent(view);
		// Strings load first because createPages and the option labels read them by index.
		strings = splitLines(ResourceLoader.getResource(STRINGS_ID));
		for (int font = 0; font < Font2.heights.length; font++) {
			Font2.load(font);
		}
		Level.loadSprite(17, BOX_DATA_ID, BOX_IMAGE_ID, false);
		mirrorLayout = "1".equals(readSetting("ms-mirrorLayout"));
		loadRecords();
		createPages();
		GameView.runCommand(0);
		GameView.runCommand(3, 0);
		DemoManager.setState(1);
		if (DemoManager.isDemoMode()) {
			DemoManager.setState(-1);
		} else {
			// Outside demo mode the main menu opens with focus on its first entry.
			pages.showPage(menuPageId, true);
		}
		running = true;
		// The thread starts only after the pages exist, so run never meets a null pages.
		new Thread(this).start();
	}

	public void run() {
		Graphics g = view.getGraphics();
		while (running) {
			long frameStart = System.currentTimeMillis();
			// A pause that has ended is handled at the top of the next frame.
			if (paused && !hidden) {
				resumeFromPause();
			}
			if (!paused) {
				latchKeys();
				updateFrame();
				paintFrame(g);
				view.flushGraphics();
				frameCounter++;
				// Every 20 frames, about once a second at 50 ms each, except while the in-game
				// menu is open.
				if (frameCounter % 20 == 0 && !isMenuOverLevel()) {
					GameView.runCommand(2);
				}
			}
			// Sleeps the rest of the frame but at least 5 ms: a 30 ms frame sleeps 20, a 48 ms one
			// sleeps 5.
			long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException ignored) {
			}
		}
	}

	/** Back from a pause: a level in play shows the in-game menu, whose resume clears the pause. */
	private void resumeFromPause() {
		// A level opens the in-game menu instead of resuming; elsewhere pause reason 1 is cleared
		// unless that menu is already up, since closing it clears the reason.
		if (mode == 0 && Level.current != null) {
			openLevelMenu();
		} else if (!(mode == 10 && pages.screen == levelMenu)) {
			Level.removePauseReason(1);
		}
		paused = false;
	}

	private void updateFrame() {
		if (fadeFrames > 0) {
			fadeFrames--;
		}
		switch (mode) {
			case 0:
				Level level = Level.current;
				// The level no longer updates while the delay counts down.
				if (screenChanged) {
					if (--screenDelay <= 0) {
						leaveLevel();
					}
				} else if (isKeyDown(8192)) {
					openLevelMenu();
				} else {
					level.update();
				}
				break;
			case 10:
				pages.update();
				break;
			case 20:
				// null means typing goes on; an empty result keeps the old name but still returns
				// to the pages.
				String name = NameInput.updateText();
				if (name != null) {
					if (name.length() > 0) {
						playerName = name;
						saveRecords();
					}
					refreshPlayerPage();
					mode = 10;
				}
				break;
			case 30:
				DemoManager.onInput();
				break;
		}
	}

	private void paintFrame(Graphics g) {
		// The clip covers the whole 320x240 screen before any painter runs.
		g.setClip(0, 0, 320, 240);
		if (mode == 0) {
			// Wall and outside cells draw nothing: black, not what an earlier screen left.
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			Level.current.paint(g);
			// Shown over the level for the frames left from the 6 that startLevel sets.
			if (fadeFrames > 0) {
				drawFade(g, fadeFrames);
			}
		} else if (mode == 30) {
			DemoManager.paintDemo(g);
		} else {
			pages.paint(g, false);
			if (mode == 20) {
				NameInput.drawText(g, 20, 200);
			}
		}
	}

	// ---- input ----

	public static synchronized void onKey(int bits, boolean down) {
		// A release only clears held bits; latched bits stay until latchKeys reads them.
		if (down) {
			keysHeld |= bits;
			keysLatched |= bits;
		} else {
			keysHeld &= ~bits;
		}
	}

	private static synchronized void latchKeys() {
		keysPressed = keysLatched;
		keysLatched = 0;
		// Any new press restarts the count at 0; otherwise it grows by one per frame.
		heldFrames = keysPressed != 0 ? 0 : heldFrames + 1;
	}

	public static boolean keyPressed(int bits) {
		return (keysPressed & bits) != 0;
	}

	/** Held keys repeat: the frame they go down, then every third frame after six. */
	public static boolean keyHeld(int bits) {
		if ((keysPressed & bits) != 0) {
			return true;
		}
		// With one key held, heldFrames 6, 9, 12 and so on repeat it; a new press of any other key
		// restarts the count.
		return (keysHeld & bits) != 0 && heldFrames >= 6 && heldFrames % 3 == 0;
	}

	/** A press this frame, used up so that one press acts once. */
	public static boolean isKeyDown(int bits) {
		boolean down = (keysPressed & bits) != 0;
		// Later isKeyDown or keyPressed calls for these bits in the same frame see false.
		keysPressed &= ~bits;
		return down;
	}

	public static synchronized void resetKeys() {
		keysPressed = 0;
		keysLatched = 0;
	}

	public static void resetInput() {
		resetKeys();
		keysHeld = 0;
		pendingKey = -1;
	}

	public static boolean isBusy(boolean unused) {
		return fadeFrames > 0;
	}

	/** The player's confirm: fire or the left soft key, once no fade runs. */
	public static boolean transitionDone() {
		return !isBusy(false) && (keyPressed(16) || keyPressed(4096));
	}

	public static boolean checkSkip(int unused) {
		boolean skip = skipRequested;
		skipRequested = false;
		return skip;
	}

	// ---- texts ----

	private static String[] splitLines(byte data[]) {
		String text;
		try {
			// Falls back to the platform's default encoding if UTF-8 is not supported.
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		// i reaches the length so the last line is kept without a final newline; "a\nb\n" gives
		// "a", "b" and "".
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String formatString(String text, String args[]) {
		StringBuffer buffer = new StringBuffer();
		int from = 0;
		for (int i = 0; i < args.length; i++) {
			// Each "%U" in turn takes the next argument: "%U of %U" with 3 and 10 gives "3 of 10";
			// extra arguments are ignored and extra markers stay.
			int at = text.indexOf("%U", from);
			if (at < 0) {
				break;
			}
			buffer.append(text.substring(from, at)).append(args[i]);
			from = at + 2;
		}
		return buffer.append(text.substring(from)).toString();
	}

	public static String formatString(int index, String args[]) {
		return formatString(strings[index], args);
	}

	/** Breaks text at spaces and at '\n' into lines no wider than width in the given font. */
	public static String[] wrapText(String text, int width, int font) {
		Vector lines = new Vector();
		int start = 0;
		// "<=" lets a text ending in '\n', or an empty text, yield a final empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			do {
				int cut = paragraph.length();
				// The cut moves back to earlier spaces until the prefix fits; with no usable space
				// left, an over-wide word stays whole on its line.
				while (Font2.width(font, paragraph.substring(0, cut)) > width) {
					int space = paragraph.lastIndexOf(' ', cut - 1);
					if (space <= 0) {
						break;
					}
					cut = space;
				}
				lines.addElement(paragraph.substring(0, cut));
				// trim drops the space at the break so the next line does not begin with it.
				paragraph = paragraph.substring(cut).trim();
			} while (paragraph.length() > 0);
			start = end + 1;
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] wrapString(int index, int width, int font) {
		return wrapText(strings[index], width, font);
	}

	public static String readSetting(String key) {
		return midlet.getAppProperty(key);
	}

	// ---- drawing for Level ----

	public static void drawFade(Graphics g, int amount) {
		int row[] = new int[320];
		// 0x30 of alpha per remaining frame, capped at 0xC0: 1 frame gives 0x30, 4 or more give
		// 0xC0; the colour bits stay 0, so the shade is black.
		int alpha = amount * 0x30 > 0xC0 ? 0xC0 : amount * 0x30;
		for (int i = 0; i < row.length; i++) {
			row[i] = alpha << 24;
		}
		// A scan length of 0 repeats the one row down the screen.
		SpriteImage.drawRgb(g, row, 0, 0, 0, 0, 320, 240, true);
	}

	/** The framed box of sprite bank 17: edges 0 top, 1 bottom, 5 left, 6 right; corners 2, 3, 4, 7. */
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		SpriteImage box[] = Level.spriteBanks[17];
		g.setColor(0x3A4A5A);
		g.fillRect(x, y, w, h);
		// Edge tiles repeat at their own width and height; the corners are drawn last, over the
		// ends of the edges.
		for (int edgeX = x; edgeX < x + w; edgeX += box[0].width) {
			box[0].draw(g, edgeX, y);
			// Right and bottom pieces are anchored at their far side so they end at x + w and y +
			// h.
			box[1].drawFrame(g, edgeX, y + h, Graphics.BOTTOM | Graphics.LEFT);
		}
		for (int edgeY = y; edgeY < y + h; edgeY += box[5].height) {
			box[5].draw(g, x, edgeY);
			box[6].drawFrame(g, x + w, edgeY, Graphics.TOP | Graphics.RIGHT);
		}
		box[2].draw(g, x, y);
		box[3].drawFrame(g, x + w, y, Graphics.TOP | Graphics.RIGHT);
		box[4].drawFrame(g, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		box[7].drawFrame(g, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** A copy of the PNG with the given palette in its PLTE chunk and that chunk's CRC made anew. */
	public static byte[] applyPalette(byte png[], byte palette[]) {
		if (png == null || palette == null) {
			return png;
		}
		// Skips the 8-byte signature; each chunk is a 4-byte length, a 4-byte type, its data and a
		// 4-byte CRC, hence the step of length + 12.
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = (png[pos] & 0xff) << 24 | (png[pos + 1] & 0xff) << 16 | (png[pos + 2] & 0xff) << 8 | png[pos + 3] & 0xff;
			// Only a PLTE of exactly the palette's length is replaced; otherwise the same png
			// array comes back unchanged.
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E' && length == palette.length) {
				byte result[] = new byte[png.length];
				System.arraycopy(png, 0, result, 0, png.length);
				System.arraycopy(palette, 0, result, pos + 8, length);
				// The CRC covers the type and the data, so it starts at pos + 4 and spans length +
				// 4 bytes.
				int crc = crc32(result, pos + 4, length + 4);
				int at = pos + 8 + length;
				result[at] = (byte) (crc >> 24);
				result[at + 1] = (byte) (crc >> 16);
				result[at + 2] = (byte) (crc >> 8);
				result[at + 3] = (byte) crc;
				return result;
			}
			pos += length + 12;
		}
		return png;
	}

	private static int crc32(byte data[], int offset, int length) {
		// Bitwise CRC-32 with the reflected polynomial, all-ones start and final inversion, giving
		// the same value as java.util.zip.CRC32.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
			}
		}
		return ~crc;
	}

	// ---- records ----

	public static int getBestScore(int theme, int level) {
		return bestScores[theme][level];
	}

	public static void setBestScore(int theme, int level, int score) {
		bestScores[theme][level] = score;
		recordsSaved = false;
	}

	public static int completedLevels(int theme) {
		int count = 0;
		for (int level = 0; level < LEVEL_COUNT; level++) {
			if (bestScores[theme][level] > 0) {
				count++;
			}
		}
		return count;
	}

	public static int getScore() {
		int score = 0;
		for (int theme = 0; theme < THEME_COUNT; theme++) {
			for (int level = 0; level < LEVEL_COUNT; level++) {
				score += bestScores[theme][level];
			}
		}
		return score;
	}

	public static int rankFor(int score) {
		int rank = -1;
		// Returns the last index whose threshold the score meets, or -1 below all of them;
		// thresholds {100, 500} and score 300 give 0.
		for (int i = 0; i < Level.scoreThresholds.length; i++) {
			if (score >= Level.scoreThresholds[i]) {
				rank = i;
			}
		}
		return rank;
	}

	/** True once every level of the theme is done, which opens the next theme. */
	public static boolean isLevelUnlocked(int theme) {
		return completedLevels(theme) == LEVEL_COUNT;
	}

	public static boolean isGameComplete() {
		for (int theme = 0; theme < THEME_COUNT; theme++) {
			if (!isLevelUnlocked(theme)) {
				return false;
			}
		}
		return true;
	}

	public static void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			// A new, empty store leaves the defaults; record 1 is the one saveRecords adds first,
			// and the fields must be read in the order it writes them.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				musicOn = in.readBoolean();
				vibrateEnabled = in.readBoolean();
				showHints = in.readBoolean();
				hintShown = in.readBoolean();
				firstGoalShown = in.readBoolean();
				secondGoalShown = in.readBoolean();
				totalPlayTime = in.readLong();
				playerName = in.readUTF();
				for (int theme = 0; theme < THEME_COUNT; theme++) {
					for (int level = 0; level < LEVEL_COUNT; level++) {
						bestScores[theme][level] = in.readInt();
					}
				}
			}
			store.closeRecordStore();
			recordsSaved = true;
		} catch (Exception e) {
			// On any failure the fields read so far keep their new values and recordsSaved is left
			// as it was.
			e.printStackTrace();
		}
	}

	public static void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(musicOn);
			out.writeBoolean(vibrateEnabled);
			out.writeBoolean(showHints);
			out.writeBoolean(hintShown);
			out.writeBoolean(firstGoalShown);
			out.writeBoolean(secondGoalShown);
			out.writeLong(totalPlayTime);
			out.writeUTF(playerName);
			for (int theme = 0; theme < THEME_COUNT; theme++) {
				for (int level = 0; level < LEVEL_COUNT; level++) {
					out.writeInt(bestScores[theme][level]);
				}
			}
			byte data[] = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			// The first save adds the record, and later saves overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			recordsSaved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Saves and ends the game; in demo mode the demo's end page comes first, once. */
	public static void quitGame() {
		// The demo's end page opens the buy link itself before it quits through here.
		if (DemoManager.isDemoMode() && !quitShown && pages.screen != DemoManager.currentScreen) {
			// quitShown lets the demo's end page come only once; the next call saves and ends.
			quitShown = true;
			DemoManager.setState(4);
			return;
		}
		saveRecords();
		running = false;
		GameView.runCommand(1);
		((GameMidlet) midlet).notifyDestroyed();
	}

	// ---- pages ----

	public static PageScreen createPage(String text, String label, String entries[], PageScreen overlay) {
		PageScreen page = new PageScreen();
		page.text = text;
		page.pages = entries;
		page.overlay = overlay;
		// stringIndex matches by identity, so the label must be the String object from the table
		// itself; a built string gives -1 and no label.
		page.rightLabel = stringIndex(label);
		// Only pages with entries get a left label, since without entries there is nothing to
		// choose.
		page.leftLabel = entries != null ? 24 : -1;
		return page;
	}

	public static PageScreen createDialog(String title, String text, String entries[], PageScreen back) {
		PageScreen page = createPage(text, strings[25], entries, back);
		page.title = title;
		return page;
	}

	/** Soft-key labels are drawn by their index in the string table. */
	private static int stringIndex(String label) {
		for (int i = 0; label != null && i < strings.length; i++) {
			if (strings[i] == label) {
				return i;
			}
		}
		return -1;
	}

	private static PageScreen addPage(String title, int entryCount, PageScreen overlay) {
		// A page with somewhere to go back to gets the right label strings[25]; registering gives
		// it its id.
		PageScreen page = createPage(null, overlay != null ? strings[25] : null, new String[entryCount], overlay);
		page.title = title;
		pages.register(page);
		return page;
	}

	private void createPages() {
		pages = new PageView();
		menuPage = addPage(strings[4], 4, null);
		menuPageId = menuPage.id;
		for (int i = 0; i < 4; i++) {
			menuPage.pages[i] = strings[i];
		}
		// resultOverlay is the back target for screens that have no overlay of their own.
		resultOverlay = menuPage;
		optionsPage = addPage(strings[1], 3, menuPage);
		resultScreen = addPage(strings[0], THEME_COUNT, menuPage);
		// Its title is filled per theme by refreshLevels.
		nextScreen = addPage(null, LEVEL_COUNT, resultScreen);
		playerPage = addPage(strings[2], 1, menuPage);
		nameInputPageId = playerPage.id;
		levelMenu = addPage(strings[28], 3, null);
		// The in-game menu has no overlay; back on it closes the menu in pageChosen.
		levelMenu.rightLabel = 21;
		for (int i = 0; i < 3; i++) {
			levelMenu.pages[i] = strings[21 + i];
		}
		refreshOptions();
		refreshThemes();
		refreshPlayerPage();
	}

	private static String onOff(boolean on) {
		return on ? strings[8] : strings[9];
	}

	private static void refreshOptions() {
		optionsPage.pages[0] = strings[5] + ": " + onOff(musicOn);
		optionsPage.pages[1] = strings[6] + ": " + onOff(vibrateEnabled);
		optionsPage.pages[2] = strings[7] + ": " + onOff(showHints);
	}

	private static void refreshThemes() {
		resultScreen.locked = new boolean[THEME_COUNT];
		for (int theme = 0; theme < THEME_COUNT; theme++) {
			// Theme 0 is always open; theme n opens once every level of theme n - 1 has a score.
			resultScreen.locked[theme] = theme > 0 && !isLevelUnlocked(theme - 1);
			resultScreen.pages[theme] = strings[10 + theme] + (resultScreen.locked[theme] ? " - " + strings[13] : "");
		}
	}

	private static void refreshLevels(int theme) {
		levelTheme = theme;
		nextScreen.title = strings[10 + theme];
		nextScreen.locked = new boolean[LEVEL_COUNT];
		for (int level = 0; level < LEVEL_COUNT; level++) {
			// A level opens once the one before it in the theme has a score; an open level shows
			// its best score after "$", or nothing.
			nextScreen.locked[level] = level > 0 && bestScores[theme][level - 1] == 0;
			String state = nextScreen.locked[level] ? strings[13] : bestScores[theme][level] > 0 ? "$" + bestScores[theme][level] : "";
			nextScreen.pages[level] = strings[14] + " " + (level + 1) + "  " + state;
		}
	}

	private static void refreshPlayerPage() {
		int rank = rankFor(getScore());
		// Rank -1 shows strings[26]; otherwise the rank picks a name from index 143 up.
		playerPage.text = strings[16] + ": " + (playerName.length() > 0 ? playerName : "-") + "\n" + strings[17] + ": $" + getScore()
				+ "\n" + strings[18] + ": " + (rank >= 0 ? strings[143 + rank] : strings[26]) + "\n" + strings[19] + ": " + Level.formatTime(totalPlayTime);
		playerPage.pages[0] = strings[15];
	}

	/** Brings the lists up to date with the records; Level calls it before a result leads out. */
	public void refreshPage() {
		refreshThemes();
		refreshLevels(levelTheme);
		refreshPlayerPage();
	}

	public void setScreen(PageScreen screen, boolean unused) {
		pageScreen = screen;
	}

	/** What choosing an entry does; entry -1 is the right soft key's way back. */
	public static void pageChosen(PageScreen screen, int entry) {
		if (entry == -1) {
			if (screen == levelMenu) {
				closeLevelMenu();
			} else if (screen != menuPage) {
				// Back leads to the screen's overlay, or to resultOverlay; on the main menu it
				// does nothing.
				pages.showPage(screen.overlay != null ? screen.overlay : resultOverlay, false);
			}
			return;
		}
		// The demo's limits come first: past them even a locked entry leads to the demo's end page.
		if (DemoManager.isDemoMode() && (screen == resultScreen && entry != 0 || screen == nextScreen && entry >= DEMO_LEVELS)) {
			DemoManager.setState(3);
			return;
		}
		if (screen.locked != null && screen.locked[entry]) {
			// A locked entry only vibrates.
			GameView.vibrate(100);
			return;
		}
		if (screen == menuPage) {
			if (entry == 0) {
				refreshThemes();
				pages.showPage(resultScreen, false);
			} else if (entry == 1) {
				pages.showPage(optionsPage, true);
			} else if (entry == 2) {
				refreshPlayerPage();
				pages.showPage(playerPage, true);
			} else {
				quitGame();
			}
		} else if (screen == optionsPage) {
			if (entry == 0) {
				musicOn = !musicOn;
				if (musicOn) {
					GameView.runCommand(3, 0);
				} else {
					GameView.runCommand(1);
				}
			} else if (entry == 1) {
				vibrateEnabled = !vibrateEnabled;
			} else {
				showHints = !showHints;
			}
			// Each toggle is saved at once and its label rebuilt.
			saveRecords();
			refreshOptions();
		} else if (screen == resultScreen) {
			instance.savedPage = entry;
			refreshLevels(entry);
			// The level list opens with focus on its first entry.
			nextScreen.pageIndex = 0;
			pages.showPage(nextScreen, false);
		} else if (screen == nextScreen) {
			startLevel(levelTheme, entry);
		} else if (screen == playerPage) {
			NameInput.setText(playerName);
			mode = 20;
		} else if (screen == levelMenu) {
			// Entry 1 sets skipRequested, which checkSkip reads once, and then closes the menu;
			// entry 2 abandons the level and returns to the level list; entry 0 only closes.
			if (entry == 1) {
				skipRequested = true;
			}
			if (entry == 2) {
				Level.removePauseReason(16);
				Level.current = null;
				refreshLevels(levelTheme);
				GameView.runCommand(3, 0);
				pages.showPage(nextScreen, false);
			} else {
				closeLevelMenu();
			}
		}
	}

	public static void startLevel(int theme, int level) {
		// The level list keeps focus on this level, since showPage without reset uses pageIndex.
		nextScreen.pageIndex = level;
		new Level(instance, theme, level);
		fadeFrames = 6;
		mode = 0;
		// Held keys are cleared too, so a key still down from the menu does not act in the level.
		resetInput();
	}

	private static boolean isMenuOverLevel() {
		return mode == 10 && pages.screen == levelMenu;
	}

	private static void openLevelMenu() {
		Level.addPauseReason(2);
		levelMenu.pageIndex = 0;
		pages.showPage(levelMenu, true);
	}

	private static void closeLevelMenu() {
		// Clearing both reasons ends a pause from outside and the menu's own pause together.
		Level.removePauseReason(1);
		Level.removePauseReason(2);
		paused = false;
		mode = 0;
		resetInput();
	}

	/** After a result's delay: the screen Level chose, or the demo's end page past its levels. */
	private void leaveLevel() {
		screenChanged = false;
		Level.current = null;
		saveRecords();
		// The lists are refreshed after saving so new scores and unlocks show on the next page.
		refreshPage();
		GameView.runCommand(3, 0);
		// The demo ends once DEMO_LEVELS levels of theme 0 have scores.
		if (DemoManager.isDemoMode() && completedLevels(0) >= DEMO_LEVELS) {
			DemoManager.setState(3);
		} else {
			pages.showPage(pageScreen, false);
		}
	}
}
