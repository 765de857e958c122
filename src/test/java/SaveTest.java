/*
 * Runs save scenarios in name order on one shared game; each test begins on the screen where the
 * previous one ended, so reordering them changes what they test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	private static Game game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Game.start();
		game.waitFor(2);
	}

	private byte[] record()
	{
		// Reads the stored save through the canvas's own loadRecord.
		return (byte[])game.call(game.canvas, "loadRecord");
	}

	private void pauseItem(int item) throws Exception
	{
		game.press(Game.LEFT_SOFT);
		while(game.number("pauseMenuIndex") != item)
		{
			game.press(Game.EIGHT);
		}
		game.press(Game.FIVE);
	}

	@Test
	public void aContinueWithoutSaveLeavesMainMenu() throws Exception
	{
		game.mainMenu(2);
		Thread.sleep(1500);
		assertEquals(2, game.number("state"));
	}

	@Test
	public void bGameMenuSaveThenContinue() throws Exception
	{
		game.newGame();
		// Trains once, so the save holds profile 5,4,4,4, then level 1 and lives 2, as Continue
		// restores below.
		game.press(Game.FIVE);
		game.waitFor(10);
		game.press(Game.FIVE);
		game.waitFor(11);
		game.waitFor(3);
		pauseItem(2);
		assertTrue(game.number("saveMessageTimer") > 0);
		assertArrayEquals(new byte[] {5, 4, 4, 4, 1, 2}, record());
		pauseItem(4);
		game.waitFor(2);
		// Quitting resets the profile, so the values after Continue come from the record.
		assertEquals(4, game.profile()[0]);
		game.mainMenu(2);
		game.waitFor(3);
		assertEquals(1, game.number("level"));
		assertEquals(2, game.number("lives"));
		byte[] profile = game.profile();
		assertArrayEquals(new byte[] {5, 4, 4, 4}, new byte[] {profile[0], profile[1], profile[2], profile[3]});
	}

	@Test
	public void cRacePauseResumesSavesTogglesMusicAndQuits() throws Exception
	{
		game.match();
		assertEquals(2, game.number("level"));
		game.press(Game.LEFT_SOFT);
		// Left soft pauses the race on state 114, and 5 resumes it.
		assertEquals(114, game.number("state"));
		game.press(Game.FIVE);
		assertEquals(14, game.number("state"));

		pauseItem(2);
		assertTrue(game.number("saveMessageTimer") > 0);
		assertEquals(114, game.number("state"));
		assertEquals(1, record()[4]);
		// The save message ends within 1.5 seconds, and the race then resumes on its own.
		Thread.sleep(1500);
		assertEquals(14, game.number("state"));

		pauseItem(3);
		// Item 3 turns the music off, a second press of 5 turns it on again, and 8 then 5 quit to
		// the main menu.
		assertNull(game.get("musicPlayer"));
		game.press(Game.FIVE);
		assertNotNull(game.get("musicPlayer"));
		game.press(Game.EIGHT);
		game.press(Game.FIVE);
		game.waitFor(2);
	}

	@Test
	public void dFullStorageShowsNoSaveOk() throws Exception
	{
		game.mainMenu(2);
		game.waitFor(3);
		Common host = (Common)MIDletBridge.getMicroEmulator();
		RecordStoreManager storage = host.getRecordStoreManager();
		// a phone whose storage is full: the save fails, and the game does not say SaveOk
		host.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store)
			{
				return 0;
			}
		});
		try
		{
			pauseItem(2);
			// Zero means no save message was shown.
			assertEquals(0, game.number("saveMessageTimer"));
		}
		finally
		{
			// Restored in finally, so a failed assert still leaves the host's storage as it was.
			host.setRecordStoreManager(storage);
		}
	}
}
