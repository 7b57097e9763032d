import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;

import java.awt.Dialog;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Lux > Check for Updates against the web stand-in: a newer version opens the update window, the same one says so, no server is an error. */
class UpdateCheckTest extends LuxTestBase {
	@Test
	void aNewerVersionOpensTheUpdateWindowTheSameOneStoresTheDateAndNoServerKeepsIt() throws Exception {
		UpdateController updater = UpdateController.shared();
		Prefs.putBoolean("updateCheck", true); // the weekly check is due: loading the update window must not start another
		WebStandIn web = WebStandIn.start(0, "9.5", "Faster agents~New maps");
		// The proxy properties route the program's HTTP requests for any host to the local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + web.port());
		onEdt(() -> updater.checkForUpdate(null));
		waitFor("the update window", () -> window(updater) != null && window(updater).isVisible());
		NSWindow update = window(updater);
		assertEquals("9.5", ((NSTextField) field(updater, "updateVersionField")).stringValue());
		// The '~' in the change list becomes a line break.
		assertEquals("Faster agents\nNew maps", ((NSTextField) field(updater, "updateChangesField")).stringValue());
		assertEquals("version version=" + LuxController.luxVersion, web.log.get(0));
		// checking() is true while any thread is inside UpdateController.run.
		waitFor("the check to end", () -> !checking());
		assertSame(update, window(updater));
		// One request only: loading the update window did not start a second check.
		assertEquals(1, web.log.size());
		assertTrue(Prefs.getLong("updateCheckLastDate") > 0);
		onEdt(() -> press(update.contentView().component(), "Download"));
		assertFalse(update.isVisible());
		web.stop();

		WebStandIn same = WebStandIn.start(0, "" + LuxController.luxVersion, "");
		System.setProperty("http.proxyPort", "" + same.port());
		// Set back to 1 so a stored newer date shows that this check stored one.
		Prefs.putLong("updateCheckLastDate", 1);
		answer(updater, "No Updates");
		assertTrue(Prefs.getLong("updateCheckLastDate") > 1);
		assertSame(update, window(updater)); // no other update window
		same.stop();

		// The server is stopped, so the check fails and must leave the stored date at 1.
		Prefs.putLong("updateCheckLastDate", 1); // nobody answers now
		answer(updater, "Update Error");
		assertEquals(1, Prefs.getLong("updateCheckLastDate"));
		assertFalse(update.isVisible());
	}

	static NSWindow window(UpdateController updater) {
		return (NSWindow) field(updater, "updateNotifyWindow");
	}

	/** Checks as the menu item does and presses OK on the alert of that title; returns once the check has ended. */
	static void answer(UpdateController updater, String title) throws Exception {
		onEdt(() -> updater.checkForUpdate(null));
		waitFor(title, () -> alert(title) != null);
		Dialog alert = alert(title);
		onEdt(() -> press(alert, "OK"));
		waitFor("the check to end", () -> !checking());
	}

	static boolean checking() {
		// Every thread's stack is scanned, since the check runs on a thread of its own.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack) if (e.getClassName().equals("UpdateController") && e.getMethodName().equals("run")) return true;
		return false;
	}
}
