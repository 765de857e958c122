import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Rush as MicroEmulator's headless host does and reaches its canvas by reflection:
 * the host loads the MIDlet through its own class loader, so the game's classes are not the test's.
 */
final class Game
{
	/**
	 * Digit keys use their character codes, as MIDP's KEY_NUM constants do ('5' is 53); the soft
	 * keys have negative codes.
	 */
	static final int FIVE = 53, TWO = 50, THREE = 51, FOUR = 52, SIX = 54, EIGHT = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final Object midlet;
	final Object canvas;

	private Game(Object midlet)
	{
		this.midlet = midlet;
		this.canvas = read(midlet, "canvas");
	}

	/** Starts the MIDlet and waits until its canvas exists (the splash comes first, then the main menu). */
	static Game start() throws Exception
	{
		Headless.main(new String[] {"ExampleMIDlet"});
		long end = System.currentTimeMillis() + 10000;
		// The host may not have made the MIDlet current yet, so both nulls are polled every 50 ms
		// for up to 10 s.
		while(MIDletBridge.getCurrentMIDlet() == null || read(MIDletBridge.getCurrentMIDlet(), "canvas") == null)
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	static Object read(Object target, String name)
	{
		try
		{
			return field(target, name).get(target);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException
	{
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field field = target.getClass().getDeclaredField(name);
		// Needed so the game's fields can be read whatever their access.
		field.setAccessible(true);
		return field;
	}

	Object get(String name)
	{
		return read(canvas, name);
	}

	int number(String name)
	{
		// Any numeric field type works, from byte to long; a null field throws
		// NullPointerException.
		return ((Number)get(name)).intValue();
	}

	int number(Object target, String name)
	{
		return ((Number)read(target, name)).intValue();
	}

	/** The player's stats: 0 and 1 raised by training, 2 and 3 by a won challenge. */
	byte[] profile()
	{
		return (byte[])read(get("player"), "profile");
	}

	/** Sets an int field of the canvas, as a saved game sets the level. */
	void set(String name, int value) throws Exception
	{
		field(canvas, name).setInt(canvas, value);
	}

	Object call(Object target, String name)
	{
		try
		{
			Method method = target.getClass().getDeclaredMethod(name, new Class[0]);
			method.setAccessible(true);
			return method.invoke(target, new Object[0]);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private void key(String name, int code)
	{
		try
		{
			// getMethod, unlike getDeclaredMethod, finds the public keyPressed and keyReleased
			// inherited from Canvas.
			canvas.getClass().getMethod(name, new Class[] {int.class}).invoke(canvas, new Object[] {new Integer(code)});
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	void hold(int code)
	{
		key("keyPressed", code);
	}

	void release(int code)
	{
		key("keyReleased", code);
	}

	/** One press and release, read by the next frame. */
	void press(int code) throws InterruptedException
	{
		hold(code);
		// The gaps let the game loop see the key down and then up, rather than both at once.
		Thread.sleep(150);
		release(code);
		Thread.sleep(150);
	}

	/** Waits until the canvas reaches the screen state, then until that screen takes keys. */
	void waitFor(int screen) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while(number("state") != screen)
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("screen " + screen + " not reached; state is " + number("state"));
			}
			Thread.sleep(20);
		}
		// The extra second covers the time a new screen ignores keys after it appears.
		Thread.sleep(1000);
	}

	/** Goes from the main menu to the item (1 to 5) and selects it. */
	void mainMenu(int item) throws InterruptedException
	{
		// The item must exist and each 8 must move the index, or this loop never ends.
		while(number("mainMenuIndex") != item)
		{
			press(EIGHT);
		}
		press(FIVE);
	}

	/** Presses 5 until the paged screen state gives way. */
	void pages(int state) throws InterruptedException
	{
		while(number("state") == state)
		{
			press(FIVE);
		}
	}

	/** New Game from the main menu: the level-1 story, then the game menu. */
	void newGame() throws InterruptedException
	{
		mainMenu(1);
		waitFor(20);
		pages(20);
		waitFor(3);
	}

	/** Match from the game menu: the level's story, then the race. */
	void match() throws InterruptedException
	{
		while(number("gameMenuIndex") != 3)
		{
			press(EIGHT);
		}
		press(FIVE);
		waitFor(21);
		pages(21);
		waitFor(14);
	}

	/** Waits for the start countdown to reach the value. */
	void countdown(int value) throws InterruptedException
	{
		while(number("startCounter") < value)
		{
			Thread.sleep(5);
		}
	}

	/**
	 * Runs the race on screen state by keys until it ends: starts on the signal, holds 5 while the speed
	 * is under 15 and energy lasts, and presses 3 when the next hurdle is two to three steps away,
	 * so that it is crossed in the air.
	 */
	void race(int state) throws InterruptedException
	{
		Object player = get("player");
		long frame = 0;
		boolean jumping = false;
		while(number("state") == state)
		{
			// frameStart changes once per frame, so each decision below is made once per frame.
			long now = ((Long)get("frameStart")).longValue();
			if(now == frame)
			{
				Thread.sleep(5);
				continue;
			}
			frame = now;
			Thread.sleep(40);
			int distance = number(player, "distance");
			int speed = number(player, "speed");
			// Hurdles stand every 300 units: at distance 450 the next is 600, and at exactly 600
			// it is 900.
			int hurdle = (distance / 300 + 1) * 300;
			if(distance == 0)
			{
				// 5 goes down while the counter reads -1 and up once it moves on; MatchTest's
				// hurdle test starts this way and gets speed 19.
				if(number("startCounter") == -1)
				{
					hold(FIVE);
				} else
				{
					release(FIVE);
				}
			} else
			if(number(player, "state") == 3 && speed > 0 && hurdle <= 3000 && hurdle - distance <= 3 * speed && 2 * (hurdle - distance) > 3 * speed)
			{
				hold(THREE);
				jumping = true;
			} else
			{
				if(jumping)
				{
					release(THREE);
					jumping = false;
				}
				// Sprints only under speed 15 with at least 5 energy, otherwise lets go so energy
				// returns.
				if(speed < 15 && number(player, "energy") >= 5)
				{
					hold(FIVE);
				} else
				{
					release(FIVE);
				}
			}
		}
		// Lets go of 5 so no key stays held into the next screen.
		release(FIVE);
	}
}
