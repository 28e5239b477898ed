/**
 * One screen outside a level: a title, a text, a list of entries and the screen it goes back to.
 * Game makes them (createPage, createDialog and its own menus); PageView shows them.
 */
public final class PageScreen
{
	/** The id PageView keeps it under, or -1 for a screen made on the spot. */
	public int id = -1;
	public String title;
	public String text;
	public String pages[];
	public boolean locked[];
	/**
	 * The focused entry, used as focus when the page is shown without resetting it.
	 */
	public int pageIndex;
	/**
	 * The screen the right soft key leads back to.
	 */
	public PageScreen overlay;
	/** String table indices of the soft-key labels, -1 for none. */
	public int leftLabel = -1;
	public int rightLabel = -1;
}
