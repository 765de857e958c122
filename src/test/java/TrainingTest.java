/*
 * Trains from the game menu (screen 3) through the training menu (screen 10): item 1 raises
 * profile entry 0 and item 2 raises entry 1, each by one at the cost of a life, until lives reach
 * 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrainingTest
{
	private Game game;

	private void train(int item, int state) throws Exception
	{
		game.press(Game.FIVE);
		game.waitFor(10);
		while(game.number("trainingMenuIndex") != item)
		{
			game.press(Game.EIGHT);
		}
		game.press(Game.FIVE);
		game.waitFor(state);
		game.waitFor(3);
	}

	@Test
	public void trainingRaisesAStatForALifeUntilNoneAreLeft() throws Exception
	{
		game = Game.start();
		game.waitFor(2);
		game.newGame();
		game.press(Game.FIVE);
		game.waitFor(10);
		// Right soft backs out of the training menu without spending a life.
		game.press(Game.RIGHT_SOFT);
		game.waitFor(3);
		assertEquals(3, game.number("lives"));

		train(1, 11);
		assertEquals(5, game.profile()[0]);
		assertEquals(4, game.profile()[1]);
		assertEquals(2, game.number("lives"));
		train(2, 12);
		assertEquals(5, game.profile()[0]);
		assertEquals(5, game.profile()[1]);
		assertEquals(1, game.number("lives"));
		train(1, 11);
		assertEquals(0, game.number("lives"));

		// With no lives left, choosing a training again leaves the game on state 3 a second later,
		// with lives still at 0.
		game.press(Game.FIVE);
		game.press(Game.EIGHT);
		game.press(Game.FIVE);
		Thread.sleep(1000);
		assertEquals(3, game.number("state"));
		assertEquals(0, game.number("lives"));
	}
}
