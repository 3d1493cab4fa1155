/*
 * Drives the MIDlet from outside for the tests. start boots it in MicroEmulator's Headless host
 * and keeps its canvas. key sends presses that the game thread handles in its own time, and await
 * polls until the game reaches a state. get, set and call reach GameCanvas's static fields and
 * private methods by reflection, and newGame, open and toCity chain these into the menu walks the
 * test classes share.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, one game a JVM, presses keys on its canvas
 * and reads the game's fields.
 */
final class Game
{
	static final int SOFT_LEFT = -6;

	static final int SOFT_RIGHT = -7;

	static final int FIRE = -5;

	// A key that only dismisses pages.
	static final int KEY_1 = 49;

	static GameCanvas canvas;

	// The thread that starts the MIDlet, as the host's own would.
	static Thread host;

	// Starts the game and waits at the title for a key, with a seeded Random.
	static void start()
	{
		if ( canvas != null )
			return;
		host = new Thread(() -> Headless.main(new String[] {
			"--appclassloader", "system", "--rms", "memory", "Leud" }));
		// As a daemon, the host thread doesn't keep the JVM alive after the tests end.
		host.setDaemon(true);
		host.start();
		// The host shows the canvas on its own thread, so getCurrent is polled until it does.
		await(() -> Leud.display != null && Leud.display.getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Leud.display.getCurrent();
		// The Random is seeded only after the title waits for a key, so from then on every run
		// draws the same numbers.
		awaitTitle();
		set("random", new Random(7));
	}

	static void awaitTitle()
	{
		// The title is ready once state 3 holds and dialogHold is set.
		await(() -> state() == 3 && (Boolean) get("dialogHold"));
	}

	static void await(BooleanSupplier condition)
	{
		// Polls every 20 ms for at most 15 s, and the failure names the state and pause flag it
		// was stuck in.
		long end = System.currentTimeMillis() + 15000;
		while ( !condition.getAsBoolean() )
		{
			assertTrue(System.currentTimeMillis() < end,
					"timed out in state " + state() + ", paused " + get("paused"));
			sleep(20);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch ( InterruptedException e )
		{
		}
	}

	static void key(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// The 300 ms give the game thread time to act on the key before the next key or an
		// assertion.
		sleep(300);
	}

	// Waits for a held page to take keys and dismisses it.
	static void dismiss()
	{
		await(() -> (Boolean) get("dialogHold") && GameCanvas.lastScreenState == state());
		key(KEY_1);
	}

	static void key(int gameAction, int times)
	{
		for (int i = 0; i < times; i++)
			key(canvas.getKeyCode(gameAction));
	}

	static int state()
	{
		return GameCanvas.screenState;
	}

	static int screen()
	{
		return getInt("gameScreen");
	}

	static Object get(String name)
	{
		try
		{
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError(e);
		}
	}

	static int getInt(String name)
	{
		return (Integer) get(name);
	}

	static void set(String name, Object value)
	{
		try
		{
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError(e);
		}
	}

	// Calls one of the game's private methods by name.
	static Object call(String name, Object... args)
	{
		try
		{
			// Takes the first method with that name and argument count without looking at types,
			// so the arguments must fit its parameters after unboxing: recordScore takes a long,
			// hence 300L.
			for (Method m : GameCanvas.class.getDeclaredMethods())
				if ( m.getName().equals(name) && m.getParameterCount() == args.length )
				{
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	static String text()
	{
		return String.join("", GameCanvas.textLines);
	}

	// How many pixels of the phone's screen have this colour.
	static int pixels(int rgb)
	{
		int count = 0;
		for (int pixel : DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData())
			if ( (pixel & 0xffffff) == rgb )
				count++;
		return count;
	}

	static byte[] record(String store, int id) throws Exception
	{
		// Opens the store, creating it if absent, and always closes it, even when getRecord
		// throws.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try
		{
			return rs.getRecord(id);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	// From the title: main menu, the name, the territory, the intro skipped, the city view.
	static void newGame(String name, int region)
	{
		key(FIRE);
		await(() -> state() == 20);
		key(SOFT_LEFT);
		await(() -> Leud.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) get("nameBox");
		box.setString(name);
		// The OK command is fired straight at the canvas's handler rather than through a key.
		canvas.commandAction((Command) get("okCommand"), box);
		await(() -> Leud.display.getCurrent() == canvas);
		key(Canvas.RIGHT, region);
		key(SOFT_LEFT);
		await(() -> state() == 116);
		key(SOFT_RIGHT);
		await(() -> state() == 40 && screen() == 0);
	}

	// Moves the toolbar to a slot and opens it.
	static void open(int slot)
	{
		// Seven RIGHT presses cover every slot; if the toolbar never reaches slot, the assertion
		// fails instead of looping forever.
		for (int i = 0; i < 7 && getInt("toolbarIndex") != slot; i++)
			key(Canvas.RIGHT, 1);
		assertTrue(getInt("toolbarIndex") == slot, "toolbar stuck on screen " + screen());
		key(SOFT_LEFT);
	}

	// Dismisses pages and dialogs and leaves menus until the city view is back.
	static void toCity()
	{
		long end = System.currentTimeMillis() + 30000;
		while ( !(state() == 40 && screen() == 0) )
		{
			assertTrue(System.currentTimeMillis() < end, "stuck in state " + state());
			// Held pages are dismissed with KEY_1, menu screens 11 to 20 are left with SOFT_RIGHT,
			// and anything else is given time to settle.
			if ( (Boolean) get("dialogHold") && GameCanvas.lastScreenState == state() )
				key(KEY_1);
			else
				if ( state() == 40 && screen() >= 11 && screen() <= 20 )
					key(SOFT_RIGHT);
				else
					sleep(50);
		}
	}
}
