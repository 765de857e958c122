/*
 * Pages through the level-1 story with 5, checking storyStep and the text side against
 * sectionPages, then checks the starting game menu: three lives and all four stats at 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest
{
	@Test
	public void newGameStoryPagesSwapsPortraitsThenOpensGameMenu() throws Exception
	{
		Game game = Game.start();
		game.waitFor(2);
		game.mainMenu(1);
		game.waitFor(20);
		Object text = game.get("text");
		int pages = game.number(text, "pageCount");
		int[] parts = (int[])Game.read(text, "sectionPages");
		assertEquals(4, parts.length);
		assertEquals(1, game.number("storyStep"));
		int part = 1;
		for(int page = 1; page < pages; page++)
		{
			game.press(Game.FIVE);
			// When the page about to show, page + 1, equals the next section's first page, the
			// step rises by one.
			if(part < parts.length && parts[part] == page + 1)
			{
				part++;
			}
			assertEquals(part, game.number("storyStep"));
			assertEquals(part % 2 == 0, ((Boolean)game.get("textAtBottom")).booleanValue());
		}
		assertEquals(4, part);
		game.press(Game.FIVE);
		game.waitFor(3);
		assertEquals(3, game.number("lives"));
		byte[] profile = game.profile();
		for(int i = 0; i < 4; i++)
		{
			assertEquals(4, profile[i]);
		}
	}
}
