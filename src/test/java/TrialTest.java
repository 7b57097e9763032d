import com.apple.cocoa.application.NSButton;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The 20-game trial: counted per game, kept in the defaults, locked at 20 (Start, Next Map, Replay); registration only through the validator. */
class TrialTest extends LuxTestBase {
	@Test
	void theCountRisesPerGameAndStartIsRefusedAtTwentyWithTheTrialOverWindow() throws Exception {
		LuxController lux = LuxController.shared();
		assertTrue(lux.sharewareVersion);
		GameController game = startFromNewGameWindow("Small", "Human", "BoringAgent");
		assertFalse(game.ops.customBoard);
		assertEquals("Small", game.ops.boardSize);
		// The first click in a game raises the trial count by one.
		firstClicks(game);
		assertEquals(1, lux.sharewareCount);
		onEdt(() -> game.boardWindow.close());
		// a later start reads the stored count back
		Prefs.putInt("regCount4", 19);
		lux.setInitialSharewareCount();
		assertEquals(19, lux.sharewareCount);
		firstClicks(startFromNewGameWindow("Small", "Human", "BoringAgent"));
		assertEquals(20, lux.sharewareCount);
		// The count is written through to the defaults file at once.
		assertTrue(Files.readString(new File(home, ".lux-defaults.properties").toPath()).contains("regCount4=20"));
		GameController last = newestGame();
		LuxWorld world = last.world;
		Vector hand = world.agentsCards[0];
		for (NSButton button : new NSButton[] {last.buttonNextMap, last.buttonReplay}) { // the board still open moves on no more
			onEdt(() -> button.performClick(null));
			assertTrue(lux.sharewareOverWindow.isVisible());
			onEdt(() -> lux.sharewareOverWindow.orderOut(null));
		}
		assertSame(world, last.world); // no next map
		assertSame(hand, world.agentsCards[0]); // no replay
		onEdt(() -> last.boardWindow.close());
		waitFor("the New Game window", () -> lux.newGameWindow.isVisible());
		assertFalse(lux.sharewareOverWindow.isVisible());
		onEdt(() -> lux.start(null));
		// The refused start creates no game.
		assertNull(newestGame());
		assertTrue(lux.sharewareOverWindow.isVisible());
		assertTrue(lux.newGameWindow.isVisible());
	}

	/** Two country clicks, as a user's first clicks in a game; only the first one counts. */
	static void firstClicks(GameController game) throws Exception {
		// The second click must not raise the count again.
		onEdt(() -> { game.countryClicked(0, false, false, 1); game.countryClicked(1, false, false, 1); });
	}

	@Test
	void aMadeUpRegistrationCodeIsRefusedAndNothingIsStored() throws Exception {
		LuxController lux = LuxController.shared();
		onEdt(() -> {
			lux.regNameField.setStringValue("Jane Doe");
			lux.regCodeField.setStringValue("ABCD-1234-EFGH");
		});
		boolean[] done = {false};
		// invokeLater, not onEdt: the refusal alert is modal on the event thread, so waiting for
		// register to return would block before OK could be pressed.
		EventQueue.invokeLater(() -> { lux.register(null); done[0] = true; });
		waitFor("the refusal", () -> alert("Registration Failed") != null);
		onEdt(() -> press(alert("Registration Failed"), "OK"));
		// done is set only after the alert is answered and register has returned.
		waitFor("the register button's action to end", () -> done[0]);
		assertTrue(lux.sharewareVersion);
		assertNull(Prefs.get("regName"));
		assertNull(Prefs.get("regCode"));
	}
}
