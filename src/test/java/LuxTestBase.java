import com.apple.cocoa.application.NSApplication;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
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
	static File home;

	@BeforeAll
	static void startLux() throws Exception {
		home = Files.createTempDirectory("lux-test").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.dir", home.getPath());
		Prefs.putBoolean("updateCheck", false);
		Prefs.putFloat("agentDelay", 0);
		NSApplication.main(new String[0]);
		waitFor("the New Game window", () -> LuxController.shared() != null
			&& LuxController.shared().newGameWindow != null && LuxController.shared().newGameWindow.isVisible());
		onEdt(() -> {}); // the rest of the MainMenu nib's loading (UpdateController) is done
	}

	/** Runs on the event thread, as the user's clicks and the menus do, and returns the result. */
	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[2];
		EventQueue.invokeAndWait(() -> {
			try { result[0] = call.call(); } catch (Throwable t) { result[1] = t; }
		});
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] != null) throw new RuntimeException((Throwable) result[1]);
		return (T) result[0];
	}

	static void onEdt(Runnable run) throws Exception {
		onEdt(() -> { run.run(); return null; });
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The newest game the program registered (GameController registers itself with addMe). */
	static GameController newestGame() {
		Object found = null;
		for (Object w : LuxController.shared().windows) if (w instanceof GameController) found = w;
		return (GameController) found;
	}

	/** Sets the New Game window's seats (seat type titles, "None" for the rest) and board, then presses Start. */
	static GameController startFromNewGameWindow(String board, String... seats) throws Exception {
		LuxController lux = LuxController.shared();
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
}
