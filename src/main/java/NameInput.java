import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NameInput
{
	private static char[] text;
	private static int length;
	private static int cursorPos;
	private static int deleteMode;

	private static final int NAME_MAX_LENGTH = 8;
	private static final int[] keyMap = {
			Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
			Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
	};

	public static void setText(String str) {
		text = new char[NAME_MAX_LENGTH];
		if (str != null) {
			String trimmed = str.trim();
			if (trimmed.length() >= NAME_MAX_LENGTH) {
				trimmed = trimmed.substring(0, NAME_MAX_LENGTH);
			}
			for (int i = 0; i < trimmed.length(); i++) {
				text[i] = trimmed.charAt(i);
			}
			length = trimmed.length();
			cursorPos = Math.min(length, NAME_MAX_LENGTH - 1);
		} else {
			length = 0;
			cursorPos = 0;
		}
		deleteMode = 0;
		Game.resetInput();
	}

	public static String updateText() {
		if (Game.isKeyDown(4096)) {
			String result = new String(text).trim();
			text = null;
			return result;
		}
		if (Game.pendingKey != -1) {
			try {
				if (length < NAME_MAX_LENGTH) {
					char ch = (char) (65 + Game.pendingKey);
					text[cursorPos] = ch;
					length++;
					if (cursorPos < NAME_MAX_LENGTH - 1) {
						cursorPos++;
					}
				}
				Game.pendingKey = -1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (Game.isKeyDown(8192)) {
			if (length > 0) {
				if (length < NAME_MAX_LENGTH) {
					if (deleteMode == 0) {
						length--;
						cursorPos--;
						text[cursorPos] = '\u0000';
					} else {
						text[cursorPos] = '\u0000';
						length--;
					}
				} else {
					text[cursorPos] = '\u0000';
					length--;
				}
				deleteMode = 0;
			} else {
				Game.pages.showPage(Game.nameInputPageId, false);
				Game.pages.pageState.currentPageId = Game.menuPageId;
				Game.mode = 10;
			}
		}
		return null;
	}

	public static void drawText(Graphics g, int x, int y) {
		String str = new String(text).trim();
		int cursorX = Font2.width(0, str, 0, cursorPos);
		g.setColor(0xFFFFFF);
		Font2.drawString(0, g, str, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFF0000);
		g.fillRect(x + cursorX, y + Font2.baselines[0], Font2.cursorWidths[0], 2);
	}

}
