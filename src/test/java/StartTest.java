import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: MainMenu builds LuxController and UpdateController, the bundle's boards are copied, the New Game window opens. */
class StartTest extends LuxTestBase {
	@Test
	void startReachesTheNewGameWindowWithTheBoardsCopied() throws Exception {
		assertTrue(UpdateController.shared() != null);
		assertTrue(new File(home, "Lux Support/Boards/Random/Small0.luxb").exists());
		assertTrue(new File(home, "Lux Support/Boards/Saved/Three Isles.luxb").exists());
		assertTrue(LuxController.shared().newGameWindow.isVisible());
	}
}
