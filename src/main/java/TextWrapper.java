/*
 * Reads one tagged block of 16-bit little-endian text from a resource, splits it into lines and
 * pages that fit a font and box, and paints a page left-aligned, centred, or as upward scrolling
 * text. load fills text, layout must follow before any paint to build the line and page tables,
 * and reset empties them. A page break in the text also records that page as a section start for
 * startsNewSection. Line and page numbers in these tables count from 1.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper
{
	public static final char tagChars[][] = {
		{
			'H'
		}, {
			'A'
		}, {
			'S'
		}, {
			'P'
		}, {
			'E'
		}, {
			'D'
		}, {
			'I'
		}, {
			'G'
		}, {
			'C'
		}
	};
	public static final char escapeChars[] = {
		'n', 'p'
	};
	private char text[];
	private int textLength;
	public int pageCount;
	private int totalLines;
	private int contentHeight;
	private int width;
	private int height;
	private int lineStart[];
	private int lineEnd[];
	private int pageFirstLine[];
	private int sectionPages[];
	private int lineSpacing;
	private int align;
	private int scrollOffset;
	private int lastSection;
	private int mode;

	public TextWrapper(int fontHeight, int mode)
	{
		lineSpacing = fontHeight + 3;
		this.mode = mode;
	}

	public final void reset()
	{
		textLength = 0;
		text = null;
		lineStart = null;
		pageFirstLine = null;
		// -1 makes the next scrolling paint restart the offset at lineSpacing.
		scrollOffset = -1;
		lastSection = 0;
	}

	public final void resetScroll()
	{
		// At this value the next scrolling paint still adds 2, and the one after finds it beyond
		// contentHeight + height and restarts it at lineSpacing.
		scrollOffset = contentHeight + height;
	}

	public final boolean startsNewSection(int page)
	{
		int index;
		// Returns true only for a recorded section page other than 1 that differs from the last
		// one reported, so calling this on every paint reports each section start once.
		for(index = sectionPages.length; index-- != 0;)
		{
			if(page == sectionPages[index])
			{
				if((page == lastSection) || (page == 1))
				{
					break;
				} else
				{
					lastSection = page;
					return true;
				}
			}
		}

		return false;
	}

	public final boolean isLastPage(int page)
	{
		return page >= pageCount;
	}

	public final void paintAligned(Graphics g, int page, int x, int y, int newAlign)
	{
		align = newAlign;
		paintLines(g, page, x, y);
	}

	public final void paintLines(Graphics g, int page, int x, int y)
	{
		int left = x;
		int lineY = y;
		char chars[] = text;
		int line = pageFirstLine[page - 1];
		// The page runs to the line before the next page's first line, or to totalLines on the
		// last page; the do-while draws at least one line, and anchor 20 is TOP | LEFT.
		int lastLine = page >= pageCount ? totalLines : pageFirstLine[page] - 1;
		Font font = g.getFont();
		switch(align)
		{
		default:
			do
			{
				int start = lineStart[line - 1];
				int count;
				if((count = lineEnd[line - 1] - start) != 0)
				{
					g.drawChars(chars, start, count, left, lineY, 20);
				}
				lineY += lineSpacing;
			} while(line++ < lastLine);
			break;

		case 4:
			// all lines scroll upward through the clip area
			int scrollLine;
			scrollLine = pageFirstLine[0];
			int total = totalLines;
			int bottom = y + height;
			// The offset grows 2 pixels per paint and restarts at lineSpacing once it leaves 0 to
			// contentHeight + height, so the text first appears one line above the bottom and
			// climbs until all of it has left the top; the clip set next is not restored.
			scrollOffset = (scrollOffset >= 0) && (scrollOffset <= contentHeight + height) ? scrollOffset + 2 : lineSpacing;
			int scrollY = bottom - scrollOffset;
			g.setClip(x, y, width, height);
			do
			{
				int start = lineStart[scrollLine - 1];
				int count;
				if((count = lineEnd[scrollLine - 1] - start) != 0 && (scrollY > (y - lineSpacing)) && (scrollY < bottom))
				{
					g.drawChars(chars, start, count, x + (width - font.charsWidth(chars, start, count)) / 2, scrollY, 20);
				}
				scrollY += lineSpacing;
			} while(scrollLine++ < total);
			break;

		case 3:
			do
			{
				int start = lineStart[line - 1];
				int count;
				if((count = lineEnd[line - 1] - start) != 0)
				{
					g.drawChars(chars, start, count, x + (width - font.charsWidth(chars, start, count)) / 2, lineY, 20);
				}
				lineY += lineSpacing;
			} while(line++ < lastLine);
			break;
		}
	}

	public final void layout(Font font, int newAlign, int maxWidth, int maxHeight)
	{
		if(text == null)
		{
			throw new NullPointerException();
		}
		width = maxWidth;
		height = maxHeight;
		char chars[] = text;
		align = newAlign;
		// Fixed limits: 100 lines, 30 pages and 100 section starts; a layout needing more throws
		// ArrayIndexOutOfBoundsException.
		int starts[] = new int[100];
		int ends[] = new int[100];
		int pageStarts[] = new int[30];
		int breaks[] = new int[100];
		int lines = 0;
		int pages = 0;
		int pos = 0;
		int breakCount = 0;
		int lineWidth = 0;
		// Starting at maxHeight makes the first line open page 1; each new page resets lineY to
		// the font height, lineSpacing - 3, and a line that pushes it to maxHeight opens the next
		// page.
		int lineY = maxHeight;
		boolean escaped = false;
		int length = textLength;
		boolean newSection = true;
		if(mode == 0)
		{
			do
			{
				if(pos >= length)
				{
					break;
				}
				starts[lines++] = pos;
				if(lineY >= maxHeight)
				{
					pageStarts[pages++] = lines;
					lineY = lineSpacing - 3;
					if(newSection)
					{
						breaks[breakCount++] = pages;
						newSection = false;
					}
				}
				// Characters are taken until their summed width reaches maxWidth, so a line may
				// break inside a word.
				for(lineWidth = font.charWidth(chars[pos]); lineWidth < maxWidth; lineWidth += font.charWidth(pos < length ? chars[pos] : chars[length - 1]))
				{
					char c;
					if(pos >= length)
					{
						break;
					}
					if((c = chars[pos++]) != '\\')
					{
						continue;
					}
					// "\n" ends the line, "\p" also ends the page
					if((c = chars[pos]) == escapeChars[0])
					{
						pos++;
						escaped = true;
						break;
					}
					if(c == escapeChars[1])
					{
						pos++;
						escaped = true;
						lineY = maxHeight;
						newSection = true;
						break;
					}
				}

				// After an escape its two characters are cut from the line: for a, b, backslash,
				// n, c, pos is 4 after the escape and the line ends at 2, holding "ab".
				ends[lines - 1] = escaped ? pos - 2 : pos;
				escaped = false;
				lineY += lineSpacing;
			} while(true);
		} else
		{
			// wraps at word boundaries
			int start = 0;
			int end = 0;
			int wordWidth = 0;
			do
			{
				if(pos >= length)
				{
					break;
				}
				starts[lines++] = start;
				if(lineY >= maxHeight)
				{
					pageStarts[pages++] = lines;
					lineY = lineSpacing - 3;
					if(newSection)
					{
						breaks[breakCount++] = pages;
						newSection = false;
					}
				}
				do
				{
					if(pos >= length)
					{
						break;
					}
					char c;
					if((c = chars[pos++]) == '\\')
					{
						if((c = chars[pos]) == escapeChars[0])
						{
							pos++;
							escaped = true;
							start = pos;
							end = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
						if(c == escapeChars[1])
						{
							pos++;
							lineY = maxHeight;
							escaped = true;
							newSection = true;
							start = pos;
							end = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
					} else
					if((c == ' ') || (pos >= length))
					{
						// A finished word that would overflow is carried over, its width starting
						// the next line's count and pos stepping back onto the separator;
						// otherwise it is committed and the break point moves past the space.
						if(lineWidth + wordWidth > maxWidth)
						{
							lineWidth = wordWidth;
							wordWidth = 0;
							pos--;
							break;
						}
						lineWidth += wordWidth;
						wordWidth = 0;
						start = pos;
						end = pos - 1;
					}
					wordWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
				} while(true);
				// At the end of the text without an escape the last line runs to the very end.
				if(pos >= length && !escaped)
				{
					end = length;
				}
				escaped = false;
				ends[lines - 1] = end;
				lineY += lineSpacing;
			} while(true);
		}
		lineStart = new int[lines];
		System.arraycopy(starts, 0, lineStart, 0, lines);
		lineEnd = new int[lines];
		System.arraycopy(ends, 0, lineEnd, 0, lines);
		pageFirstLine = new int[pages];
		System.arraycopy(pageStarts, 0, pageFirstLine, 0, pages);
		sectionPages = new int[breakCount];
		System.arraycopy(breaks, 0, sectionPages, 0, breakCount);
		totalLines = lines;
		pageCount = pages;
		contentHeight = lineSpacing * totalLines + 10;
	}

	public final void load(String path, int section, String suffix)
	{
		try
		{
			DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
			int tagLength = tagChars[section].length;
			char tag[];
			// Only section 5 gets suffix appended to its tag letter, so "D" with "3" becomes "D3".
			if(section == 5)
			{
				int baseLength;
				baseLength = tagLength;
				tag = new char[tagLength += suffix.length()];
				System.arraycopy(tagChars[section], 0, tag, 0, baseLength);
				char suffixChars[];
				System.arraycopy(suffixChars = suffix.toCharArray(), 0, tag, baseLength, suffixChars.length);
			} else
			{
				tag = new char[tagLength];
				System.arraycopy(tagChars[section], 0, tag, 0, tagLength);
			}
			char closing[] = new char[10];
			char buffer[] = new char[1024];
			int closingLength = 0;
			int count = 0;
			boolean started = false;
			boolean finished = false;
			boolean inContent = false;
			// the first character is skipped
			readChar(stream);
			try
			{
				char c;
				do
				{
					// CR and LF are dropped everywhere, so line breaks inside the block need the
					// escapes.
					if((c = readChar(stream)) == '\n' || c == '\r')
					{
						continue;
					}
					if(c == '<')
					{
						// The closing tag name is read up to '>' into a 10-character array and
						// must equal tag in both length and characters to count.
						if((c = readChar(stream)) == '/')
						{
							do
							{
								closing[closingLength++] = readChar(stream);
							} while(closing[closingLength - 1] != '>');
							// the first matching closing tag starts the text, the second ends it
							if (--closingLength == tagLength) {
								for (int index = 0; index < closingLength; index++) {
									if (closing[index] != tag[index]) {
										closingLength = 0;
										break;
									}
								}
								if (closingLength != 0) {
									if (started) {
										finished = true;
									} else {
										started = true;
									}
								}
							}
							closingLength = 0;
						}
					} else
					if(started)
					{
						inContent = true;
					}
					// Nothing is stored before the first match or from the second match on; buffer
					// holds at most 1024 characters.
					if(!started || !inContent)
					{
						continue;
					}
					if(finished)
					{
						break;
					}
					buffer[count++] = c;
				} while(true);
			}
			catch(EOFException eof) { }
			// Reaching end of stream also ends the loop and keeps what was collected, so a missing
			// second tag keeps the rest of the resource.
			stream.close();
			text = null;
			textLength = count;
			text = new char[textLength];
			System.arraycopy(buffer, 0, text, 0, textLength);
			System.gc();
		}
		catch(IOException ex)
		{
			throw new IllegalArgumentException();
		}
	}

	private static char readChar(DataInputStream stream)
		throws IOException
	{
		// Low byte then high byte: 0x41 then 0x00 give 'A', and -1 from either read means end of
		// stream.
		int low = stream.read();
		int high = stream.read();
		if((low | high) < 0)
		{
			throw new EOFException();
		} else
		{
			return (char)((high << 8) + low);
		}
	}
}
