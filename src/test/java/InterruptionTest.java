/*
 * Covers an interruption on the game menu: a Form shown over the canvas switches the game to state
 * 303 and drops its music player, and a press of 5 later restores state 3 with music started.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class InterruptionTest
{
	@Test
	public void hiddenCanvasAsksForFiveThenReturnsWithMusic() throws Exception
	{
		Game game = Game.start();
		game.waitFor(2);
		game.newGame();
		Display display = Display.getDisplay((MIDlet)game.midlet);
		display.setCurrent(new Form("Call"));
		Thread.sleep(500);
		assertEquals(303, game.number("state"));
		assertNull(game.get("musicPlayer"));
		display.setCurrent((Displayable)game.canvas);
		Thread.sleep(500);
		// Showing the canvas again does not resume the game by itself.
		assertEquals(303, game.number("state"));
		game.press(Game.FIVE);
		assertEquals(3, game.number("state"));
		assertEquals(Player.STARTED, ((Player)game.get("musicPlayer")).getState());
	}
}
