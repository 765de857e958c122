import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MatchTest
{
	private Game game;

	private void start() throws Exception
	{
		game = Game.start();
		game.waitFor(2);
		game.newGame();
	}

	private int player(String name)
	{
		return game.number(game.get("player"), name);
	}

	/** Three starts before the signal: each a foul that resets the countdown, the third disqualifies. */
	private void disqualify() throws Exception
	{
		for(int foul = 1; foul <= 3; foul++)
		{
			// Presses at -20, well before the signal; each foul sets the counter back below -25.
			game.countdown(-20);
			game.press(Game.FIVE);
			if(foul < 3)
			{
				assertEquals(foul, game.number("fouls"));
				assertTrue(game.number("startCounter") < -25);
			}
		}
		game.waitFor(15);
		// Disqualified: last place, 5, with the runner never moved.
		assertEquals(5, game.number("placing"));
		assertEquals(0, player("distance"));
	}

	/** The text that the story screen shows, against the section of word.txt. */
	private void assertStory(String section) throws Exception
	{
		Object shown = game.get("text");
		// The game's own text class is reached by reflection, since its classes come from the
		// host's class loader.
		Object expected = shown.getClass().getConstructor(new Class[] {int.class, int.class}).newInstance(new Object[] {new Integer(18), new Integer(1)});
		expected.getClass().getMethod("load", new Class[] {String.class, int.class, String.class}).invoke(expected, new Object[] {"/word.txt", new Integer(5), section});
		assertEquals(new String((char[])Game.read(expected, "text")), new String((char[])Game.read(shown, "text")));
	}

	@Test
	public void wonFinalLeadsThroughPodiumAndStoryToEnding() throws Exception
	{
		start();
		// Level 10 is the final: the match moves it to 11 and brings six rivals.
		game.set("level", 10);
		game.match();
		assertEquals(11, game.number("level"));
		assertEquals(6, ((Object[])game.get("rivals")).length);
		game.race(14);
		game.waitFor(15);
		assertEquals(0, game.number("placing"));
		game.press(Game.FIVE);
		game.waitFor(22);
		assertStory("12");
		game.pages(22);
		game.waitFor(24);
		assertTrue(new String((char[])Game.read(game.get("text"), "text")).startsWith("You have won"));
		game.pages(24);
		game.waitFor(2);
	}

	@Test
	public void careerBranchesOnTheResult() throws Exception
	{
		start();
		// a lost first match tells D13 instead of D3, and the career goes on
		game.match();
		disqualify();
		game.press(Game.FIVE);
		game.waitFor(22);
		// The lost match still raises the level from 2 to 3, and the story after it raises it to
		// 4.
		assertEquals(3, game.number("level"));
		assertStory("13");
		game.pages(22);
		game.waitFor(20);
		game.pages(20);
		game.waitFor(3);
		assertEquals(4, game.number("level"));
		// from level 5 on, a place off the podium ends the career
		game.match();
		assertEquals(5, game.number("level"));
		disqualify();
		game.press(Game.FIVE);
		game.waitFor(2);
		// Level 0 on the main menu: the career is over.
		assertEquals(0, game.number("level"));
		// in the final, only a win goes on
		game.newGame();
		game.set("level", 10);
		game.match();
		disqualify();
		Image screen = Image.createImage(176, 208);
		// Painting into an offscreen image and reading one pixel tells the screens apart: the loss
		// screen is black at (5, 5). The mask drops the alpha byte.
		game.canvas.getClass().getMethod("paint", new Class[] {Graphics.class}).invoke(game.canvas, new Object[] {screen.getGraphics()});
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals("the loss screen", 0, pixel[0] & 0xffffff);
		game.press(Game.FIVE);
		game.waitFor(2);
	}

	@Test
	public void startSpeedFallsWithReaction() throws Exception
	{
		start();
		game.match();
		game.countdown(10);
		game.press(Game.FIVE);
		// Started at counter 10: 15 * 4 / 10 + 4 = 10.
		assertEquals(15 * 4 / 10 + 4, player("speed"));
		assertEquals(0, game.number("fouls"));
		// Pause, then three 8s to the fourth pause item, which quits to the main menu.
		game.press(Game.LEFT_SOFT);
		game.press(Game.EIGHT);
		game.press(Game.EIGHT);
		game.press(Game.EIGHT);
		game.press(Game.FIVE);
		game.waitFor(2);
	}

	@Test
	public void trainedEnduranceKeepsEnergyInTheBar() throws Exception
	{
		start();
		// twelve points of endurance, as eight trainings give: holding 5 costs nothing, and gains nothing
		game.profile()[0] = 12;
		game.match();
		game.countdown(-1);
		game.hold(Game.FIVE);
		for(int i = 0; i < 80; i++)
		{
			Thread.sleep(50);
			// Checked 80 times at 50 ms, about four seconds of holding 5.
			assertEquals(100, player("energy"));
		}
		game.release(Game.FIVE);
	}

	@Test
	public void hurdlesEnergyAndRivalsInTheRace() throws Exception
	{
		start();
		game.match();
		game.countdown(-1);
		game.hold(Game.FIVE);
		game.countdown(1);
		game.release(Game.FIVE);
		// Held from -1 and let go at 1: the fastest start, 15 + 4.
		assertEquals(15 + 4, player("speed"));

		// 3 just before the first hurdle clears it
		while(player("distance") < 300 - 3 * player("speed") || player("state") != 3)
		{
			Thread.sleep(5);
		}
		game.press(Game.THREE);
		while(player("distance") < 330)
		{
			Thread.sleep(5);
		}
		// The game's own array, so the loop below sees hurdle 1 change. 1 is a cleared hurdle, 0 a
		// knocked one.
		byte[] hurdles = (byte[])game.get("hurdleStates");
		assertEquals(1, hurdles[0]);

		// holding 5 spends energy, letting go restores it
		game.hold(Game.FIVE);
		while(player("energy") > 90)
		{
			Thread.sleep(5);
		}
		game.release(Game.FIVE);
		int spent = player("energy");
		while(player("energy") <= spent)
		{
			Thread.sleep(5);
		}

		// running into the second hurdle knocks it down and stops the runner
		while(hurdles[1] != 0)
		{
			Thread.sleep(5);
		}
		assertEquals(5, player("state"));
		assertEquals(0, player("speed"));

		// each rival that finishes first moves the player down a place
		long end = System.currentTimeMillis() + 60000;
		while(game.number("placing") < 2 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		game.press(Game.LEFT_SOFT);
		Object[] rivals = (Object[])game.get("rivals");
		int finished = 0;
		// Rivals sit in the array and in three more fields, rival, rival2 and rival3; a finished
		// rival has distance -100.
		for(int i = 0; i < rivals.length + 3; i++)
		{
			Object rival = i < rivals.length ? rivals[i] : game.get(i == rivals.length ? "rival" : "rival" + (i - rivals.length + 1));
			if(game.number(rival, "distance") == -100)
			{
				finished++;
			}
		}
		assertTrue(finished > 0);
		assertEquals(finished, game.number("placing"));
		assertTrue(player("distance") < 3300);
	}
}
