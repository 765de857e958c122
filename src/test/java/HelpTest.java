/*
 * Tests the help menu, reached as main-menu item 4 (screen 4): each of its five items opens its
 * own non-empty text, right soft backs out, and item 3 pages through five pages with 5.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest
{
	/**
	 * One game serves both tests in either order, so each test ends on the main menu (screen 2),
	 * where the other begins.
	 */
	private static Game game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Game.start();
		game.waitFor(2);
	}

	/** From the help menu, opens the item and returns its text. */
	private String openItem(int item) throws Exception
	{
		while(game.number("helpMenuIndex") != item)
		{
			game.press(Game.EIGHT);
		}
		game.press(Game.FIVE);
		// Item n shows screen 4 + n, so item 3 gives state 7.
		game.waitFor(4 + item);
		Object text = game.get("text");
		assertTrue(game.number(text, "pageCount") >= 1);
		return new String((char[])Game.read(text, "text"));
	}

	@Test
	public void eachItemOpensItsTextAndRightSoftGoesBack() throws Exception
	{
		game.mainMenu(4);
		game.waitFor(4);
		String[] texts = new String[5];
		for(int item = 1; item <= 5; item++)
		{
			texts[item - 1] = openItem(item);
			assertTrue(texts[item - 1].length() > 0);
			game.press(Game.RIGHT_SOFT);
			game.waitFor(4);
		}
		game.press(Game.RIGHT_SOFT);
		game.waitFor(2);
		for(int i = 0; i < 5; i++)
		{
			for(int j = i + 1; j < 5; j++)
			{
				// Pairwise check: no two items show the same text.
				assertFalse(texts[i].equals(texts[j]));
			}
		}
	}

	@Test
	public void fivePagesOnThenBackToHelpMenu() throws Exception
	{
		game.mainMenu(4);
		game.waitFor(4);
		openItem(3);
		int pages = game.number(game.get("text"), "pageCount");
		assertEquals(5, pages);
		for(int page = 2; page <= pages; page++)
		{
			game.press(Game.FIVE);
			assertEquals(page, game.number("page"));
			assertEquals(7, game.number("state"));
		}
		game.press(Game.FIVE);
		game.waitFor(4);
		game.press(Game.RIGHT_SOFT);
		game.waitFor(2);
	}
}
