/*
 * Keeps a registry of screens by id and runs the one on show: focus moves, choices and a painted
 * layout of title, wrapped text and a scrolling entry list. Game builds and registers the screens
 * and calls showPage. Each frame Game calls update, which reads the latched keys and passes
 * choices and back to Game.pageChosen, and then calls paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows one PageScreen at a time: up and down move the focus, fire or the left soft key
 * chooses, the right soft key goes back. What an entry does is Game.pageChosen's business.
 */
public final class PageView
{
	public static final class State
	{
		public int currentPageId;
		public int focusIndex;
	}

	public final State pageState = new State();
	public PageScreen screen;
	private final Vector screens = new Vector();

	public int register(PageScreen page) {
		// Ids are positions in registration order, so pageFor(id) finds the same screen again.
		page.id = screens.size();
		screens.addElement(page);
		return page.id;
	}

	public PageScreen pageFor(int pageId) {
		return (PageScreen) screens.elementAt(pageId);
	}

	public void showPage(PageScreen page, boolean resetFocus) {
		screen = page;
		// Without reset, focus returns to the entry last focused, kept in page.pageIndex.
		pageState.focusIndex = resetFocus ? 0 : page.pageIndex;
		Game.mode = 10;
		// Drops this frame's presses so the key that opened the page does not also act on it.
		Game.resetKeys();
	}

	public void showPage(int pageId, boolean resetFocus) {
		pageState.currentPageId = pageId;
		showPage(pageFor(pageId), resetFocus);
	}

	public void reset() {
		pageState.currentPageId = Game.menuPageId;
		pageState.focusIndex = 0;
	}

	public void update() {
		int count = screen.pages == null ? 0 : screen.pages.length;
		if (count > 0 && Game.keyHeld(1)) {
			// Focus wraps: up from 0 goes to count - 1.
			pageState.focusIndex = (pageState.focusIndex + count - 1) % count;
		} else if (count > 0 && Game.keyHeld(2)) {
			pageState.focusIndex = (pageState.focusIndex + 1) % count;
		}
		// Stored on the screen so that coming back to it restores the focus.
		screen.pageIndex = pageState.focusIndex;
		if (Game.isKeyDown(8192)) {
			Game.pageChosen(screen, -1);
		} else if (count > 0 && (Game.isKeyDown(16) || Game.isKeyDown(4096))) {
			Game.pageChosen(screen, pageState.focusIndex);
		}
	}

	public void paint(Graphics g, boolean withDemoImage) {
		g.setColor(0xE8E0C8);
		g.fillRect(0, 0, 320, 240);
		int y = 4;
		if (withDemoImage) {
			y += DemoManager.drawDemoImage(g, y);
		}
		if (screen.title != null) {
			Font2.drawString(1, g, screen.title, 160, y, Graphics.TOP | Graphics.HCENTER);
			y += Font2.heights[1] + 4;
		}
		if (screen.text != null) {
			String lines[] = Game.wrapText(screen.text, 300, 0);
			for (int i = 0; i < lines.length; i++) {
				Font2.drawString(0, g, lines[i], 10, y, Graphics.TOP | Graphics.LEFT);
				y += Font2.heights[0];
			}
			y += 4;
		}
		if (screen.pages != null) {
			int lineHeight = Font2.heights[0] + 2;
			// The list ends at y 218; shown is how many lines fit below the title and text.
			int shown = (218 - y) / lineHeight;
			// The window scrolls so a focus past it sits on the last visible line, e.g. 5 shown
			// and focus 7 start the list at 3.
			int first = pageState.focusIndex - shown + 1;
			if (first < 0) {
				first = 0;
			}
			for (int i = first; i < screen.pages.length && i < first + shown; i++) {
				if (i == pageState.focusIndex) {
					g.setColor(0x5F99AD);
					g.fillRect(6, y - 1, 308, lineHeight);
				}
				boolean refused = screen.locked != null && screen.locked[i];
				// Locked entries are drawn in font 2.
				Font2.drawString(refused ? 2 : 0, g, screen.pages[i], 160, y, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
			}
		}
		DemoManager.drawLabels(g, screen.leftLabel, screen.rightLabel);
	}
}
