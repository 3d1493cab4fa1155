/*
 * Walks one new game from the main menu to the city, test by test in order, each starting where
 * the one before stopped. Along the way it checks that the name entry pauses and resumes the game
 * thread, the name is stored, the territory wraps, the intro scrolls and can be skipped, and the
 * city opens with territory 2's figures.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// From the main menu to the city view, through the name entry, the territory and the intro.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewGameTest
{
	@BeforeAll
	static void start()
	{
		Game.start();
	}

	@Test
	@Order(1)
	void nameEntryPausesTheGameAndItsOkResumesIt()
	{
		Game.key(Game.FIRE);
		Game.await(() -> Game.state() == 20);
		Game.key(Game.SOFT_LEFT);
		Game.await(() -> Leud.display.getCurrent() instanceof TextBox);
		// hideNotify stops the game thread, and run() marks it gone as it ends.
		Game.await(() -> (Boolean) Game.get("paused") && Leud.threadStopped);
		TextBox box = (TextBox) Game.get("nameBox");
		Command ok = (Command) Game.get("okCommand");
		// An empty name is refused: the TextBox stays and state stays 11.
		box.setString("");
		Game.canvas.commandAction(ok, box);
		assertTrue(Leud.display.getCurrent() instanceof TextBox);
		assertEquals(11, Game.state());
		box.setString("Marcus");
		Game.canvas.commandAction(ok, box);
		Game.await(() -> Leud.display.getCurrent() == Game.canvas);
		// Accepting the name brings the canvas back and restarts the game thread.
		Game.await(() -> !(Boolean) Game.get("paused") && !Leud.threadStopped);
		assertEquals(12, Game.state());
	}

	@Test
	@Order(2)
	void theNameIsRemembered() throws Exception
	{
		// The name sits in bytes 10 to 29 of record 1 in para.
		assertEquals("Marcus", Leud.bytesToString(Game.record("para", 1), 10, 29).trim());
	}

	@Test
	@Order(3)
	void leftAndRightChooseTheTerritory()
	{
		Game.key(Canvas.LEFT, 1);
		// LEFT from territory 0 wraps to 3, and three RIGHTs then go 0, 1, 2.
		assertEquals(3, Game.getInt("region"));
		Game.key(Canvas.RIGHT, 3);
		assertEquals(2, Game.getInt("region"));
	}

	@Test
	@Order(4)
	void theIntroScrollsFasterWhileDownIsPressedAndTheRightSoftKeySkipsIt()
	{
		Game.key(Game.SOFT_LEFT);
		Game.await(() -> Game.state() == 116);
		assertTrue(Game.text().contains("拜占庭"));
		assertTrue(Game.text().contains("Marcus"));
		int before = Game.getInt("scrollOffset");
		// Only pressed, not released, so the key stays down while the intro scrolls.
		Game.canvas.keyPressed(Game.canvas.getKeyCode(Canvas.DOWN));
		// pendingKey falls to 0 once the game has taken the press.
		Game.await(() -> Game.getInt("pendingKey") == 0);
		// A scroll of at least 4 while the key is held shows the faster speed.
		assertTrue(Game.getInt("scrollOffset") - before >= 4);
		Game.canvas.keyReleased(Game.canvas.getKeyCode(Canvas.DOWN));
		Game.key(Game.SOFT_RIGHT);
		Game.await(() -> Game.state() == 40);
	}

	@Test
	@Order(5)
	void theCityStartsWithTheTerritorysFigures()
	{
		assertEquals(0, Game.screen());
		assertEquals(0, Game.getInt("year"));
		assertEquals(2000, Game.getInt("gold"));
		assertEquals(6000, Game.getInt("food"));
		assertEquals(2500, Game.getInt("population"));
		assertEquals(50, Game.getInt("soldiers"));
		assertEquals(80, Game.getInt("farming"));
		assertEquals(20, Game.getInt("bandits"));
		assertTrue((Boolean) Game.get("gameStarted"));
	}

	@Test
	@Order(6)
	void theCityButtonShowsTheStatsAndAKeyReturns()
	{
		Game.open(0);
		// Slot 0 is the city button; its stats page is screen 10.
		assertEquals(10, Game.screen());
		Game.key(Game.SOFT_RIGHT);
		assertEquals(0, Game.screen());
		assertEquals(40, Game.state());
	}
}
