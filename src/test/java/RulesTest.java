/*
 * Calls the game's text, byte and rule methods directly while it waits at the title, with figures
 * set through reflection, and checks their results. The tests are unordered, so each sets every
 * field it reads, though the game's statics carry over from one test to the next; the score and
 * load tests also go through the record stores.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The rules the jobs rest on, called while the game waits at the title.
class RulesTest
{
	@BeforeAll
	static void start()
	{
		Game.start();
	}

	static Vector<String> wrap(String text, int width)
	{
		Leud.wrapTextToWidth(text, width);
		return GameCanvas.textLines;
	}

	@Test
	void lineBreaking()
	{
		assertEquals(java.util.List.of("罗马", "马其顿"), wrap("罗马\n马其顿", 161));
		// A character wider than the line still takes a line of its own.
		assertEquals(java.util.List.of("罗", "马"), wrap("罗马", 1).subList(0, 2));
		Font font = GameCanvas.currentFont;
		String text = "罗".repeat(40);
		Vector<String> lines = wrap(text, 161);
		// The first line takes as many whole characters as fit: with a 12-pixel glyph, 161 / 12 =
		// 13.
		assertEquals(161 / font.charWidth('罗'), lines.get(0).length());
		assertEquals(text, String.join("", lines));
		for (String line : lines)
			assertTrue(font.stringWidth(line) <= 161);
	}

	@Test
	void littleEndianCodecs()
	{
		byte[] data = new byte[8];
		Leud.writeInt(data, 0, -2);
		Leud.writeInt(data, 4, Integer.MIN_VALUE);
		assertEquals(-2, Leud.readInt(data, 0));
		assertEquals(Integer.MIN_VALUE, Leud.readInt(data, 4));
		// The low byte comes first: 1 + 2 × 256 = 513.
		assertEquals(513, Leud.readInt(new byte[] { 1, 2, 0, 0 }, 0));
		byte[] name = Leud.stringToBytes("罗马");
		assertArrayEquals(new byte[] { (byte) 0x57, (byte) 0x7f, (byte) 0x6c, (byte) 0x9a }, name);
		byte[] text = new byte[10];
		System.arraycopy(name, 0, text, 0, 4);
		System.arraycopy(Leud.stringToBytes("cd"), 0, text, 6, 4);
		// Bytes 4 and 5 are zero, so decoding stops there and the cd after them is left out.
		assertEquals("罗马", Leud.bytesToString(text, 0, 9));
	}

	@Test
	void theYearKeepsEveryFigureInItsRange()
	{
		Object[] fields = {
			"farming", 990, "farmingDelta", 50, "commerce", 5, "commerceDelta", -10,
			"manufacturing", 10, "manufacturingDelta", 0, "defense", 95, "defenseDelta", 20,
			"prevention", 3, "preventionDelta", -10, "loyalty", 50, "loyaltyDelta", 0,
			"reliefFood", 0, "farmTax", 0, "tradeTax", 0, "population", 60, "populationDelta", -100,
			"gold", 9999000, "goldDelta", 5000, "food", 100, "foodDelta", -1000, "weapons", 40,
			"weaponDelta", 25 };
		for (int i = 0; i < fields.length; i += 2)
			Game.set((String) fields[i], fields[i + 1]);
		Game.call("applyYearResult", 0);
		assertEquals(999, Game.getInt("farming"));
		// Farming 990 + 50 stops at 999, so the delta kept is the 9 actually applied.
		assertEquals(9, Game.getInt("farmingDelta"));
		assertEquals(0, Game.getInt("commerce"));
		// Commerce 5 − 10 stops at 0, and its delta becomes −5.
		assertEquals(-5, Game.getInt("commerceDelta"));
		assertEquals(100, Game.getInt("defense"));
		assertEquals(0, Game.getInt("prevention"));
		// Population 60 − 100 ends at 50, not −40.
		assertEquals(50, Game.getInt("population"));
		assertEquals(9999999, Game.getInt("gold"));
		// Gold 9999000 + 5000 stops at 9999999, so only 999 of the 5000 counts.
		assertEquals(999, Game.getInt("goldDelta"));
		assertEquals(0, Game.getInt("food"));
		// A donation adds to the year's manufacturing.
		assertEquals(75, Game.getInt("weapons"));
	}

	@Test
	void eachFormationBeatsTheOneItNames()
	{
		for (int own = 0; own < 3; own++)
		{
			// Formation own beats (own + 2) % 3: 0 beats 2, 1 beats 0 and 2 beats 1.
			int beaten = (own + 2) % 3;
			assertEquals(Game.call("getFormationName", beaten), Game.call("getBeatenFormationName", own));
			Game.set("formation", own);
			Game.set("enemyFormation", beaten);
			// battleOutcome gives 1 for a win, −1 for a loss and 0 for equal formations.
			assertEquals(1, Game.call("battleOutcome"));
			Game.set("formation", beaten);
			Game.set("enemyFormation", own);
			assertEquals(-1, Game.call("battleOutcome"));
			Game.set("enemyFormation", beaten);
			assertEquals(0, Game.call("battleOutcome"));
		}
	}

	@Test
	void digitEntryUndoesAStepPastItsLimits()
	{
		Game.set("digitCount", 7);
		Game.set("minValue", 0);
		Game.set("maxValue", 500);
		Game.set("amount", 450);
		// increaseValue(i) adds 10^i: 450 + 100 = 550 passes 500 and is undone, while 450 + 10 =
		// 460 stays.
		Game.call("increaseValue", 2);
		assertEquals(450, Game.getInt("amount"));
		Game.call("increaseValue", 1);
		assertEquals(460, Game.getInt("amount"));
		// 460 − 1000 falls below 0 and is undone.
		Game.call("decreaseValue", 3);
		assertEquals(460, Game.getInt("amount"));
		Game.set("maxValue", -1);
		Game.set("amount", 99999990);
		// Even with maxValue −1, both 99999990 + 10 and 99999990 + 10^7 are undone.
		Game.call("increaseValue", 1);
		assertEquals(99999990, Game.getInt("amount"));
		Game.call("increaseValue", 7);
		assertEquals(99999990, Game.getInt("amount"));
	}

	@Test
	void theScoreTableRanksTiesBelowAndAFullTableRefusesALowScore() throws Exception
	{
		int[] scores = (int[]) Game.get("scores");
		String[] names = (String[]) Game.get("scoreNames");
		scores[0] = 500;
		scores[1] = 300;
		names[0] = "A";
		names[1] = "B";
		Game.set("playerName", "Li");
		// A tie goes below the older 300, to index 2.
		Game.call("recordScore", 300L);
		assertEquals(2, Game.getInt("newScoreIndex"));
		assertEquals("Li", names[2]);
		assertEquals(300, scores[2]);
		// Row 2 is record 3, and its byte 1 holds the score's low byte.
		assertEquals(300 & 0xff, Game.record("top10", 3)[1] & 0xff);
		// The table is left with a key, and the game goes back to the title.
		Game.dismiss();
		Game.awaitTitle();
		for (int i = 0; i < 10; i++)
			scores[i] = 1000 - i * 10;
		// 900 is below 910, the lowest of ten, so the table stays as it was.
		Game.call("recordScore", 900L);
		assertEquals(2, Game.state());
		assertEquals(910, scores[9]);
		Game.awaitTitle();
	}

	@Test
	void loadingRefusesARecordOfTheWrongLengthOrTerritory() throws Exception
	{
		Game.set("gold", 42);
		byte[] record = new byte[118];
		// Byte 92 holds the territory, and 4 lies outside 0 to 3.
		record[92] = 4;
		// Length 117 is one short, and 118 is the right length but carries territory 4; both loads
		// must fail.
		for (int length = 117; length <= 118; length++)
		{
			RecordStore rs = RecordStore.openRecordStore("game", true);
			if ( rs.getNumRecords() == 0 )
				rs.addRecord(record, 0, length);
			else
				rs.setRecord(1, record, 0, length);
			rs.closeRecordStore();
			assertFalse((Boolean) Game.call("loadGame"));
		}
		assertEquals(42, Game.getInt("gold"));
	}

	@Test
	void weaponsStillCostSomethingWithNoCommerce()
	{
		Game.set("commerce", 0);
		for (int i = 0; i < 20; i++)
		{
			Game.call("updatePrices");
			assertTrue(Game.getInt("weaponSellPrice") >= 1);
			assertTrue(Game.getInt("weaponBuyPrice") > Game.getInt("weaponSellPrice"));
		}
	}
}
