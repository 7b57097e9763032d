/*
 * Checks what the New Game window hands to a game and how Next Map moves through the saved boards.
 * The first test types seat names, picks the initial-choice matrices and seat types, starts
 * through startFromNewGameWindow, and compares the game's LuxOptions; it then closes the board and
 * waits for the window to return. The second copies a saved board, rebuilds the board menu, and
 * turns the cycleSaved preference on and off around calls to nextMap.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The New Game window: what it passes to the game, Next Map through the board list. */
class NewGameTest extends LuxTestBase {
	@Test
	void startPassesTheSeatsBoardAndInitialChoicesAndTheLastClosedGameBringsTheWindowBack() throws Exception {
		LuxController lux = LuxController.shared();
		Prefs.putBoolean("randomStartingPlayer", false);
		onEdt(() -> {
			lux.seatName[0].setStringValue("Alice");
			lux.seatName[1].setStringValue("Bob");
			// A blank name: the expected playerNames show that this seat takes its type's name
			// instead.
			lux.seatName[2].setStringValue(" ");
			lux.initialCountriesMatrix.selectCellAtLocation(1, 0);
			lux.initialArmiesMatrix.selectCellAtLocation(2, 0);
		});
		GameController game = startFromNewGameWindow("Three Isles", "Human", "BoringAgent", "Easy Computer");
		LuxOptions ops = game.ops;
		// Easy Computer resolves to one of the easyAgents, so the test reads which one was chosen
		// rather than naming it.
		assertTrue(lux.easyAgents.contains(ops.playerTypes[2]), ops.playerTypes[2]);
		assertArrayEquals(new String[] {"Human", "BoringAgent", ops.playerTypes[2]}, ops.playerTypes);
		assertArrayEquals(new String[] {"Alice", "Bob", ops.playerTypes[2]}, ops.playerNames);
		assertArrayEquals(new boolean[] {true, false, false}, ops.guiControl);
		assertTrue(ops.customBoard);
		assertEquals("Three Isles", ops.customName);
		assertTrue(ops.initialCountries);
		assertEquals(2, ops.initialArmies);
		assertFalse(lux.newGameWindow.isVisible());
		onEdt(() -> game.boardWindow.close());
		waitFor("the New Game window back", () -> lux.newGameWindow.isVisible());
		assertNull(newestGame());
	}

	@Test
	void nextMapMovesThroughTheSavedBoardsWithCycleSavedWhileStartPlaysTheBoardShown() throws Exception {
		LuxController lux = LuxController.shared();
		File saved = new File(home, "Lux Support/Boards/Saved");
		// With the copy in place and cycleSaved on, Next Map goes from Three Isles to Twin Isles
		// and back to Three Isles.
		Files.copy(new File(saved, "Three Isles.luxb").toPath(), new File(saved, "Twin Isles.luxb").toPath());
		onEdt(() -> lux.buildSavedBoardMenu("Twin Isles.luxb")); // as Save Board does
		assertEquals("Twin Isles", lux.boardPopUp.titleOfSelectedItem());
		Prefs.putBoolean("cycleSaved", true);
		GameController game = startFromNewGameWindow("Three Isles", "Human", "BoringAgent");
		assertEquals("Three Isles", game.ops.customName);
		assertEquals("Twin Isles", nextMap(game));
		assertEquals("Three Isles", nextMap(game));
		Prefs.putBoolean("cycleSaved", false);
		// With cycleSaved off, Next Map keeps the board it has.
		assertEquals("Three Isles", nextMap(game));
		Prefs.putBoolean("cycleSaved", true);
		onEdt(() -> game.boardWindow.close());
		// Start plays the board the pop-up shows, whatever Next Map last loaded.
		assertEquals("Three Isles", startFromNewGameWindow("Three Isles", "Human", "BoringAgent").ops.customName);
		onEdt(() -> newestGame().boardWindow.close());
	}

	/** Presses Next Map before the first click, as a user skipping a map does, and gives the new board's name. */
	static String nextMap(GameController game) throws Exception {
		// Clearing the flag first makes the wait below see the new board's creation instead of the
		// old board's finished flag.
		game.doneCreation = false;
		onEdt(() -> game.buttonNextMap(null));
		waitFor("the next map", () -> game.doneCreation);
		return game.ops.boardName();
	}
}
