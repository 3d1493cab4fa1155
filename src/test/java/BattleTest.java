/*
 * Drives whole attacks through the keypad and checks the army, bandit and treasury figures the
 * game keeps. attack enters a soldier count on the military menu's digit entry, and fightRound
 * plays one 战斗 round. The tests run in order on one game, so each starts from the figures the one
 * before left and ends with toCity back at the city view.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Attacks on the bandits from 军事 → 出征, in a new game in Rome (100 soldiers, 10 bandits).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest
{
	@BeforeAll
	static void start()
	{
		Game.start();
		Game.newGame("Li", 0);
	}

	// Opens the formation screen with the soldiers chosen digit by digit, units first.
	static void attack(int units, int tens)
	{
		Game.open(2);
		Game.key(Canvas.DOWN, 1);
		Game.key(Game.SOFT_LEFT);
		Game.key(Canvas.UP, units);
		Game.key(Canvas.LEFT, 1);
		Game.key(Canvas.UP, tens);
		Game.key(Game.SOFT_LEFT);
		assertEquals(30, Game.screen());
	}

	// Presses 战斗 for one round and waits for the next choice or the result.
	static void fightRound()
	{
		Game.key(Canvas.RIGHT, 1);
		Game.key(Game.SOFT_LEFT);
		Game.await(() -> Game.state() == 19 || Game.state() == 17);
	}

	@Test
	@Order(1)
	void anAttackFightsRoundsUntilOneSideIsGone()
	{
		attack(0, 5);
		assertEquals(50, Game.getInt("soldiers"));
		assertEquals(9000, Game.getInt("food"));
		Game.key(Game.SOFT_LEFT);
		assertEquals(1, Game.getInt("formation"));
		int gold = Game.getInt("gold");
		while ( Game.screen() == 30 )
		{
			int army = Game.getInt("armySize");
			int bandits = Game.getInt("bandits");
			fightRound();
			// A round's losses come straight off each side: with 50 in the army and 3 lost,
			// armySize reads 47.
			assertEquals(army - Game.getInt("ownLosses"), Game.getInt("armySize"));
			assertEquals(bandits - Game.getInt("enemyLosses"), Game.getInt("bandits"));
			// The round's losses stay for a second.
			Game.await(() -> Game.state() != 19);
			Game.sleep(300);
		}
		assertTrue(Game.text().contains("我军胜利了"));
		assertEquals(-1, Game.getInt("bandits"));
		assertTrue(Game.getInt("gold") > gold);
		// The survivors return to the 50 left in the city.
		assertEquals(50 + Game.getInt("armySize"), Game.getInt("soldiers"));
		Game.toCity();
	}

	@Test
	@Order(2)
	void aRetreatCostsLoyaltyAndBringsTheSoldiersBack()
	{
		Game.set("bandits", 30);
		int soldiers = Game.getInt("soldiers");
		int loyalty = Game.getInt("loyalty");
		attack(0, 2);
		// From the first entry, LEFT wraps round to 撤退, the third.
		Game.key(Canvas.LEFT, 1);
		assertEquals(2, Game.getInt("cursor"));
		Game.key(Game.SOFT_LEFT);
		Game.await(() -> Game.state() == 17);
		assertTrue(Game.text().contains("我军失败了"));
		assertEquals(soldiers, Game.getInt("soldiers"));
		assertTrue(Game.getInt("loyalty") < loyalty);
		Game.toCity();
	}

	@Test
	@Order(3)
	void aRoundNeverTakesMoreThanASideHasLeft()
	{
		Game.set("bandits", 1000);
		attack(1, 0);
		fightRound();
		// One soldier against 1000 bandits loses one, not more, and the army never goes below
		// zero.
		assertEquals(1, Game.getInt("ownLosses"));
		assertEquals(0, Game.getInt("armySize"));
		Game.toCity();
		Game.set("bandits", 1);
		attack(0, 5);
		fightRound();
		assertEquals(1, Game.getInt("enemyLosses"));
		assertEquals(0, Game.getInt("bandits"));
		Game.toCity();
	}
}
