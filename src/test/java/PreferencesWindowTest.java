/*
 * Opens Preferences while a game is open and changes every control. It checks that the delay and
 * the border width reach the open board at once, while the other changes land in the LuxOptions
 * statics, the Prefs store and the defaults file only on close, and the next game reads them.
 * Reopening shows the saved values; Restore Defaults acts on the open board, and after another
 * close it puts the defaults back. showPrefs finds the controller as the delegate of the visible
 * window that it registers.
 */
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSWindow;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Preferences window: loads the defaults, acts on the open boards at once for the delay and border width, saves on close for the next game, restores the defaults. */
class PreferencesWindowTest extends LuxTestBase {
	@Test
	void changesSavedOnCloseAreWhatTheNextGameReadsAndRestoreDefaultsBringsThemBack() throws Exception {
		GameController open = startFromNewGameWindow("Small", "Human", "BoringAgent");
		PrefsController p = showPrefs();
		// startLux set updateCheck false and agentDelay 0, so both read 0 here.
		assertEquals(0, p.updateCheck.state()); // the harness's defaults
		assertEquals(0, p.agentDelay.intValue());
		assertEquals(7, p.countryBorderWidth.intValue());
		assertEquals(2, p.explosions.indexOfSelectedItem());
		assertTrue(p.cardTransfer.isEnabled());
		onEdt(() -> {
			p.perAttackClick.selectCellAtLocation(1, 0);
			p.armyAdvancement.selectCellAtLocation(1, 0);
			p.cardSequence.selectItemAtIndex(2);
			p.whenShowCards.selectItemAtIndex(3);
			p.explosions.selectItemAtIndex(4);
			// performClick toggles each box, so each one ends opposite to how it started; useCards
			// going off is what greys the card options.
			for (NSButton b : new NSButton[] {p.updateCheck, p.randomStartingPlayer, p.cycleSaved, p.noHumanSpeedup,
					p.cardTransfer, p.immediateCardCash, p.usePoofs, p.useSound, p.oneLessArmy, p.useCards})
				b.performClick(null);
			p.agentDelay.setFloatValue(250);
			// sendAction fires the field's action without closing the window, which is how the
			// open board gets the new value at once.
			p.agentDelay.sendAction();
			p.countryBorderWidth.setFloatValue(12);
			p.countryBorderWidth.sendAction();
		});
		assertCardOptionsEnabled(p, false);
		assertEquals(250, field(open.world, "delay")); // at once, on the open board
		assertEquals(12, field(open.luxView, "borderWidth"));
		assertEquals(0, Prefs.getInt("perAttackClick", 0)); // the rest waits for the close
		assertFalse(LuxOptions.attackTillDead);

		onEdt(() -> p.prefsWindow.performClose(null));
		assertFalse(p.prefsWindow.isVisible());
		assertTrue(LuxOptions.attackTillDead && LuxOptions.autoAdvance && LuxOptions.usePoofs);
		assertFalse(LuxOptions.useSound || LuxOptions.oneLessArmy);
		assertEquals(3, LuxOptions.whenShowCards);
		assertEquals(4, LuxOptions.explosions);
		assertTrue(Prefs.getBoolean("updateCheck", false) && Prefs.getBoolean("cycleSaved", false));
		assertFalse(Prefs.getBoolean("noHumanSpeedup", true));
		assertEquals(12, Prefs.getInt("countryBorderWidth", 0));
		// The defaults file sits in the temporary home and holds the delay written as a float.
		assertTrue(Files.readString(new File(home, ".lux-defaults.properties").toPath()).contains("agentDelay=250.0"));
		GameController next = startFromNewGameWindow("Small", "BoringAgent", "Human");
		assertArrayEquals(new String[] {"BoringAgent", "Human"}, next.ops.playerTypes); // no random starting player
		assertFalse(next.ops.useCards);
		// 2 is the index chosen in the card sequence pop-up.
		assertEquals(2, next.ops.cardSequence);
		assertTrue(next.ops.cardTransfer && next.ops.immediateCardCash);

		// Reopening returns the very same controller, so the checks below read the controls as
		// they were saved.
		assertSame(p, showPrefs()); // reopened with the saved values, the card options still greyed
		assertEquals(0, p.useCards.state());
		assertCardOptionsEnabled(p, false);
		assertEquals(1, p.perAttackClick.selectedRow());
		assertEquals(2, p.cardSequence.indexOfSelectedItem());
		assertEquals(250, p.agentDelay.intValue());
		assertEquals(0, p.useSound.state());
		// Restore Defaults acts on the open board at once, before any close: a delay of 400 and a
		// border width of 7.
		onEdt(() -> press(p.prefsWindow.contentView().component(), "Restore Defaults"));
		assertCardOptionsEnabled(p, true);
		assertEquals(400, field(open.world, "delay"));
		assertEquals(7, field(open.luxView, "borderWidth"));
		onEdt(() -> p.prefsWindow.performClose(null));
		// The LuxOptions statics change only after this second close.
		assertFalse(LuxOptions.attackTillDead || LuxOptions.autoAdvance || LuxOptions.usePoofs);
		assertTrue(LuxOptions.useSound && LuxOptions.oneLessArmy);
		assertEquals(0, LuxOptions.whenShowCards);
		assertEquals(2, LuxOptions.explosions);
		// currentOptions gives the options a new game would be started with.
		LuxOptions ops = LuxController.shared().currentOptions();
		assertTrue(ops.useCards);
		assertEquals(0, ops.cardSequence);
		assertFalse(ops.cardTransfer || ops.immediateCardCash);
		assertTrue(Prefs.getBoolean("randomStartingPlayer", false) && Prefs.getBoolean("noHumanSpeedup", false));
		assertEquals(400, Prefs.getFloat("agentDelay", 0));
	}

	/** Lux > Preferences..., as the menu sends it; the controller is the delegate of the window it registers. */
	static PrefsController showPrefs() throws Exception {
		onEdt(() -> LuxController.shared().showPreferences(null));
		// Returns the first visible window whose delegate is a PrefsController.
		for (Object w : LuxController.shared().windows)
			if (w instanceof NSWindow && ((NSWindow) w).delegate() instanceof PrefsController && ((NSWindow) w).isVisible())
				return (PrefsController) ((NSWindow) w).delegate();
		throw new AssertionError("no Preferences window");
	}

	static void assertCardOptionsEnabled(PrefsController p, boolean on) {
		assertEquals(on, p.cardSequence.isEnabled());
		assertEquals(on, p.whenShowCards.isEnabled());
		assertEquals(on, p.cardTransfer.isEnabled());
		assertEquals(on, p.immediateCardCash.isEnabled());
	}
}
