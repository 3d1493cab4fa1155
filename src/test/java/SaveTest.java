/*
 * Saves, loads and ends one game in territory 1 through the 系统 menu, in order, and checks that the
 * figures come back from the store. Fields are changed between the save and the load, so only a
 * real load can restore them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// 系统: save and load a game, end it, and load it again from the main menu.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest
{
	@BeforeAll
	static void start()
	{
		Game.start();
		Game.newGame("Li", 1);
	}

	// Opens 系统 and chooses its entry.
	static void system(int entry)
	{
		Game.open(5);
		// Entries below the first: 1 saves, 2 loads and 3 ends the game.
		Game.key(Canvas.DOWN, entry);
		Game.key(Game.SOFT_LEFT);
	}

	@Test
	@Order(1)
	void aSavedGameLoadsBackTheSameFigures() throws Exception
	{
		Game.set("bandits", 77);
		system(1);
		// A save is one 118-byte record.
		assertEquals(118, Game.record("game", 1).length);
		Game.set("gold", 1);
		Game.set("bandits", 0);
		Game.set("region", 0);
		system(2);
		// The 3000 is the gold the save holds, not the 1 set after it.
		assertEquals(3000, Game.getInt("gold"));
		assertEquals(77, Game.getInt("bandits"));
		assertEquals(1, Game.getInt("region"));
		assertEquals(0, Game.screen());
	}

	@Test
	@Order(2)
	void endingTheGameReturnsToTheTitle()
	{
		system(3);
		Game.awaitTitle();
		assertFalse((Boolean) Game.get("gameStarted"));
	}

	@Test
	@Order(3)
	void theMainMenuLoadsTheSavedGame()
	{
		Game.set("gold", 1);
		Game.key(Game.FIRE);
		Game.await(() -> Game.state() == 20);
		// The second main-menu entry loads.
		Game.key(Canvas.DOWN, 1);
		Game.key(Game.SOFT_LEFT);
		Game.await(() -> Game.state() == 40);
		assertEquals(3000, Game.getInt("gold"));
		assertEquals("Li", Game.get("playerName"));
	}
}
