import com.apple.cocoa.application.NSApplication;

import javax.swing.AbstractButton;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as a user does (NSApplication.main loads the MainMenu nib on the event
 * thread), in a fresh temporary home and working folder. Surefire runs each test class in its own
 * JVM, so every class starts with new defaults, a new support folder and a fresh trial.
 */
abstract class LuxTestBase {
	/**
	 * Temporary home made per test class; tests that write board files put them under it.
	 */
	static File home;

	@BeforeAll
	static void startLux() throws Exception {
		home = Files.createTempDirectory("lux-test").toFile();
		// Set before the first Prefs call and before the program starts, so its defaults file and
		// support folder go into the temporary home.
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.dir", home.getPath());
		// No update check and a zero agent delay; PreferencesWindowTest reads these back as the
		// starting values.
		Prefs.putBoolean("updateCheck", false);
		Prefs.putFloat("agentDelay", 0);
		NSApplication.main(new String[0]);
		waitFor("the New Game window", () -> LuxController.shared() != null
			&& LuxController.shared().newGameWindow != null && LuxController.shared().newGameWindow.isVisible());
		onEdt(() -> {}); // the rest of the MainMenu nib's loading (UpdateController) is done
	}

	/** Runs on the event thread, as the user's clicks and the menus do, and returns the result. */
	static <T> T onEdt(Callable<T> call) throws Exception {
		// Slot 0 holds the result and slot 1 whatever the call threw, since the lambda cannot
		// assign locals or throw checked exceptions itself.
		Object[] result = new Object[2];
		EventQueue.invokeAndWait(() -> {
			// Throwable is caught so that assertion errors on the event thread also reach the test
			// thread.
			try { result[0] = call.call(); } catch (Throwable t) { result[1] = t; }
		});
		// Exceptions are rethrown as they are; an Error is wrapped in a RuntimeException.
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] != null) throw new RuntimeException((Throwable) result[1]);
		return (T) result[0];
	}

	static void onEdt(Runnable run) throws Exception {
		onEdt(() -> { run.run(); return null; });
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Polls every 50 ms on the test thread for up to 60 seconds; fail ends the wait by
		// throwing.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The newest game the program registered (GameController registers itself with addMe). */
	static GameController newestGame() {
		Object found = null;
		// The last GameController in the windows list wins, so "newest" rests on registration
		// order; null when no game is open.
		for (Object w : LuxController.shared().windows.toArray()) if (w instanceof GameController) found = w;
		return (GameController) found;
	}

	/** Sets the New Game window's seats (seat type titles, "None" for the rest) and board, then presses Start. */
	static GameController startFromNewGameWindow(String board, String... seats) throws Exception {
		LuxController lux = LuxController.shared();
		// Kept so the wait below accepts only a game other than one already open.
		GameController before = newestGame();
		onEdt(() -> {
			for (int i = 0; i < lux.seatType.length; i++)
				lux.seatType[i].selectItemWithTitle(i < seats.length ? seats[i] : "None");
			lux.boardPopUp.selectItemWithTitle(board);
			lux.start(null);
		});
		waitFor("a new game", () -> newestGame() != before && newestGame().doneCreation);
		return newestGame();
	}

	/** The showing modal alert (or alert sheet) of that title, or null. */
	static Dialog alert(String title) {
		// Only a showing Dialog with exactly that title matches.
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
		return null;
	}

	/** Clicks the button with that label inside c, as a user does. */
	static boolean press(Container c, String label) {
		// Depth first: the first button with exactly that label is clicked. False when none
		// matches, which callers may ignore.
		for (Component k : c.getComponents())
			if (k instanceof AbstractButton && label.equals(((AbstractButton) k).getText())) { ((AbstractButton) k).doClick(); return true; }
			else if (k instanceof Container && press((Container) k, label)) return true;
		return false;
	}

	static Object field(Object o, String name) {
		try {
			// Only fields declared on the object's own class are found, not inherited ones; a
			// missing field fails the test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Cards off, then Start on a Small map (countries picked, armies placed in turns of 4). */
	static GameController startWithoutCards(String... seats) throws Exception {
		// This preference stays set for later games in the same JVM.
		Prefs.putBoolean("useCards", false);
		return startFromNewGameWindow("Small", seats);
	}

	/** Waits for the human's move, or for enough. */
	static void humansTurn(GameController game, BooleanSupplier enough) throws Exception {
		LuxWorld w = game.world;
		// Index of the first Human seat, or -1 when there is none.
		int me = Arrays.asList(game.ops.playerTypes).indexOf("Human");
		waitFor("the human's move", () -> enough.getAsBoolean() || w.gamePhase >= 1 && w.currentPlayer == me
			&& (w.gamePhase < 3 || w.turnPhase == 0) && (Boolean) field(w, "stasisMode"));
	}

	/** Plays the human's moves as a user until enough: the first free country, this round's armies on one country, then
	 * each turn every army where the best attack starts and attacks till one side wins, moving everyone in, while they favour the human. */
	static void playUntil(GameController game, BooleanSupplier enough) throws Exception {
		LuxWorld w = game.world;
		int me = Arrays.asList(game.ops.playerTypes).indexOf("Human");
		while (true) {
			humansTurn(game, enough);
			if (enough.getAsBoolean()) return;
			int phase = w.gamePhase, first = 0;
			if (phase == 3) first = bestAttack(w, me)[0];
			else while (w.countries[first].getOwner() != (phase == 1 ? -1 : me)) first++;
			int place = first;
			onEdt(() -> game.countryClicked(place, true, false, 1)); // shift places every army
			// There are no attacks before phase 3, so go back to waiting.
			if (phase < 3) continue;
			// Attacks only while the attacker has strictly more armies; 5 against 5 stops.
			for (int[] a; (a = bestAttack(w, me)) != null && w.countries[a[0]].getArmies() > w.countries[a[1]].getArmies(); ) {
				if (enough.getAsBoolean()) return;
				int[] at = a;
				onEdt(() -> { game.countryClicked(at[0], false, false, 1); game.countryClicked(at[1], true, true, 1); });
			}
			if (enough.getAsBoolean()) return;
			if (bestAttack(w, me) != null) onEdt(() -> game.buttonEndTurn(null)); // else every enemy is out
		}
	}

	/** The human's country and the enemy next to it with the most armies more, as {from, to}; null when no enemy is left. */
	static int[] bestAttack(LuxWorld w, int me) {
		// Largest army difference wins and ties keep the first pair found: 8 against 3 (5) beats 6
		// against 2 (4). Codes are used as indexes into w.countries.
		int[] best = null;
		for (Country c : w.countries)
			for (Country n : c.getOwner() == me ? c.getAdjoiningList() : new Country[0])
				if (n.getOwner() != me && (best == null || c.getArmies() - n.getArmies() > w.countries[best[0]].getArmies() - w.countries[best[1]].getArmies()))
					best = new int[] {c.getCode(), n.getCode()};
		return best;
	}
}
