import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Leud extends MIDlet
{
	public static Display display;
	private static GameCanvas canvas;
	public static boolean threadStopped;
	public static boolean exitRequested;

	static 
	{
		System.gc();
	}

	public Leud()
	{
		threadStopped = true;
		exitRequested = false;
	}

	protected void pauseApp()
	{
	}

	protected void startApp()
	{
		// A resume after pauseApp keeps the running game.
		if (canvas != null)
			return;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		
		// Waits in its own thread until an exit is requested and the game thread has stopped, so
		// that startApp returns
		new Thread()
		{
			public void run()
			{
				while(exitRequested == false || threadStopped == false)
				{
					try
					{
						Thread.sleep(200);
					}
					catch (Exception ex)
					{
					}
				}
				destroyApp(true);
			}
		}.start();
	}

	protected void destroyApp(
	boolean unconditional)
	{
		display.setCurrent(null);
		canvas = null;
		notifyDestroyed();
	}

	public static void showScreen(
	int screenType)
	{
		switch (screenType)
		{
			case 1:
			GameCanvas.screenState = 60;
			break;
			
			case 2:
			GameCanvas.startDelay = 1000L;
			GameCanvas.screenState = 61;
			break;
			
			case 3:
			GameCanvas.startDelay = 1000L;
			GameCanvas.screenState = 62;
			break;
			
			case 4:
			GameCanvas.startDelay = 1000L;
			GameCanvas.screenState = 64;
			break;
			
			default:
			if(GameCanvas.background == null)
				GameCanvas.background = GameCanvas.loadImage("/title.png");
			GameCanvas.screenState = 2;
			break;
		}
		// MicroEmulator hides a displayable that is set current again, which would pause the game.
		if (display.getCurrent() != canvas)
			display.setCurrent(canvas);
	}

	public static void wrapText(
	String originalText)
	{
		wrapTextToWidth(originalText, 161);
	}

	// Splits the text into lines no wider than maxWidth, storing them in GameCanvas.textLines
	public static void wrapTextToWidth(
	String originalText, 
	int maxWidth)
	{
		GameCanvas.textLines = null;
		GameCanvas.textLines = new Vector<>();
		int lastIndex;
		while (true)
		{
			int length = measureLineBreak(originalText, GameCanvas.currentFont, maxWidth, false);
			// Zero means the rest fits and becomes the last line; empty text yields one empty
			// line.
			if (length == 0)
			{
				GameCanvas.textLines.addElement(originalText);
				return;
			}
			// The newline is left out of the stored line, but the substring below still skips past
			// it.
			if (originalText.charAt(length - 1) == '\n')
			{
				lastIndex = length - 1;
			}
			else
			{
				lastIndex = length;
			}
			String line = originalText.substring(0, lastIndex);
			GameCanvas.textLines.addElement(line);
			originalText = originalText.substring(length, originalText.length());
		}
	}

	// Returns the index at which the text must be broken, or 0 if it fits entirely
	public static int measureLineBreak(
	String text, 
	Font font, 
	int maxWidth, 
	boolean wordWrap)
	{
		int lastIndex = 0;
		int currentWidth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch == '\n')
			{
				// A newline at index i returns i + 1, the length through the newline; at index 0
				// lastIndex is still 0, so 1 is returned.
				if (i == 0)
				{
					return lastIndex + 1;
				}
				else
				{
					return lastIndex + 2;
				}
			}
			currentWidth += font.charWidth(ch);
			if (currentWidth > maxWidth)
			{
				// Moves the break back to the last character below '0' or at or above '\200'; if
				// none is found, the break stays.
				if (wordWrap)
				{
					for (int j = lastIndex; j >= 0; j--) 
					{
						char c = text.charAt(j);
						if (c < '0' || c >= '\200')
						{
							lastIndex = j;
							break;
						}
					}
				}
				// lastIndex is i - 1 here, so the break falls before the overflowing character; if
				// the first character alone overflows, 1 is returned, so every line takes at least
				// one character.
				return lastIndex + 1;
			}
			lastIndex = i;
		}
		return 0;
	}

	// Decodes little-endian UTF-16 characters until a 0x0000 terminator or the end index
	public static String bytesToString(
	byte data[],
	int start,
	int end)
	{
		StringBuffer sb = new StringBuffer();

		// end is inclusive and data[i + 1] is also read.
		for (int i = start; i<= end; i += 2)
		{
			if (data[i] == 0 && data[i+1] == 0)
			{
				break;	
			}
			// The char cast drops the sign bits of the shifted high byte; bytes 0x41, 0x00 give
			// 'A'.
			sb.append((char)((data[i] & 0xFF)| (data[i + 1] << 8)));
		}

		return new String(sb);
	}

	// Encodes the string as little-endian UTF-16
	public static byte[] stringToBytes(
	String str)
	{
		int len = str.length();
		// No 0x0000 terminator is written.
		byte buffer[] = new byte[len << 1];
		int count = 0;
		
		for (int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			buffer[count++] = (byte) (c & 0xFF);
			buffer[count++] = (byte) (c >> 8);
		}
		return buffer;
	}

	// Writes a little-endian 32-bit integer
	public static void writeInt(
	byte data[],
	int offset, int value)
	{
		data[offset] = ( byte)( value & 0xff);
		data[offset + 1] = ( byte)(( value >> 8) & 0xff);
		data[offset + 2] = (byte)(( value >> 0x10) & 0xff);
		data[offset + 3] = (byte)( value >> 0x18);
	}

	// Reads a little-endian 32-bit integer
	public static int readInt(
	byte data[], 
	int offset)
	{
		int b0 = data[offset];
		if (b0 < 0)
		{
			b0 += 256;
		}
		int b1 = data[offset + 1];
        if (b1 < 0) 
        { 
        	b1 += 256; 
        }
        int b2 = data[offset + 2];
        if (b2 < 0) 
        { 
        	b2 += 256; 
        }
        int b3 = data[offset + 3];
        if(b3 < 0) 
        { 
        	b3 += 256; 
        }

        // b3 << 24 reaches the sign bit when b3 >= 128, so negative values round-trip with
        // writeInt; bytes 01 02 00 00 give 513.
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}
}
