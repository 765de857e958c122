/*
 * Three ordered steps on one game: the splash (screen 1) gives way to the main menu, main-menu
 * item 3 closes the music player and 5 opens a new started one, and item 5 ends the game thread
 * and the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests b and c use the game that test a starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	private static Game game;

	@Test
	public void aSplashGivesWayToMainMenu() throws Exception
	{
		game = Game.start();
		game.waitFor(1);
		game.waitFor(2);
	}

	@Test
	public void bMusicTurnsOffAndOn() throws Exception
	{
		Player first = (Player)game.get("musicPlayer");
		assertEquals(Player.STARTED, first.getState());
		game.mainMenu(3);
		assertNull(game.get("musicPlayer"));
		assertEquals(Player.CLOSED, first.getState());
		game.press(Game.FIVE);
		Player second = (Player)game.get("musicPlayer");
		assertNotSame(first, second);
		assertEquals(Player.STARTED, second.getState());
	}

	@Test
	public void cExitEndsTheMidlet() throws Exception
	{
		Thread thread = (Thread)Game.read(game.midlet, "gameThread");
		game.mainMenu(5);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNotSame(game.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
