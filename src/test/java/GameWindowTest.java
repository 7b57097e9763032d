/*
 * Drives the game window as a user would: clicks on countries, the bar's buttons and the Save and
 * Resize Board sheets, with each call made on the event thread through onEdt. A human plays a
 * BoringAgent on a Small board while the tests read the world's phases, cards and armies to check
 * each step. One test plays a game to its end, then uses the Replay, Next Map and New Game
 * buttons. Another records the tutorial's tips, and the last checks the sheets' name and number
 * errors and then plays the saved boards. submit enters text in a sheet, presses a button and
 * reports the alert that comes up.
 */
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The game window: a game played through GameController's own calls, the after-game buttons, the tutorial's tips, the Save and Resize Board sheets. */
class GameWindowTest extends LuxTestBase {
	@Test
	void aHumanPicksPlacesCashesAttacksAndWinsThenReplaysMovesOnAndLeaves() throws Exception {
		// Restarting the tutorial makes the welcome tip show again, even after an earlier test
		// used it.
		onEdt(() -> LuxController.shared().restartTutorial(null)); // the other test's games used the first tips
		GameController game = startFromNewGameWindow("Small", "Human", "BoringAgent"); // countries picked, armies in turns of 4
		LuxWorld w = game.world;
		BottomBarView bar = game.bottomBarView;
		// The seats may be rotated so a random one goes first, so the human's seat is found from
		// guiControl.
		int me = game.ops.guiControl[0] ? 0 : 1;
		boolean cashed = false;
		assertSame(bar, game.buttonNextMap.superview());
		while (true) {
			// stasisMode is private and read by reflection; it being true on the human's turn is
			// taken as the game waiting for a click.
			waitFor("the human's move", () -> w.gamePhase == 4 || w.currentPlayer == me && (Boolean) field(w, "stasisMode"));
			// Ends at game over, or once the other player holds no country in the playing phase.
			if (w.gamePhase == 4 || w.gamePhase == 3 && !BoardHelper.playerIsStillInTheGame(1 - me, w.countries)) break;
			if (w.gamePhase < 3) {
				if (game.buttonEndTurn.superview() == null)
					assertTrue(game.luxView.helperText.startsWith("Welcome to Lux."), game.luxView.helperText);
				int c = 0;
				while (w.countries[c].getOwner() != (w.gamePhase == 1 ? -1 : me)) c++;
				int pick = c;
				onEdt(() -> game.countryClicked(pick, true, false, 1)); // a pick, or all of this round's armies
				assertSame(bar, game.buttonEndTurn.superview());
				assertNull(game.buttonNextMap.superview());
				continue;
			}
			if (!cashed) // a set, handed out as for countries taken
				while (!Card.containsASet(w.getCurrentPlayerCards())) w.givePlayerCard(me);
			// Later turns cash only when cards mode came on by itself.
			if (!cashed || game.luxView.cardsMode()) { // shown by the Cards button, or on their own at five
				int cards = w.getCurrentPlayerCards().length, flux = bar.getFluxArmies(), value = game.getNextCardSetValue();
				if (!game.luxView.cardsMode()) onEdt(() -> game.buttonCards(null));
				assertTrue(game.luxView.cardsMode());
				assertTrue(game.buttonCashSet.isEnabled());
				assertSame(bar, game.buttonCashSet.superview());
				onEdt(() -> game.buttonCashSet(null));
				assertFalse(game.luxView.cardsMode());
				assertEquals(cards - 3, w.getCurrentPlayerCards().length);
				// Cashing adds the value of the next card set to the armies left to place.
				assertEquals(flux + value, bar.getFluxArmies());
				assertEquals("Cards (" + (cards - 3) + ")", game.buttonCards.title());
				assertSame(bar, game.buttonEndTurn.superview());
				cashed = true;
			}
			// bestAttack gives an attacker and defender pair; its attacker gets every army.
			int base = bestAttack(w, me)[0];
			onEdt(() -> game.countryClicked(base, true, false, 1)); // shift places every army
			assertEquals(0, bar.getFluxArmies());
			assertEquals(2, w.turnPhase);
			// Attacks only while the attacker has at least two more armies than the defender.
			for (int[] at; (at = bestAttack(w, me)) != null && w.countries[at[0]].getArmies() > w.countries[at[1]].getArmies() + 1; ) {
				int a = at[0], d = at[1];
				// select, then command (till one side wins) and shift (move everyone in)
				onEdt(() -> { game.countryClicked(a, false, false, 1); game.countryClicked(d, true, true, 1); });
				assertEquals(2, w.turnPhase);
			}
			if (!BoardHelper.playerIsStillInTheGame(1 - me, w.countries)) break;
			onEdt(() -> game.buttonFortify(null));
			assertEquals(3, w.turnPhase);
			// The Fortify button is disabled once fortifying has begun.
			assertFalse(game.buttonFortify.isEnabled());
			onEdt(() -> game.buttonEndTurn(null));
		}
		waitFor("game over", () -> w.gamePhase == 4 && game.buttonReplay.superview() == bar);
		assertTrue(cashed);
		assertTrue(((String) field(game.luxView, "gameOverText")).startsWith("The Winner...\n\t\t" + game.ops.playerNames[me] + "\n"));
		assertSame(bar, game.buttonNewGame.superview());
		assertSame(bar, game.buttonNextMap.superview());
		assertNull(game.buttonEndTurn.superview());

		String board = game.ops.boardName();
		Vector deck = (Vector) field(w, "cardDeck");
		// Counts every card in the deck and both hands before the replay.
		int cards = deck.size() + w.agentsCards[0].size() + w.agentsCards[1].size();
		assertTrue(cards > deck.size());
		onEdt(() -> game.buttonReplay.performClick(null));
		// Replay keeps the same world object and returns it to phase 1.
		waitFor("the same map again", () -> w.gamePhase == 1 && game.world == w);
		assertEquals(cards, deck.size()); // the players' cards went back into the deck
		assertNull(game.buttonReplay.superview());
		assertNull(field(game.luxView, "gameOverText"));
		assertEquals(board, game.ops.boardName());
		onEdt(() -> game.buttonNextMap.performClick(null));
		// Next Map builds a new world on the same size.
		waitFor("a new map", () -> game.world != w && game.world.gamePhase == 1);
		assertEquals("Small", game.ops.boardSize);
		onEdt(() -> game.buttonNewGame.performClick(null)); // its own action, though only game over shows it
		waitFor("the New Game window", () -> LuxController.shared().newGameWindow.isVisible());
		// Leaving through New Game removes the game.
		assertNull(newestGame());
	}

