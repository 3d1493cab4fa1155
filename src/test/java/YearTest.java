/*
 * Runs years of one Rome game through the toolbar's 下一年 slot, in order, and checks the report, a
 * raid battle, and the decree and score table after year 50. nextYear and awaitReport leave the
 * event pages to a helper thread, and lastYear sets year 49 so that the next year is the last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// 下一年: the year's events, the report, a raid, and the end after year 50.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class YearTest
{
	@BeforeAll
	static void start()
	{
		Game.start();
		Game.newGame("Li", 0);
	}

	// Goes on to the next year and waits for its report.
	static void nextYear()
	{
		Game.open(6);
		awaitReport();
	}

	// Dismisses the year's event pages until the report, which stays until a key.
	static void awaitReport()
	{
		// How many pages come, and when, depends on the year's events, so a helper presses KEY_1
		// on each one until the report is up.
		Thread pages = new Thread(() -> {
			while ( true )
			{
				if ( Game.state() == 17 || Game.state() == 18 )
					Game.canvas.keyPressed(Game.KEY_1);
				try
				{
					Thread.sleep(100);
				}
				catch ( InterruptedException e )
				{
					return;
				}
			}
		});
		pages.setDaemon(true);
		pages.start();
		Game.await(() -> Game.state() == 19 && (Integer) Game.get("dialogTimer") == -1
				&& (Boolean) Game.get("dialogHold"));
		// The interrupt ends the helper's sleep, and the helper returns.
		pages.interrupt();
	}

	// Ends year 50 with this population and waits for the emperor's decree.
	static void lastYear(int population)
	{
		Game.set("year", 49);
		// With no bandits, no raid comes between year 50 and its decree.
		Game.set("bandits", 0);
		Game.set("population", population);
		nextYear();
		Game.dismiss();
		Game.await(() -> Game.state() == 17);
	}

	@Test
	@Order(1)
	void nextYearMovesTheYearOnAndEndsInTheReport()
	{
		int population = Game.getInt("population");
		int gold = Game.getInt("gold");
		nextYear();
		assertEquals(1, Game.getInt("year"));
		// The deltas are what the year applied: the new population is the old one plus
		// populationDelta.
		assertEquals(population + Game.getInt("populationDelta"), Game.getInt("population"));
		assertEquals(gold + Game.getInt("goldDelta"), Game.getInt("gold"));
		assertTrue(Game.getInt("goldDelta") > 0);
		Game.toCity();
	}

	@Test
	@Order(2)
	void aRaidLeadsToADefendingBattleWithNoRetreat()
	{
		Game.set("bandits", 500);
		// Large farm funds make the year's farming growth visible after the raid.
		Game.set("farmFunds", 20000);
		int farming = Game.getInt("farming");
		Game.open(6);
		Game.await(() -> Game.state() == 17);
		assertTrue(Game.text().contains("盗贼入侵了，约有"));
		Game.await(() -> Game.screen() == 30);
		assertTrue((Boolean) Game.get("defending"));
		assertEquals(0, Game.getInt("soldiers"));
		// Key 0 does not leave the battle.
		Game.key(GameCanvas.KEY_0);
		assertEquals(30, Game.screen());
		// 撤退 is not offered: the cursor wraps between 换阵 and 战斗.
		Game.key(Canvas.LEFT, 1);
		assertEquals(1, Game.getInt("cursor"));
		Game.key(Canvas.RIGHT, 1);
		assertEquals(0, Game.getInt("cursor"));
		while ( Game.state() != 17 )
		{
			// Between rounds the loop waits; a round is played only at the battle choice.
			if ( Game.state() == 40 && Game.screen() == 30 )
				BattleTest.fightRound();
			else
				Game.sleep(50);
		}
		assertTrue(Game.text().contains("没能抵挡住盗贼的进攻"));
		awaitReport();
		// The raid doesn't stop the year from ending: year 2 follows.
		assertEquals(2, Game.getInt("year"));
		// The year's funded growth outlasts the raid.
		assertTrue(Game.getInt("farming") > farming);
		Game.toCity();
	}

	@Test
	@Order(3)
	void afterYear50AHighScoreIsRankedFiledAndShown() throws Exception
	{
		lastYear(125760);
		// The score is the final population / 200, read after the year has changed the population.
		int score = Game.getInt("population") / 200;
		assertTrue(Game.text().contains("特封爵位\u201c侯\u201d"));
		Game.dismiss();
		Game.await(() -> Game.state() == 9);
		assertEquals(0, Game.getInt("newScoreIndex"));
		// The new row is drawn in COLOR_CRIMSON.
		Game.await(() -> Game.pixels(14483524) > 0);
		byte[] record = Game.record("top10", 1);
		// The score is stored big-endian in bytes 0 and 1, and the name follows from byte 2.
		assertEquals(score, (record[0] & 0xff) << 8 | record[1] & 0xff);
		assertEquals("Li", Leud.bytesToString(record, 2, record.length - 1));
		Game.dismiss();
		Game.awaitTitle();
	}

	@Test
	@Order(4)
	void aLowScoreGoesFromTheDecreeToTheTitle() throws Exception
	{
		Game.newGame("Li", 0);
		lastYear(10000);
		assertTrue(Game.text().contains("贬为奴隶"));
		Game.dismiss();
		Game.awaitTitle();
		// The low score is not filed: row 2 still has its one-byte record.
		assertEquals(1, Game.record("top10", 2).length);
	}
}
