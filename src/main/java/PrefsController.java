/*
 * Runs the preferences window as one lazily created object. show builds it on first use, loading
 * the Preferences nib with it as owner so the outlet fields get connected, and then opens the
 * window. openPrefs copies stored values from Prefs into the controls. windowShouldClose writes
 * every control back, syncs Prefs and calls LuxOptions.reloadStatics. useCardsSwitch keeps the
 * card controls enabled only while useCards is on, and restoreDefaults resets the controls to the
 * same defaults that openPrefs falls back to.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSSlider;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSObject;

public class PrefsController extends NSObject {

    /**
     * Outlet fields, filled in by the nib connections the constructor makes; the only one the code
     * assigns itself is countryBorderWidth, in setCountryBorderWidth.
     */
    NSWindow prefsWindow;
    NSButton updateCheck;
    NSButton cycleSaved;
    NSButton randomStartingPlayer;
    NSMatrix perAttackClick;
    NSMatrix armyAdvancement;
    NSButton useCards;
    NSPopUpButton cardSequence;
    NSTextField cardSequenceWords;
    NSButton cardTransfer;
    NSButton immediateCardCash;
    NSPopUpButton whenShowCards;
    NSTextField whenShowCardsWords;
    NSPopUpButton explosions;
    NSSlider agentDelay;
    NSButton noHumanSpeedup;
    NSSlider countryBorderWidth;
    NSButton usePoofs;
    NSButton useSound;
    NSButton oneLessArmy;

    private static PrefsController singleton;

    private PrefsController() {
        // Loading with this object as owner connects the outlets and action methods, so every
        // other method relies on the constructor having run.
        NSApplication.loadNibNamed("Preferences", this);
    }
    public void awakeFromNib() {
	System.out.println("Lux -> initialize the prefs window");
    }

    /** Use this factory method - if the singleton has not been alloced, it
     * will allocate it - the result is you save memory unless this is used.
     */    
    public static void show() {
        if (singleton == null) {
            singleton = new PrefsController();
        }
        singleton.openPrefs(singleton);
    }
    
    public void openPrefs(Object sender) {
	// A window that is already on screen is only brought to the front, without reloading values,
	// so edits not yet saved by closing are kept.
	if (prefsWindow.isVisible()) {
	    prefsWindow.makeKeyAndOrderFront(this);
	    return;
	}

        randomStartingPlayer.setState(Prefs.getBoolean("randomStartingPlayer", true) ? 1 : 0);
        updateCheck.setState(Prefs.getBoolean("updateCheck", true) ? 1 : 0);
        agentDelay.setFloatValue(Prefs.getFloat("agentDelay", 400));
	// The border width slider may be null; each use of it in this class is checked first and
	// skipped when it is.
	if (countryBorderWidth != null) {
	    countryBorderWidth.setFloatValue(Prefs.getInt("countryBorderWidth", 7));
	} else {
	    System.out.println("Lux -> openPrefs hit with (countryBorderWidth == null). Will try to compensate for it");
	}
        perAttackClick.selectCellAtLocation(Prefs.getInt("perAttackClick", 0), 0);
        armyAdvancement.selectCellAtLocation(Prefs.getInt("armyAdvancement", 0), 0);
        useCards.setState(Prefs.getBoolean("useCards", true) ? 1 : 0);
        cardSequence.selectItemAtIndex(Prefs.getInt("cardSequence", 0));
        explosions.selectItemAtIndex(Prefs.getInt("explosions", 2));
        cardTransfer.setState(Prefs.getBoolean("cardTransfer", false) ? 1 : 0);
        immediateCardCash.setState(Prefs.getBoolean("immediateCardCash", false) ? 1 : 0);
        whenShowCards.selectItemAtIndex(Prefs.getInt("whenShowCards", 0));
        // Runs after the card controls are loaded, so their enabled state matches the stored
        // useCards value.
        useCardsSwitch(this);
        cycleSaved.setState(Prefs.getBoolean("cycleSaved", false) ? 1 : 0);
        noHumanSpeedup.setState(Prefs.getBoolean("noHumanSpeedup", true) ? 1 : 0);
        usePoofs.setState(Prefs.getBoolean("usePoofs", false) ? 1 : 0);
        oneLessArmy.setState(Prefs.getBoolean("oneLessArmy", true) ? 1 : 0);
        useSound.setState(Prefs.getBoolean("useSound", true) ? 1 : 0);

        prefsWindow.makeKeyAndOrderFront(this);
        LuxController.shared().addMe(prefsWindow);
    }
    public void setDelay(Object sender) {
        // The slider value is cut to an int, so 400.7 becomes 400; the delay is applied at once
        // rather than when the window closes.
        LuxWorld.setDelay((int) agentDelay.floatValue());
    }
    public boolean windowShouldClose(NSWindow sender) {
        // Switch states are 1 for on and 0 for off; these keys are written as that number with
        // putInt, while the last five are written as booleans from state() == 1.
        Prefs.putInt("randomStartingPlayer", randomStartingPlayer.state());
        Prefs.putInt("updateCheck", updateCheck.state());
        Prefs.putFloat("agentDelay", agentDelay.floatValue());
	if (countryBorderWidth != null) {
	    Prefs.putInt("countryBorderWidth", countryBorderWidth.intValue());
	}
        Prefs.putInt("perAttackClick", perAttackClick.selectedRow());
        Prefs.putInt("armyAdvancement", armyAdvancement.selectedRow());
        Prefs.putInt("useCards", useCards.state());
        Prefs.putInt("cardSequence", cardSequence.indexOfSelectedItem());
        Prefs.putInt("explosions", explosions.indexOfSelectedItem());
        Prefs.putInt("cardTransfer", cardTransfer.state());
        Prefs.putInt("immediateCardCash", immediateCardCash.state());
        Prefs.putInt("whenShowCards", whenShowCards.indexOfSelectedItem());
        Prefs.putBoolean("cycleSaved", cycleSaved.state() == 1);
        Prefs.putBoolean("noHumanSpeedup", noHumanSpeedup.state() == 1);
        Prefs.putBoolean("usePoofs", usePoofs.state() == 1);
        Prefs.putBoolean("oneLessArmy", oneLessArmy.state() == 1);
        Prefs.putBoolean("useSound", useSound.state() == 1);

	// Values are synced first, then options are reloaded and the window is dropped from
	// LuxController; returning true lets it close.
	Prefs.sync();
        LuxOptions.reloadStatics();
        LuxController.shared().killMe(prefsWindow);
        return true;
    }
    public void useCardsSwitch(Object sender) {
        // State 0 means the box is off, so the card controls are disabled and their labels greyed;
        // any other state enables them and sets the labels back to black.
        if (useCards.state() == 0) {
            cardSequence.setEnabled(false);
            cardSequenceWords.setTextColor(NSColor.lightGrayColor());
            cardTransfer.setEnabled(false);
            immediateCardCash.setEnabled(false);
            whenShowCards.setEnabled(false);
            whenShowCardsWords.setTextColor(NSColor.lightGrayColor());
        } else {
            cardSequence.setEnabled(true);
            cardSequenceWords.setTextColor(NSColor.blackColor());
            cardTransfer.setEnabled(true);
            immediateCardCash.setEnabled(true);
            whenShowCards.setEnabled(true);
            whenShowCardsWords.setTextColor(NSColor.blackColor());
        }
    }
    public void restoreDefaults(Object sender) {
        // These defaults match the fallbacks in openPrefs; only the delay and border width take
        // effect at once through their action methods, and the rest are saved when the window
        // closes.
        randomStartingPlayer.setState(1);
        updateCheck.setState(1);
        agentDelay.setFloatValue(400);
        setDelay(agentDelay);
	if (countryBorderWidth != null) {
	    countryBorderWidth.setIntValue(7);
	    setCountryBorderWidth(countryBorderWidth);
	}
        perAttackClick.selectCellAtLocation(0, 0);
        armyAdvancement.selectCellAtLocation(0, 0);
        useCards.setState(1);
        cardSequence.selectItemAtIndex(0);
        explosions.selectItemAtIndex(2);
        cardTransfer.setState(0);
        immediateCardCash.setState(0);
        whenShowCards.selectItemAtIndex(0);
        useCardsSwitch(this);
        cycleSaved.setState(0);
        noHumanSpeedup.setState(1);
        usePoofs.setState(0);
        oneLessArmy.setState(1);
        useSound.setState(1);
    }
    public void notesPrefs(Object sender) {
	UpdateController.shared().notesPrefs(sender);
    }
    int lastBorderWidth = -1;
    /**
     * Keeps the sender as the slider outlet, then passes its int value to LuxController only when
     * it differs from lastBorderWidth.
     */
    public void setCountryBorderWidth(NSSlider sender) {
	countryBorderWidth = sender;
	int w = sender.intValue();
	if (w != lastBorderWidth) {
	    LuxController.shared().setBorderWidth(w);
	}
    }	
}