	@Test
	void aFirstGameShowsTheTipsInTurnAndStopKeepsThemOffForTheNextGame() throws Exception {
		onEdt(() -> LuxController.shared().restartTutorial(null));
		GameController game = startFromNewGameWindow("Small", "Human", "BoringAgent");
		// The first word of each tip, in the order shown, until the human first takes a country.
		assertEquals(List.of("Welcome", "When", "The", "Once", "You", "It", "Now", "Huzzah!!!"), tipsTillTheFirstConquest(game));
		onEdt(() -> { LuxController.shared().stopTutorial(null); game.boardWindow.close(); });
		GameController next = startFromNewGameWindow("Small", "Human", "BoringAgent");
		// After stopTutorial the next game shows no tips at all.
		assertEquals(List.of(), tipsTillTheFirstConquest(next));
		onEdt(() -> next.boardWindow.close());
	}

	/** The first word of each tip the human saw (not whose turn it is), in turn, till the human took a country. */
	static List<String> tipsTillTheFirstConquest(GameController game) throws Exception {
		List<String> tips = new ArrayList<>();
		playUntil(game, () -> {
			// String.valueOf makes a null helper text the word "null" rather than throwing.
			String tip = String.valueOf(game.luxView.helperText), word = tip.split(" ")[0];
			// Texts ending in "'s turn" only name the player, and a tip seen again is not added
			// twice.
			if (!tip.endsWith("'s turn") && !tips.contains(word)) tips.add(word);
			return game.world.tookOverACountry();
		});
		return tips;
	}

