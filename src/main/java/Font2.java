import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's fonts 0-6. No bitmap font art exists, so each draws with a system font from
 * GameView.fonts in its pair of GameView.colorTable: a shadow colour, then the text colour.
 */
public final class Font2
{
	private static final int FONT_COUNT = 7;
	public static int heights[] = new int[FONT_COUNT];
	public static int baselines[] = new int[FONT_COUNT];
	public static int cursorWidths[] = new int[FONT_COUNT];

	/**
	 * Any index other than 1 and 2 falls to fonts[0].
	 */
	private static Font systemFont(int font) {
		// Fonts 1 and 2 are the large headings; the rest use the medium face.
		return GameView.fonts[font == 1 || font == 2 ? 1 : 0];
	}

	public static void load(int font) {
		Font face = systemFont(font);
		heights[font] = face.getHeight();
		baselines[font] = face.getBaselinePosition();
		cursorWidths[font] = face.charWidth('W');
	}

	public static int width(int font, String s) {
		return systemFont(font).stringWidth(s);
	}

	public static int width(int font, String s, int from, int to) {
		if (to > s.length()) {
			to = s.length();
		}
		// to is clamped to the string's end; substringWidth takes a length, so an empty or
		// reversed range gives 0 instead of a call.
		return to <= from ? 0 : systemFont(font).substringWidth(s, from, to - from);
	}

	public static void drawString(int font, Graphics g, String s, int x, int y, int anchor) {
		g.setFont(systemFont(font));
		// colorTable needs two entries per font, 14 for fonts 0-6.
		int shadow = GameView.colorTable[font * 2];
		int color = GameView.colorTable[font * 2 + 1];
		// With equal colours the shadow pass is skipped. Otherwise the shadow sits one pixel right
		// and down, under the text.
		if (shadow != color) {
			g.setColor(shadow);
			g.drawString(s, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
