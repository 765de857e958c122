/*
 * Keeps a registry of image paths keyed by a hash of each file's base name, reads binary animation
 * files whose entries name images by that hash, and loads only the images some animation uses.
 * Every register must come before any loadAnimation, because each register replaces loaded with a
 * fresh array and drops earlier marks; loadImages then creates the marked images, and unloadImages
 * clears them along with the animations kept for advanceSheets.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteCache
{
	private static Vector names = new Vector();
	private static Vector hashes = new Vector();
	public static Vector images = new Vector();
	private static boolean loaded[];
	private static int count = 0;
	private static SpriteCache instance = new SpriteCache();
	private static Vector sheets = new Vector();
	private SpriteCache()
	{
		
	}

	public static void register(String s)
	{
		names.addElement(s);
		// Keeps the part between the last '/' and the last '.', so "/img/run.png" is stored under
		// the hash of "run".
		s = s.substring(s.lastIndexOf('/') + 1, s.lastIndexOf('.'));
		Integer integer = new Integer(hashName(s));
		hashes.addElement(integer);
		images.addElement(null);
		count++;
		loaded = new boolean[count];
	}

	public static SpriteAnimator loadAnimation(String s)
	{
		try
		{
			InputStream inputstream = instance.getClass().getResourceAsStream(s);
			// Skips 9 header bytes, then reads little-endian shorts; an entry whose hash was never
			// registered gives index -1, whose array access throws, and like any exception here
			// makes the method return null.
			inputstream.read(new byte[512], 0, 9);
			short xCorrection = readShort(inputstream);
			short yCorrection = readShort(inputstream);
			short width = readShort(inputstream);
			short height = readShort(inputstream);
			short entryCount;
			byte entries[][] = new byte[entryCount = readShort(inputstream)][];
			for(int i = 0; i < entryCount; i++)
			{
				entries[i] = new byte[2];
				inputstream.read(entries[i], 0, 1);
				// each entry refers to a registered image by the hash of its name
				Integer integer = new Integer(readInt(inputstream));
				int index = hashes.indexOf(integer);
				loaded[index] = true;
				entries[i][1] = (byte)index;
			}

			SpriteAnimator animator = new SpriteAnimator(entries, inputstream, xCorrection, yCorrection, width, height);
			inputstream.close();
			sheets.addElement(animator);
			return animator;
		}
		catch(Exception exception)
		{
			System.out.println("555555555~~~~bad");
			System.out.println(exception);
		}
		return null;
	}

	public static void loadImages()
	{
		for(int i = 0; i < count; i++)
		{
			if(!loaded[i])
			{
				continue;
			}
			try
			{
				images.setElementAt(Image.createImage((String)names.elementAt(i)), i);
			}
			catch(Exception ex)
			{
				System.out.println("mei tu pian a !!!" + names.elementAt(i));
			}
		}

	}

	public static void advanceSheets()
	{
		for(int i = 0; i < sheets.size(); i++)
		{
			((SpriteAnimator)sheets.elementAt(i)).advance();
		}

	}

	public static void unloadImages()
	{
		for(int i = 0; i < count; i++)
		{
			images.setElementAt(null, i);
			loaded[i] = false;
		}

		sheets.removeAllElements();
	}

	private static int hashName(String s)
	{
		int hash = 0;
		for(int i = 0; i < s.length(); i++)
		{
			// hash * 33 + character: "ab" gives 97 * 33 + 98 = 3299.
			hash = (hash << 5) + hash + (s.charAt(i) & 0xffff);
		}

		return hash;
	}

	public static short readShort(InputStream inputstream)
	{
		byte bytes[] = new byte[2];
		try
		{
			inputstream.read(bytes, 0, 2);
		}
		catch(Exception ex) { }
		// Little-endian: bytes 0x34 then 0x12 give 0x1234; a failed read leaves zeros.
		return (short)((bytes[1] << 8 & 0xff00) + (bytes[0] & 0xff));
	}

	private static int readInt(InputStream inputstream)
	{
		byte bytes[] = new byte[4];
		try
		{
			inputstream.read(bytes, 0, 4);
		}
		catch(Exception ex) { }
		return (bytes[3] << 24 & 0xff000000) + (bytes[2] << 16 & 0xff0000) + (bytes[1] << 8 & 0xff00) + (bytes[0] & 0xff);
	}
}
