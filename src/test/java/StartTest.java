import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

	@Test
	void theThemesMenuListsEveryThemeFolderWithTheCurrentOneChecked() throws Exception {
		LuxController lux = LuxController.shared();
		// State 1 is the checked state.
		assertEquals(1, lux.usePicturesItem.state());
		new File(home, "Lux Support/Themes/Desert").mkdirs();
		onEdt(() -> lux.updateThemesMenu("Desert")); // as a board window becoming key does
		// The new Desert folder and the existing Ocean folder.
		assertEquals(2, lux.themesMenu.numberOfItems());
		// Only the current theme, Desert, is checked.
		assertEquals("Desert 1 Ocean 0", lux.themesMenu.itemAtIndex(0).title() + " " + lux.themesMenu.itemAtIndex(0).state()
			+ " " + lux.themesMenu.itemAtIndex(1).title() + " " + lux.themesMenu.itemAtIndex(1).state());
	}
}
