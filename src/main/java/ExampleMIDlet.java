/*
 * Builds the canvas, shows it and runs it on a thread of its own, then passes each lifecycle
 * callback on to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ExampleMIDlet extends MIDlet
{
	public static ExampleMIDlet instance;
	public RushCanvas canvas;
	public Thread gameThread;
	public Display display;

	public ExampleMIDlet()
	{
		instance = this;
		display = Display.getDisplay(this);
		canvas = new RushCanvas();
		display.setCurrent(canvas);
		// The canvas is the thread's Runnable; the thread starts once here, not in startApp.
		gameThread = new Thread(canvas);
		gameThread.start();
	}

	public final void startApp()
	{
		canvas.resumeDisplay();
	}

	public final void pauseApp()
	{
		canvas.requestDisplay();
	}

	public final void destroyApp(boolean unconditional)
	{
		RushCanvas.clearDisplay();
		notifyDestroyed();
	}
}
