/*
 * Each test walks one toolbar menu with keys from the city view of a new Rome game and checks the
 * figures the game changes. The tests run in order on one game and share its gold and goods, so
 * each ends with toCity, and the advisor test puts commerce back to 80 for the tests after it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The toolbar's budget, taxes, trade and military menus in a new game in Rome.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CityTest
{
	@BeforeAll
	static void start()
	{
		Game.start();
		Game.newGame("Li", 0);
	}

	@Test
	@Order(1)
	void farmingTakesGoldAndOnlyTheChangeIsCharged()
	{
		Game.open(1);
		assertEquals(11, Game.screen());
		Game.key(Game.SOFT_LEFT);
		assertEquals(20, Game.screen());
		Game.key(Canvas.UP, 3);
		Game.key(Game.SOFT_LEFT);
		// Three UPs enter 300, leaving 4700 of the 5000 gold.
		assertEquals(4700, Game.getInt("gold"));
		assertEquals(300, Game.getInt("farmFunds"));
		assertEquals(40, Game.state());
		Game.key(Game.SOFT_LEFT);
		Game.key(Canvas.DOWN, 3);
		Game.key(Canvas.RIGHT, 1);
		Game.key(Canvas.UP, 5);
		Game.key(Game.SOFT_LEFT);
		// Re-entering the farm budget as 50 refunds only the difference: 4700 + (300 − 50) = 4950.
		assertEquals(4950, Game.getInt("gold"));
		assertEquals(17, Game.state());
		assertTrue(Game.text().contains("农业投入50两黄金太少了"));
		Game.toCity();
	}

	@Test
	@Order(2)
	void reliefTakesFood()
	{
		Game.open(1);
		Game.key(Canvas.UP, 1);
		Game.key(Game.SOFT_LEFT);
		Game.key(Canvas.UP, 2);
		Game.key(Game.SOFT_LEFT);
		assertEquals(8000, Game.getInt("food"));
		// Relief is paid in food: 2000 of it leaves 8000.
		assertEquals(2000, Game.getInt("reliefFood"));
		assertEquals(40, Game.state());
		Game.toCity();
	}

	@Test
	@Order(3)
	void theAdvisorSaysWhenThereIsNoRoomToGrow()
	{
		Game.set("commerce", 999);
		Game.open(1);
		Game.key(Canvas.DOWN, 1);
		Game.key(Game.SOFT_LEFT);
		Game.key(Canvas.UP, 3);
		Game.key(Game.SOFT_LEFT);
		assertTrue(Game.text().contains("商业已经没有发展的余地了"));
		// The funds are still booked even though commerce can't grow.
		assertEquals(300, Game.getInt("tradeFunds"));
		Game.set("commerce", 80);
		Game.toCity();
	}

	@Test
	@Order(4)
	void aTaxAbove40BringsTheWarning()
	{
		Game.open(3);
		Game.key(Game.SOFT_LEFT);
		// The entry opens at 40, and one UP steps it by ten to 50.
		assertEquals(40, Game.getInt("amount"));
		Game.key(Canvas.UP, 1);
		Game.key(Game.SOFT_LEFT);
		assertEquals(50, Game.getInt("farmTax"));
		assertTrue(Game.text().contains("农业税50%太高了"));
		Game.toCity();
	}

	@Test
	@Order(5)
	void tradesMoveGoodsAndGoldAtTheShownPrices()
	{
		int gold = Game.getInt("gold");
		int food = Game.getInt("food");
		int price = Game.getInt("foodBuyPrice");
		Game.open(4);
		Game.key(Game.SOFT_LEFT);
		Game.key(Canvas.UP, 1);
		Game.key(Game.SOFT_LEFT);
		assertEquals(food + 100, Game.getInt("food"));
		// The buy price read before the menu is what one lot of 100 food costs.
		assertEquals(gold - price, Game.getInt("gold"));
		Game.key(Canvas.UP, 1);
		Game.key(Game.SOFT_LEFT);
		Game.key(Canvas.UP, 1);
		Game.key(Game.SOFT_LEFT);
		assertEquals(29, Game.getInt("weapons"));
		// Selling one weapon takes weapons from 30 to 29 and adds weaponSellPrice to the gold.
		assertEquals(gold - price + Game.getInt("weaponSellPrice"), Game.getInt("gold"));
		Game.toCity();
	}

	@Test
	@Order(6)
	void recruitingTakesGoldWeaponsAndCitizensUpToWhatThereIs()
	{
		int gold = Game.getInt("gold");
		Game.open(2);
		Game.key(Game.SOFT_LEFT);
		Game.key(Canvas.LEFT, 1);
		// The third UP would pass the limit, so it is undone and the amount stays at 20.
		Game.key(Canvas.UP, 3);
		assertEquals(20, Game.getInt("amount"));
		Game.key(Game.SOFT_LEFT);
		// Twenty soldiers cost 2000 gold, 100 each, and use 20 weapons: 29 leaves 9.
		assertEquals(gold - 2000, Game.getInt("gold"));
		assertEquals(9, Game.getInt("weapons"));
		assertEquals(120, Game.getInt("soldiers"));
		assertEquals(3480, Game.getInt("population"));
		Game.toCity();
	}

	@Test
	@Order(7)
	void intelligenceReportsTheBandits()
	{
		Game.open(2);
		Game.key(Canvas.UP, 1);
		Game.key(Game.SOFT_LEFT);
		assertTrue(Game.text().contains("城外约有10名盗贼"));
		Game.toCity();
	}
}
