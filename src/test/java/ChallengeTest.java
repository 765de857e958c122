/*
 * Drives a challenge from the game menu: entering screen 13 takes a life that right soft gives
 * back, and a won race on screen 23 raises profile entries 2 and 3 by one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChallengeTest
{
	@Test
	public void mapWrapsAndAWonRaceRaisesStartAndSpeed() throws Exception
	{
		Game game = Game.start();
		game.waitFor(2);
		game.newGame();
		game.press(Game.EIGHT);
		game.press(Game.FIVE);
		game.waitFor(13);
		assertEquals(2, game.number("lives"));
		game.press(Game.RIGHT_SOFT);
		game.waitFor(3);
		assertEquals(3, game.number("lives"));

		game.press(Game.EIGHT);
		game.press(Game.FIVE);
		game.waitFor(13);
		int[] keys = {Game.EIGHT, Game.SIX, Game.FOUR, Game.TWO, Game.TWO, Game.EIGHT};
		// Each key moves the region by one within 1 to 4 and wraps, so 2 from 1 gives 4 and 8 from
		// 4 gives 1.
		int[] regions = {2, 3, 2, 1, 4, 1};
		for(int i = 0; i < keys.length; i++)
		{
			game.press(keys[i]);
			assertEquals(regions[i], game.number("regionIndex"));
		}
		game.press(Game.FIVE);
		game.waitFor(23);
		game.race(23);
		game.waitFor(3);
		assertEquals(0, game.number("placing"));
		byte[] profile = game.profile();
		assertEquals(4, profile[0]);
		assertEquals(4, profile[1]);
		assertEquals(5, profile[2]);
		assertEquals(5, profile[3]);
		assertEquals(2, game.number("lives"));
	}
}
