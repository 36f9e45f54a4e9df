import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game loop on its own thread, keeps a stack of scenes and a queue of key events, and
 * shows modal text boxes for input.
 */
public class CLMIDlet
    extends MIDlet
    implements Runnable, CommandListener 
{
	public GameScreen canvas;

	Scene[] stateStack = new Scene[8]; // stack of game states, the top one is at stateCount - 1
	int stateCount;
	Thread thread = new Thread(this);
	/**
	 * 63 slots so that each queued event has its own bit in the 64-bit queueFlags.
	 */
	int eventQueue[] = new int[63];
	long queueFlags; // one bit per queued event, set for events added with enqueueTimed
	int queueSize;
	boolean transitionPending;
	long transitionStart;
	/**
	 * -2 before any key is handled, -1 after a key with no matching pair, otherwise the command
	 * byte from dataBlock.
	 */
	int pendingCommand = -2;
	
	public CLMIDlet() {
		ResourceLoader.initIndex();
		paused = true;
		// Resource 1 supplies the screen size (bytes 0 and 1), the extra text lines (byte 2) and
		// the text header length in 256-byte units (byte 3).
		gameData = ResourceLoader.readResource (1, null, 0);
		ResourceLoader.extraLines = gameData[2];
		// For example, a byte 3 of 2 reserves 512 bytes after the loaded text.
		ResourceLoader.headerLength = gameData[3] << 8;
		canvas = new GameScreen(this, gameData[0], gameData[1]);
	}

	boolean paused;
	long lastTime, lastLightTime;
	/**
	 * OK commands are created with priority 1 and BACK commands with priority 2, so 1 means the
	 * user confirmed.
	 */
	int confirmAnswer; // priority of the command chosen on a text box, 0 while waiting
	boolean repaintRequested;

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == null)
			return;

		confirmAnswer = command.getPriority();
	}

	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
	}

	public final void pauseApp()
	{
		paused = true;
	}

	public final void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);

		lastTime = System.currentTimeMillis();

		if (!thread.isAlive())
			thread.start();

		// On resume, a transition still pending is completed at once rather than left waiting for
		// its key or its timeout.
		if (transitionPending)
		{
			transitionPending = false;
			Scene state = currentState();
			if (state != null)
				state.onKeyReleased(pendingCommand);

			transitionStart = lastTime;
		}

		paused = false;
		canvas.showNotify();
	}

	public long frameDelay; // target time between updates, in milliseconds
	public byte[] gameData;
	public byte[] dataBlock;
	public int packedRange; // high 16 bits: first (key, command) pair in dataBlock, low 16 bits: number of pairs

	public final void run()
	{
		Scene state;
		int cmd, dataIndex, pairsLeft, delay, pendingKey;
		long idleTime;
		boolean plainEvent;

		dataBlock = ResourceLoader.readResource (0, null, 0);
		lastLightTime = System.currentTimeMillis();

		// The backlight is switched on here and switched on again every 2 seconds in the loop.
		DeviceControl.setLights(0, 100);
		
		pendingKey = 0;

		Sfx.init();
		
		pushState (new ScriptedScene()); // loading screen
		state = currentState();
		System.gc();
		
		delay = 0;
		while (state != null)
		{
			idleTime = 0L;
			// Forces a garbage collection every 8th pass.
			if ((++delay & 7) == 0)
				System.gc();

			try
			{
				if (paused)
				{
					Thread.sleep(100L);
					continue;
				}

				Thread.sleep(1L);
				// Sleeps until the frame is within 20 ms of frameDelay. With frameDelay 100 and 30
				// ms elapsed it sleeps 60 ms, leaving 10 ms of slack.
				for (idleTime = System.currentTimeMillis() - lastTime; idleTime + 20L < frameDelay; idleTime = System.currentTimeMillis() - lastTime)
					Thread.sleep(frameDelay - idleTime - 10L);
			}
			catch (Exception exception) { }

			if (paused)
				continue;

			// Advancing by the measured time rather than resetting to now keeps the frame timing
			// from drifting.
			lastTime += idleTime;

			if (lastTime - lastLightTime > 2000L) // light it up again
			{
				lastLightTime = lastTime;
				DeviceControl.setLights(0, 100);
			}
			
			// Every update is passed the elapsed milliseconds, and the scene may replace itself,
			// so the top scene is fetched again afterwards.
			state.update((int)idleTime);
			state = currentState();

			// a pending transition completes by itself after 5 seconds
			if (transitionPending && System.currentTimeMillis() - transitionStart > 5000L)
			{
				if (state != null)
					state.onKeyReleased(pendingCommand);
				transitionPending = false;
				state = currentState();
			}

			// dequeue events, matching the pending transition if any
			while (queueSize > 0)
			{
				plainEvent = peekFlag();
				cmd = dequeue();

				// While a transition is pending only timed events count; otherwise only plain
				// events do. The other kind is discarded.
				if (transitionPending == plainEvent)
					continue;

				if (transitionPending)
				{
					// only the key that started the transition completes it
					if (cmd != pendingKey)
						continue;

					if (state != null)
						state.onKeyReleased(pendingCommand);
					transitionPending = false;
					state = currentState();
					continue;
				}

				if (state == null)
					continue;

				// look the key up in the (key, command) pairs
				dataIndex = packedRange >> 16;
				pairsLeft = packedRange & 0xffff;
				while (pairsLeft > 0 && dataBlock[dataIndex] != (byte)cmd)
				{
					dataIndex += 2;
					pairsLeft--;
				}

				// A key with no pair is still passed to the scene, with command -1 and no
				// transition started.
				pendingCommand = -1;
				transitionStart = System.currentTimeMillis();

				if (pairsLeft > 0)
				{
					transitionPending = true;
					pendingKey = cmd;
					pendingCommand = dataBlock[dataIndex + 1];
				}
				
				state.onKeyPressed(pendingCommand);
				state = currentState();
				// At most one key press is handled per frame; the rest stay queued.
				break;
			}

			if (canvas.isShown())
			{
				repaintRequested = true;
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}

		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}


	// ---------------------------------------------------------------------
	// | State stack and event queue							|
	// ---------------------------------------------------------------------

	public final synchronized void enqueue (int command)
	{
		if (queueSize >= eventQueue.length)
			return;

		eventQueue[queueSize] = command;
		queueSize++;
	}

	public final synchronized void enqueueTimed (int command)
	{
		if (queueSize >= eventQueue.length)
			return;

		eventQueue[queueSize] = command;
		// The bit index equals the slot index, and dequeue shifts both the array and the flags
		// together.
		queueFlags |= 1L << queueSize;
		queueSize++;
	}

	// true if the next event was added with enqueue
	final synchronized boolean peekFlag()
	{
		return (queueFlags & 1L) == 0L;
	}

	final synchronized int dequeue()
	{
		int i;

		if (queueSize <= 0)
			return 0;

		i = eventQueue[0];
		// Keeps bit 0 matched to the new head of the queue.
		queueFlags >>= 1;
		queueSize--;
		for (int index = 0; index < queueSize; index++)
			eventQueue[index] = eventQueue [index + 1];

		return i;
	}


	// -- game states ----------------------------------------------------
	//
	public final synchronized Scene currentState()
	{
		return (stateCount > 0) ? stateStack[stateCount - 1] : null;
	}

	/**
	 * Returns the scene below top, or null when top is the bottom scene or is not on the stack.
	 */
	public final synchronized Scene previousState(Scene top)
	{
		for (int i = 1; i < stateCount; i++)
			if (top == stateStack[i])
				return stateStack[i-1];
		return null;
	}

	public final synchronized void popState()
	{
		stateCount--;
		stateStack[stateCount] = null;
		transitionPending = false;
		if (stateCount > 0)
		{
			// The revealed scene gets onEnter again, so scenes must handle being entered more than
			// once.
			stateStack[stateCount - 1].onEnter(this);
			canvas.borderDirty = true;
		}
	}
	
	public final synchronized void clearStates()
	{
		for (int i = 0; i < stateCount; i++)
			stateStack[i] = null;
		stateCount = 0;
		transitionPending = false;
	}

	public final synchronized void pushState (Scene state)
	{
		stateStack[stateCount] = state;
		stateCount++;
		transitionPending = false;
		state.onEnter(this);
		canvas.borderDirty = true;
	}
	

	// ---------------------------------------------------------------------
	// | Text input									|
	// ---------------------------------------------------------------------

	public String promptText (int title, int ok, int cancel, String initial, int maxSize, boolean sensitive)
	{
		TextBox box;
		Display display;

		// cover the game with an empty scene while the text box is shown
		pushState (new Scene());
		canvas.showNotify();
		canvas.repaint();
		canvas.serviceRepaints();
		canvas.repaint();
		canvas.serviceRepaints();

		// show the form
		box = new TextBox(ResourceLoader.getString(title), initial, maxSize, sensitive ? TextField.SENSITIVE : TextField.ANY);
		confirmAnswer = 0;
		box.addCommand(new Command(ResourceLoader.getString(ok), Command.OK, 1));
		box.addCommand(new Command(ResourceLoader.getString(cancel), Command.BACK, 2));
		box.setCommandListener(this);

		display = Display.getDisplay(this);
		display.setCurrent(box);

		// wait for the user to fill out and dismiss the form
		while (confirmAnswer == 0)
		{
			try
			{
				Thread.sleep(400L);
			}
			catch (InterruptedException exception) { }
		}

		// switch back to the canvas
		display.setCurrent(canvas);

		// bring back the original game screen
		popState();
		canvas.showNotify();

		transitionPending = false;
		// Keys pressed while the box was shown are dropped so they do not reach the game.
		queueFlags = 0L;
		queueSize = 0;
		
		return (confirmAnswer == 1) ? box.getString() : null;
	}

	public Integer promptNumber (int title, int ok, int cancel, int value, boolean sensitive)
	{
		TextBox box;
		Display display;
		Integer answer;

		// cover the game with an empty scene while the text box is shown
		pushState (new Scene());
		canvas.showNotify();
		canvas.repaint();
		canvas.serviceRepaints();
		canvas.repaint();
		canvas.serviceRepaints();
		
		// show the form
		box = new TextBox(ResourceLoader.getString(title), (value < 0) ? "" : String.valueOf(value), 10,
			sensitive ? TextField.SENSITIVE | TextField.NUMERIC : TextField.NUMERIC);
		confirmAnswer = 0;
		box.addCommand(new Command(ResourceLoader.getString(ok), Command.OK, 1));
		box.addCommand(new Command(ResourceLoader.getString(cancel), Command.BACK, 2));
		box.setCommandListener(this);
		
		display = Display.getDisplay(this);
		display.setCurrent(box);
		
		// wait for the user to fill out and dismiss the form
		while (confirmAnswer == 0)
		{
			try
			{
				Thread.sleep(400L);
			}
			catch (InterruptedException exception) { }
		}
		
		// switch back to the canvas
		display.setCurrent(canvas);
		
		// bring back the original game screen
		popState();
		canvas.showNotify();
		
		transitionPending = false;
		answer = null; 
		queueFlags = 0L;
		queueSize = 0;
		
		// Returns null on BACK or when the text is not a valid int.
		if (confirmAnswer == 1)
		{
			try
			{
				answer = Integer.valueOf(box.getString());
			}
			catch (Exception exception) { }
		}

		return answer;
	}
}
