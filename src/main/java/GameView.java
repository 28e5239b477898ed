/*
 * Full-screen canvas that turns platform key codes into game key flags or, during name entry,
 * letter indices, and reports visibility changes through Game's paused and hidden flags. Its
 * static helpers route numbered music commands to MusicPlayer, send URLs to the platform and
 * vibrate when enabled. The tables at the top hold fonts, colours and key lookups for other code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas
{
	public static final Font fonts[] =
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
	};
	public static final int softKeyMap[] = 
	{
		-1, 0, -1, -1, -1, -2,
	};
	public static final int keyCodesTable[] =
	{
		65631, 65630, 65629, 65628,
		65627, 65626, 65625, 65624,
	};
	public static int keyState[] =
	{
		0, 0, 0, 0,
		0, 0, 0,
	};

	public static boolean optionEnabled = false;

	public static final int colorTable[] =
	{
		0x000000, 0x000000,
		0x000000, 0x00AA00,
		0x000000, 0x999999,
		0x000000, 0x5F99AD,
		0x000000, 0xFFFFFF,
		0x000000, 0xFFFFFF,
		0x000000, 0xFFFFFF,
	};
	public static final int keyMapping[] =
	{
		0, -1,
		0, 65633,
		0, 65632,
		1, -1,
		1, 65634,
		2, -1,
		3, -1,
	};

	public GameView()
	{
		super(false);
		setFullScreenMode(true);
		System.out.println("canvas width=" + getWidth() + ", height=" + getHeight());	
	}

	public static int runCommand(int action) {
		return runCommand(action, 0);
	}

	/**
	 * Action 2 returns 1 when music plays or needs no playing, and 0 when it could not start;
	 * every other action, including unknown ones, returns 0.
	 */
	public static int runCommand(int action, int arg) {
switch (action) {
case 0: {
		MusicPlayer.loadPlayers();
		break;
	}
case 1: {
		MusicPlayer.stopPlayer();
		break;
	}
case 2: {
		return MusicPlayer.ensureMusicPlaying() ? 1 : 0;
	}
case 3: {
		MusicPlayer.playTrack(arg);
		break;
	}
	}
		return 0;
	}

	/**
	 * Code 0 passes the URL to platformRequest, whose exceptions reach the caller; code 1 stores
	 * whether the string is exactly "1".
	 */
	public static int handleUrlOption(int requestCode, String url) throws Exception {
switch (requestCode) {
case 0: {
		Game.midlet.platformRequest(url);
		break;
	}
case 1: {
		optionEnabled = url.equals("1");
		break;
	}
	}
		return 0;
	}

	public static void vibrate(int duration) {
if (Game.vibrateEnabled) Display.getDisplay(GameMidlet.instance).vibrate(duration);
	}

	/**
	 * Marking hidden keeps playTrack from starting music until showNotify clears it.
	 */
	public void hideNotify() {
		Game.paused = true;
		Game.hidden = true;
		Level.addPauseReason(1);
	}
	
	/** Shows the buffer that Game's loop paints into and flushes. */
	public void paint(Graphics g)
	{
		super.paint(g);
	}

	/** Game's loop paints into this canvas's buffer. */
	public Graphics getGraphics() {
		return super.getGraphics();
	}

	protected void keyPressed(int keyCode) {
		Game.onKey(mapKeyCode(keyCode), true);
	}

	protected void keyReleased(int keyCode) {
		// In name entry mapKeyCode types a letter; a release must not type it again.
		int pendingKey = Game.pendingKey;
		Game.onKey(mapKeyCode(keyCode), false);
		Game.pendingKey = pendingKey;
	}
	
	/**
	 * Only hidden is cleared; paused stays set from hideNotify.
	 */
	public void showNotify() {
		Game.hidden = false;
	}

	/**
	 * Soft keys -6 and -7 give 4096 and 8192, swapped under mirrorLayout, and -11 gives 0 before
	 * any mode check. In mode 20 every other key returns 0 and sets Game.pendingKey instead;
	 * otherwise number keys and direction codes map to single-bit flags.
	 */
	public static int mapKeyCode(int keyCode) {
		if (keyCode == -11) {
			return 0;
		}
		if (keyCode == -6) {
			return Game.mirrorLayout ? 8192 : 4096;
		}
		if (keyCode == -7) {
			return Game.mirrorLayout ? 4096 : 8192;
		}
		// text entry: keys select a letter index instead of a game key
		if (Game.mode == 20) {
			int mappedValue = -1;
			switch (keyCode) {
				case KEY_NUM1:
					mappedValue = 17;
					break;
				case KEY_NUM2:
					mappedValue = 19;
					break;
				case KEY_NUM3:
					mappedValue = 24;
					break;
				case KEY_NUM4:
					mappedValue = 5;
					break;
				case KEY_NUM5:
					mappedValue = 6;
					break;
				case KEY_NUM6:
					mappedValue = 7;
					break;
				case KEY_NUM7:
					mappedValue = 21;
					break;
				case KEY_NUM8:
					mappedValue = 1;
					break;
				case KEY_NUM9:
					mappedValue = 13;
					break;
				case KEY_POUND:
					mappedValue = 9;
					break;
				case KEY_STAR:
					mappedValue = 20;
					break;
				case KEY_NUM0:
					mappedValue = 12;
					break;
				case 97:
					mappedValue = 0;
					break;
				case 99:
					mappedValue = 2;
					break;
				case 100:
					mappedValue = 3;
					break;
				case 101:
					mappedValue = 4;
					break;
				case 105:
					mappedValue = 8;
					break;
				case 107:
					mappedValue = 10;
					break;
				case 108:
					mappedValue = 11;
					break;
				case 111:
					mappedValue = 14;
					break;
				case 112:
					mappedValue = 15;
					break;
				case 113:
					mappedValue = 16;
					break;
				case 115:
					mappedValue = 18;
					break;
				case 119:
					mappedValue = 22;
					break;
				case 120:
					mappedValue = 23;
					break;
				case 122:
					mappedValue = 25;
					break;
			}
			// An unmapped key clears pendingKey so it types nothing; NameInput adds 65, so
			// KEY_NUM8's index 1 becomes B.
			if (mappedValue != -1) {
				Game.pendingKey = mappedValue;
			} else {
				Game.pendingKey = -1;
			}
			return 0;
		}
		switch (keyCode) {
			case KEY_NUM1:
				return 128;
			case KEY_NUM2:
				return 1;
			case KEY_NUM3:
				return 256;
			case KEY_NUM4:
				return 4;
			case KEY_NUM5:
				return 16;
			case KEY_NUM6:
				return 8;
			case KEY_NUM7:
				return 32;
			case KEY_NUM8:
				return 2;
			case KEY_NUM9:
				return 64;
			case KEY_POUND:
				return 1024;
			case KEY_STAR:
				return 512;
			case KEY_NUM0:
				return 2048;
			// Direction codes share flags with the pad: -1 gives 1 like KEY_NUM2, and -5 gives 16
			// like KEY_NUM5.
			case -1:
				return 1;
			case -2:
				return 2;
			case -3:
				return 4;
			case -4:
				return 8;
			case -5:
				return 16;
		}
		// Any unlisted code maps to 16384, a flag no pad or direction key uses.
		return 16384;
	}
}
