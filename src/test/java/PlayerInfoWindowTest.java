import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextFieldCell;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Game > Player Info during a game: rows that follow the world, full and mini by the zoom button, an eliminated player greyed out. */
class PlayerInfoWindowTest extends LuxTestBase {
	@Test
	void theRowsFollowTheGameInTheFullAndMiniWindowsAndAnEliminatedPlayerIsGreyed() throws Exception {
		// Two seats, so 1 - me is always the other player.
		GameController game = startWithoutCards("Human", "BoringAgent");
		int me = Arrays.asList(game.ops.playerTypes).indexOf("Human");
		playUntil(game, () -> game.world.gamePhase == 3);
		// Plays nothing; waits for the human's move in phase 3.
		humansTurn(game, () -> false);
		onEdt(() -> game.showPlayerInfo(null));
		PlayerInfoController info = (PlayerInfoController) field(game, "playerInfo");
		assertTrue(info.playerInfoWindow.isVisible());
		assertRows(game, info, info.playerTableView);
		// Income matches the bottom bar's flux armies.
		assertEquals("" + game.bottomBarView.getFluxArmies(), value(info, info.playerTableView, "Income", me));
		assertSame(PlayerInfoController.black, textColor(info, 1 - me));

		// The Replay button shows in the bottom bar once the game is over.
		playUntil(game, () -> game.buttonReplay.superview() == game.bottomBarView);
		assertRows(game, info, info.playerTableView); // it followed the game to its end
		assertEquals("0", value(info, info.playerTableView, "Countries", 1 - me));
		assertSame(PlayerInfoController.grey, textColor(info, 1 - me)); // the player who is out
		assertSame(PlayerInfoController.black, textColor(info, me));

		onEdt(() -> info.windowShouldZoom(info.playerInfoWindow, null)); // the zoom button: the mini window in its place
		assertFalse(info.playerInfoWindow.isVisible());
		assertTrue(info.playerInfoWindowMini.isVisible());
		// The mini window opens at the full window's origin.
		assertEquals(info.playerInfoWindow.frame().origin(), info.playerInfoWindowMini.frame().origin());
		assertRows(game, info, info.playerTableViewMini);
		onEdt(() -> info.windowShouldZoom(info.playerInfoWindowMini, null));
		assertTrue(info.playerInfoWindow.isVisible());
		assertFalse(info.playerInfoWindowMini.isVisible());
	}

	/** Each row of the table's columns, as its data source gives them, matches the world. */
	static void assertRows(GameController game, PlayerInfoController info, NSTableView table) throws Exception {
		// One row per player: two here.
		assertEquals(2, (int) onEdt(() -> info.numberOfRowsInTableView(table)));
		for (int p = 0; p < 2; p++) {
			int owned = 0, armies = 0;
			for (Country c : game.world.countries)
				if (c.getOwner() == p) { owned++; armies += c.getArmies(); }
			// The Color column holds an empty string; the colour is drawn, not given as text.
			String[] expected = {"", game.ops.playerNames[p], game.ops.playerTypes[p], "" + owned, "" + armies};
			String[] ids = {"Color", "Player", "Type", "Countries", "Armies"};
			for (int i = 0; i < ids.length; i++)
				if (table.columnWithIdentifier(ids[i]) != -1) assertEquals(expected[i], value(info, table, ids[i], p), ids[i]);
		}
	}

	static String value(PlayerInfoController info, NSTableView table, String id, int row) throws Exception {
		NSTableColumn column = (NSTableColumn) table.tableColumns().objectAtIndex(table.columnWithIdentifier(id));
		return onEdt(() -> (String) info.tableViewObjectValueForLocation(table, column, row));
	}

	/** The text colour the delegate gives the row's Player cell as the table draws it. */
	static NSColor textColor(PlayerInfoController info, int row) throws Exception {
		NSColor[] set = {null};
		// The cell records the colour the delegate sets; the result stays null if none is set.
		NSTextFieldCell cell = new NSTextFieldCell() {
			public void setTextColor(NSColor color) { set[0] = color; }
		};
		NSTableView table = info.playerTableView;
		NSTableColumn column = (NSTableColumn) table.tableColumns().objectAtIndex(table.columnWithIdentifier("Player"));
		onEdt(() -> info.tableViewWillDisplayCell(table, cell, column, row));
		return set[0];
	}
}
