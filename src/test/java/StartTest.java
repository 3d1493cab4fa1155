/*
 * Runs the title and the main menu in order on a game that hasn't started, each test going on from
 * where the last stopped. By cursor, the menu's four entries are new game, load, help and exit, as
 * the tests reach them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// The title, the main menu and what it opens without a game.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest
{
	@BeforeAll
	static void start()
	{
		Game.start();
	}

	@Test
	@Order(0)
	void startReturnsAndAResumeKeepsTheGame() throws Exception
	{
		// Headless.main returns once the MIDlet has started, so the host thread ends.
		Game.host.join(5000);
		assertFalse(Game.host.isAlive());
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		access.pauseApp();
		// Pausing and resuming keeps the canvas and the title's state 3 instead of starting over.
		access.startApp();
		assertEquals(Game.canvas, Leud.display.getCurrent());
		assertEquals(3, Game.state());
	}

	@Test
	@Order(1)
	void aKeyOnTheTitleOpensTheMainMenu()
	{
		Game.key(Canvas.DOWN, 1);
		Game.await(() -> Game.state() == 20);
		assertEquals(4, Game.getInt("menuCount"));
		Game.key(Canvas.DOWN, 1);
		assertEquals(1, Game.getInt("cursor"));
		Game.key(Canvas.UP, 2);
		// The cursor wraps: two UPs from 1 reach 3.
		assertEquals(3, Game.getInt("cursor"));
	}

	@Test
	@Order(2)
	void loadWithNoSaveSaysSo()
	{
		// From 3, two DOWNs wrap to 1, the load entry.
		Game.key(Canvas.DOWN, 2);
		Game.key(Game.SOFT_LEFT);
		assertEquals(18, Game.state());
		assertEquals("没有进度", Game.get("dialogTitle"));
		Game.await(() -> Game.state() == 20);
		// The notice closes by itself, and the cursor goes back to 0.
		assertEquals(0, Game.getInt("cursor"));
	}

	@Test
	@Order(3)
	void helpShowsNumberedTipsAndRemembersTheOneReached() throws Exception
	{
		Game.key(Canvas.DOWN, 2);
		Game.key(Game.SOFT_LEFT);
		assertEquals(8, Game.state());
		assertTrue(Game.text().startsWith("1. "));
		Game.key(Game.SOFT_LEFT);
		assertTrue(Game.text().startsWith("2. "));
		Game.key(Game.SOFT_RIGHT);
		Game.await(() -> Game.state() == 20);
		// Byte 9 of record 1 in para keeps the tip reached, 2.
		assertEquals(2, Game.record("para", 1)[9]);
	}

	@Test
	@Order(4)
	void showScreenWithAnyOtherValueShowsTheTitle()
	{
		Leud.showScreen(0);
		Game.awaitTitle();
		Game.key(Game.FIRE);
		Game.await(() -> Game.state() == 20);
	}

	@Test
	@Order(5)
	void exitEndsTheMidlet()
	{
		// UP from 0 wraps to 3, exit.
		Game.key(Canvas.UP, 1);
		Game.key(Game.SOFT_LEFT);
		Game.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Leud));
		assertTrue(Leud.exitRequested);
	}
}
