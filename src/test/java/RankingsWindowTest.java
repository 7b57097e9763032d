/*
 * Plays two games between a Human seat and BoringAgent to the end, then opens the Rankings window
 * and reads its table through the data source instead of the drawn cells. rows() returns a matrix
 * whose first row holds the column identifiers and whose later rows hold the controller's values.
 * header() selects a column and sends the table's action, then rereads the rows. names() joins the
 * first column of the data rows. Each table read and click goes through onEdt, and the assertions
 * depend on the order of clicks, because the sort and its direction carry over from one click to
 * the next.
 */
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSWindow;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Rankings window over the record book of two games won to the end: by agent and by name, sorted by a header, reversed, cleared. */
class RankingsWindowTest extends LuxTestBase {
	@Test
	void twoWonGamesAreRankedSortedByAHeaderReversedAndClearedOnYesOnly() throws Exception {
		GameController game = startWithoutCards("Human", "BoringAgent");
		// A game counts as over once the replay button sits in the bottom bar; the second game is
		// awaited with the same check.
		BooleanSupplier over = () -> game.buttonReplay.superview() == game.bottomBarView;
		playUntil(game, over);
		onEdt(() -> game.buttonReplay.performClick(null)); // the second game on the same map
		playUntil(game, over);
		// The Human seat's player name, found at the index of "Human" in playerTypes; the by-name
		// rankings and the cleared preference key use it.
		String me = game.ops.playerNames[Arrays.asList(game.ops.playerTypes).indexOf("Human")];

		onEdt(() -> LuxController.shared().showRankings(null));
		NSWindow window = null;
		for (Object w : LuxController.shared().windows)
			if (w instanceof NSWindow && ((NSWindow) w).delegate() instanceof RankingController) window = (NSWindow) w;
		RankingController rankings = (RankingController) window.delegate();
		NSTableView table = (NSTableView) field(rankings, "rankingsTableView");
		String[][] rows = rows(rankings, table); // by agent, by percentage
		// rows[0] holds the identifiers, so rows[1] is the first data row; column 5 is compared
		// with itself here and checked on its own below.
		assertArrayEquals(new String[] {"Human", "2", "2", "0", "100", rows[1][5], "1"}, rows[1]);
		assertArrayEquals(new String[] {"Boring", "2", "0", "2", "0", rows[1][5], "2"}, rows[2]); // second both times
		// Column 5 must be within 0.05 of the stored round total divided by the two games played.
		assertEquals(Prefs.getInt("agentRoundsTotal_Human", 0) / 2f, Float.parseFloat(rows[1][5]), 0.05f);
		assertEquals("Human Boring", names(header(table, "Place", rankings)));
		assertEquals("Boring Human", names(header(table, "Agent", rankings)));
		// A second click on the header that is already sorted flips the order back to Human first.
		assertEquals("Human Boring", names(header(table, "Agent", rankings))); // the same header again reverses
		assertEquals("Boring Human", names(header(table, "Lost", rankings)));
		assertEquals("Lost", Prefs.get("rankingSort"));

		NSWindow w = window;
		onEdt(() -> press(w.contentView().component(), "View By Name"));
		assertEquals(me + " BoringAgent", names(rows(rankings, table)));
		assertEquals("Name", rows(rankings, table)[0][0]);
		// Cancel leaves the header row plus two data rows, 3 in all; Yes leaves only the header
		// row, 1.
		for (String answer : new String[] {"Cancel", "Yes"}) {
			onEdt(() -> press(w.contentView().component(), "Clear Name Rankings"));
			// The sheet shows up later on the event thread, so the test waits for its dialog
			// before pressing a button.
			waitFor("the clear sheet", () -> alert("Clear Rankings") != null);
			Dialog sheet = alert("Clear Rankings");
			onEdt(() -> press(sheet, answer));
			assertEquals(answer.equals("Yes") ? 1 : 3, rows(rankings, table).length, answer);
		}
		assertNull(Prefs.get("nameGamesPlayed_" + me));
		// Clearing by name leaves the agent counts untouched at 2.
		assertEquals(2, Prefs.getInt("agentGamesPlayed_Human", 0));
		onEdt(() -> press(w.contentView().component(), "View By Agent")); // the other mode's rankings stay
		assertEquals("Human Boring", names(rows(rankings, table)));
	}

	/** The header row (column identifiers), then the data source's rows. */
	static String[][] rows(RankingController rankings, NSTableView table) throws Exception {
		return onEdt(() -> {
			// Column count and row count are both read on the event thread, inside the same onEdt
			// call.
			int n = table.tableColumns().count(), count = rankings.numberOfRowsInTableView(table);
			String[][] rows = new String[count + 1][n];
			for (int c = 0; c < n; c++) {
				NSTableColumn column = (NSTableColumn) table.tableColumns().objectAtIndex(c);
				rows[0][c] = (String) column.identifier();
				// Data row r goes into rows[r + 1] because index 0 is taken by the identifiers.
				for (int r = 0; r < count; r++) rows[r + 1][c] = (String) rankings.tableViewObjectValueForLocation(table, column, r);
			}
			return rows;
		});
	}

	/** A click on the column's header: it selects the column and sends the table's action. */
	static String[][] header(NSTableView table, String id, RankingController rankings) throws Exception {
		onEdt(() -> {
			table.selectColumn(table.columnWithIdentifier(id), false);
			table.sendAction();
		});
		return rows(rankings, table);
	}

	/**
	 * Skips the header row and joins each data row's first cell with single spaces, so no data
	 * rows gives an empty string.
	 */
	static String names(String[][] rows) {
		String s = "";
		for (int r = 1; r < rows.length; r++) s += (r > 1 ? " " : "") + rows[r][0];
		return s;
	}
}