	@Test
	void saveAndResizeRefuseEmptyAndDotNamesResizeNumbersATakenNameAndTheSavedBoardsPlay() throws Exception {
		GameController game = startFromNewGameWindow("Small", "Human", "BoringAgent");
		File saved = new File(home, "Lux Support/Boards/Saved");
		int countries = game.world.countries.length;
		onEdt(() -> game.saveBoard(null));
		assertTrue(game.saveSheet.isVisible());
		// The save sheet offers the size and board number as its name, such as Small3.
		assertEquals("Small" + game.ops.boardNumber, game.saveTextField.stringValue());
		String nameError = "Name Error: You must enter a name for the board", dotError = "Name Error: The filename may not start with a period";
		// A name of just a space is refused as empty.
		assertEquals(nameError, submit(game.saveSheet, game.saveTextField, " ", "Save"));
		assertEquals(dotError, submit(game.saveSheet, game.saveTextField, ".mine", "Save"));
		assertNull(submit(game.saveSheet, game.saveTextField, "Mine", "Save"));
		// The saved board is byte for byte the random board file it came from.
		assertEquals(-1, Files.mismatch(new File(saved, "Mine.luxb").toPath(),
			new File(home, "Lux Support/Boards/Random/Small" + game.ops.boardNumber + ".luxb").toPath()));
		// Saving selects the new board in the New Game window's menu.
		assertEquals("Mine", LuxController.shared().boardPopUp.titleOfSelectedItem());

		onEdt(() -> game.resizeBoard(null));
		// The resize sheet offers "resized" plus the same name.
		assertEquals("resized Small" + game.ops.boardNumber, game.resizeNameField.stringValue());
		onEdt(() -> game.resizeNumberField.setStringValue("half"));
		assertEquals("Number Error: You must enter only a number in the Resize To field", submit(game.resizeSheet, game.resizeNameField, "Half", "Save"));
		onEdt(() -> game.resizeNumberField.setStringValue("50"));
		assertEquals(nameError, submit(game.resizeSheet, game.resizeNameField, "", "Save"));
		assertEquals(dotError, submit(game.resizeSheet, game.resizeNameField, ".half", "Save"));
		assertNull(submit(game.resizeSheet, game.resizeNameField, "Half", "Save"));
		// At 50 percent the Small 600 by 400 map is saved as 300 by 200.
		assertTrue(Files.readString(new File(saved, "Half.luxb").toPath()).contains("<height>200</height>\n<width>300</width>"));
		for (String name : new String[] {"Half", "Never"}) { // a taken name gets a number; Cancel saves nothing
			onEdt(() -> game.resizeBoard(null));
			assertNull(submit(game.resizeSheet, game.resizeNameField, name, name.equals("Half") ? "Save" : "Cancel"));
		}
		// The second save under Half was numbered Half.1 rather than overwriting it.
		assertTrue(new File(saved, "Half.1.luxb").exists());
		assertFalse(new File(saved, "Never.luxb").exists());

		onEdt(() -> game.boardWindow.close());
		GameController half = startFromNewGameWindow("Half", "Human", "BoringAgent");
		assertTrue(half.ops.customBoard);
		assertEquals(countries, half.world.countries.length);
		// The saved half board plays at its own width of 300.
		assertEquals(300, half.luxView.frame().width());
		onEdt(() -> half.saveBoard(null)); // a saved board is not saved again
		waitFor("Double Trouble", () -> alert("Double Trouble") != null);
		onEdt(() -> press(alert("Double Trouble"), "OK"));
		// Saving a saved board raises the Double Trouble alert and never creates the save sheet.
		assertNull(half.saveSheet);
		onEdt(() -> half.boardWindow.close());
	}

	/** Puts text in the sheet's field and presses its button as a user; answers the alert that comes up with "title: message", else null once the sheet is gone. */
	static String submit(NSWindow sheet, NSTextField field, String text, String button) throws Exception {
		onEdt(() -> field.setStringValue(text));
		// Pressed with invokeLater, because the modal alert would block an onEdt call until it
		// closes.
		EventQueue.invokeLater(() -> press(sheet.contentView().component(), button)); // the alert is modal
		// Either result ends the wait: the sheet closed, or an error alert came up.
		waitFor("an alert or the sheet to close", () -> !sheet.isVisible() || alert() != null);
		String said = onEdt(() -> {
			JDialog d = alert();
			if (d == null) return null;
			press(d, "OK");
			// Reports the alert as "title: message", in the form the tests compare against.
			return d.getTitle() + ": " + ((JTextComponent) ((JOptionPane) d.getContentPane()).getMessage()).getText();
		});
		// An empty call on the event thread waits until the button's action, held up by the alert,
		// has ended.
		onEdt(() -> {}); // the button's action has ended
		// The sheet must stay open exactly when an alert was answered.
		assertEquals(said != null, sheet.isVisible());
		return said;
	}

	static JDialog alert() {
		// Looks for a Name Error alert first, then a Number Error alert.
		JDialog d = (JDialog) alert("Name Error");
		return d != null ? d : (JDialog) alert("Number Error");
	}
}
