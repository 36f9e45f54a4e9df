import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet's own loop, started as the phone starts it, with a scene on top that records what the
 * keys give it. Resuming sets the canvas current again, which hides it until the next paint, so
 * it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest
{
	static CLMIDlet midlet;

	static class Recorder extends Scene
	{
		StringBuffer log = new StringBuffer();

		public void onKeyPressed(int command) { log.append("press " + command + ", "); }
		public void onKeyReleased(int command) { log.append("release " + command + ", "); }
	}

	@BeforeClass
	public static void startTheGame() throws Exception
	{
		midlet = Phone.midlet();
		midlet.startApp();
		// Waits up to 100 tries of 100 ms, about 10 s, for the loop to reach the game scene; after
		// that the assert fails.
		for (int i = 0; i < 100 && !(midlet.currentState() instanceof Sfx); i++)
			Thread.sleep(100);
		assertTrue(midlet.currentState() instanceof Sfx);
	}

	@AfterClass
	public static void quit()
	{
		midlet.clearStates();
	}

	@Test
	public void keysGiveTheirCommands() throws Exception
	{
		Recorder recorder = new Recorder();
		midlet.pushState(recorder);
		midlet.canvas.keyPressed(-4);
		midlet.canvas.keyReleased(-4);
		midlet.canvas.keyPressed(35);
		midlet.canvas.keyReleased(35);
		Thread.sleep(500);
		// Key -4 gives command 17 on press and release, key 35 gives -1 on press, and the release
		// of 35 adds nothing.
		assertEquals("press 17, release 17, press -1, ", recorder.log.toString());

		// a key that is not released completes its transition after 5 s
		midlet.canvas.keyPressed(-3);
		// 4.5 s is still under the 5 s a held key waits, so only the press is logged; the next
		// second passes it.
		Thread.sleep(4500);
		assertEquals("press 17, release 17, press -1, press 16, ", recorder.log.toString());
		Thread.sleep(1000);
		assertEquals("press 17, release 17, press -1, press 16, release 16, ", recorder.log.toString());
		midlet.popState();
	}

	@Test
	public void resumingCompletesAPendingTransition() throws Exception
	{
		Recorder recorder = new Recorder();
		midlet.pushState(recorder);
		midlet.pauseApp();
		// These two fields are set by hand as if the pause came mid-transition; startApp must then
		// deliver release 19 and clear the flag.
		midlet.pendingCommand = 19;
		midlet.transitionPending = true;
		midlet.startApp();
		assertEquals("release 19, ", recorder.log.toString());
		assertFalse(midlet.transitionPending);
		midlet.popState();
	}
}
