/*
 * Checks a web server for a newer release and opens the app's web pages, bundled help pages and
 * mail link in the system's default handlers. awakeFromNib makes the first instance the shared one
 * and, if the stored updateCheck flag allows it and more than a week has passed, starts a check.
 * checkForUpdate runs run() on a new thread, which fetches and parses the version reply and hands
 * a newer version to showUpdate on the main run loop through the updateVersion and
 * updateDescription fields. The About and update windows come from nibs loaded with this object as
 * owner, and those loads fill the outlet fields.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

public class UpdateController extends NSObject implements Runnable {
    static {
        // Calls LuxController.shared() first, then sets the base address that every server URL in
        // this class is built on.
        LuxController.shared(); LuxServer = "http://gamemaker.example/";
    }
    
    
    /**
     * Set to true when a check is started by any sender other than this object, such as a menu
     * item; it makes run() skip its start delay and show result and error alerts.
     */
    private boolean userRequest = false;
    /**
     * Outlets set when the UpdateAvailable nib loads with this object as owner; updateExists
     * writes the version and the change list into them.
     */
    private NSTextField updateChangesField;
    private NSTextField updateVersionField;
    // the newer version that the check found, for showUpdate on the main thread
    private float updateVersion;
    /**
     * Written on the checking thread together with updateVersion, just before the timer is queued.
     */
    private String updateDescription;
    
    /**
     * Outlet from the About nib; showAbout sets it to the running version on every call.
     */
    private NSTextField aboutScreenVersionString;
    
    /**
     * Set by the first awakeFromNib call and null until then.
     */
    private static UpdateController shared;
    static UpdateController shared() { return shared; }
    
    private static String LuxServer;

    /**
     * Filled by loading the About nib; showAbout uses its null state to load that nib only once.
     */
    private NSWindow aboutWindow;
    
    /**
     * Window from the UpdateAvailable nib; gotoLuxDownload closes it.
     */
    private NSWindow updateNotifyWindow;
    
    
    public void awakeFromNib() {
        // Loading the UpdateAvailable and About nibs with this owner calls this again: only the
        // first call, from MainMenu, checks.
        if (shared == this) return;
        shared = this;
        if (Prefs.getBoolean("updateCheck", true)) {
            Date today = new Date();
            long lastUpdateCheck = Prefs.getLong("updateCheckLastDate");
            // 7*24*60*60*1000 = 604,800,000 ms, which is small enough to compute in int before the
            // comparison with the long difference.
            long oneWeek = 7*24*60*60*1000;
            if (today.getTime()-lastUpdateCheck > oneWeek) {
                // Passing this keeps userRequest false, so an automatic check stays silent unless
                // an update is found.
                checkForUpdate(this);
            }
        }
    }
    
    public void checkForUpdate(Object sender) {
        // Menu and button actions pass their own sender, which marks the check as user-requested.
        if (sender != this) {
            userRequest = true;
        }
        // Each call starts its own thread, so the network request never blocks the caller.
        new Thread(this).start();
    }
    
    public void run() {
        try {
            // Lowers this thread's priority by one; automatic checks also wait two seconds before
            // connecting.
            Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 1);
            if (!userRequest) Thread.sleep(2*1000);
            
            // The running version goes in the query string, e.g. version=1.5 for a luxVersion of
            // 1.5f.
            URL currentVersionURL = new URL(LuxServer+"lux/version/?version="+LuxController.shared().luxVersion);
            
            String response = "";
            try (BufferedReader in = new BufferedReader(new InputStreamReader (currentVersionURL.openStream()))) {
                String inputLine;
                
                // Lines are joined with no separator, so a tag split across lines still matches.
                while ((inputLine = in.readLine()) != null) {
                    response += inputLine;
                }
            }
            
            // the response carries the latest version in <number> and its change list in <changes>
            int startChrs = response.indexOf("<number>") + 8;
            int endChrs = response.indexOf("</number>");
            // Adding 8 skips the text <number> itself: for <number>1.6</number> the substring is
            // 1.6, which parses to 1.6f. A missing tag gives a bad range or a parse error, which
            // ends in the catch below.
            float current = Float.parseFloat(response.substring(startChrs, endChrs));
            
            float myVersion = LuxController.shared().luxVersion;
            // Only a strictly greater version counts; an equal or older one shows the no-updates
            // alert when the check was user-requested.
            if (current > myVersion) {
                startChrs = response.indexOf("<changes>") + 9;
                endChrs = response.indexOf("</changes>");
                // Adding 9 skips <changes>; each ~ in the change list becomes a line break in the
                // text field.
                String description = response.substring(startChrs, endChrs).replace('~', '\n');
                // the window is loaded and shown on the main thread, not on this one
                updateVersion = current;
                updateDescription = description;
                // A zero-delay, non-repeating timer on the main run loop makes showUpdate run on
                // the main thread; the values reach it through the two fields set just above.
                LuxController.mainRunLoop.addTimerForMode(new NSTimer(0d, this, new NSSelector("showUpdate", new Class[] {}), null, false), "NSDefaultRunLoopMode");
            }
            else {
                if (userRequest) {
                    NSAlertPanel.runAlert("No Updates", "There are no updates available for Lux at this time.", "OK", null, null);
                }
            }
            
            // Reached only after the reply was parsed, so a failed check keeps the old date and
            // the next automatic check tries again.
            Date today = new Date();
            Prefs.putLong("updateCheckLastDate", today.getTime());			
        }
        catch (Exception e) {
            // Any failure, network or parsing, is printed; only user-requested checks also show an
            // alert.
            if (userRequest) {
                NSAlertPanel.runAlert("Update Error", "There was an error checking for updates. Make sure you are connected to the internet and try again.", "OK", null, null);
            }
            System.out.println("Lux -> error checking for updates:");
            System.out.println(e);
        }
    }
    
    
    /**
     * Runs on the main thread through the timer queued in run().
     */
    void showUpdate() {
        updateExists(updateVersion, updateDescription);
    }

    public void updateExists(float current, String description) {
        // Loading the nib connects the outlets that the next three lines write to.
        NSApplication.loadNibNamed("UpdateAvailable", this);
        updateVersionField.setStringValue(""+current);
        updateChangesField.setStringValue(description);
        updateNotifyWindow.makeKeyAndOrderFront(this);
        LuxController.beep();
    }
    
    
    public void gotoLuxDownload(Object sender) {
        // Closes the update window before opening the download page.
        updateNotifyWindow.performClose(this);
        openURL(LuxServer+"lux/download/");
    }

    public void gotoLuxBuy(Object sender) {
        openURL(LuxServer+"lux/buy/");
    }
    
    public void gotoForums(Object sender) {
        openURL(LuxServer+"forums/");
    }

    public void gotoRankings(Object sender) {
        openURL(LuxServer+"rankings/");
    }
    
    public void gotoBugReport(Object sender) {
        openURL(LuxServer+"lux/bugreport/");
    }
    
    public void gotoFeatureRequest(Object sender) {
        openURL(LuxServer+"lux/featurerequest/");
    }
    
    public void gotoLuxHomepage(Object sender) {
        openURL(LuxServer+"lux/");
    }
    
    public void gotoSillysoftHomepage(Object sender) {
        openURL(LuxServer);
    }
    
    public void gotoDustin(Object sender) {
        openURL(LuxServer+"lux/member-a");
    }

    public void gotoNeale(Object sender) {
        openURL(LuxServer+"lux/member-b");
    }


    public void gotoAI(Object sender) {
        openURL(LuxServer+"sdk/");
    }

    public void gotoMaps(Object sender) {
        openURL(LuxServer+"lux/maps/");
    }

    public void gotoThemes(Object sender) {
        openURL(LuxServer+"lux/themes/");
    }


    public void notesRelease(Object sender) {
        // Builds a file URL to a page inside the Resources folder of the app bundle.
        openURL("file://"+NSBundle.mainBundle().bundlePath()+"/Contents/Resources/release.html");
    }

    public void notesPrefs(Object sender) {
        openURL("file://"+NSBundle.mainBundle().bundlePath()+"/Contents/Resources/prefs.html");
    }

    public void notesRules(Object sender) {
        openURL("file://"+NSBundle.mainBundle().bundlePath()+"/Contents/Resources/rules.html");
    }
    
    
    
    
    public void sendEmail(Object sender) {
        openURL("mailto:support@gamemaker.example");
    }


    /**
     * Any exception, such as a malformed address rejected by new URL, is printed with the address
     * and followed by a beep; nothing is thrown to the caller.
     */
    public static void openURL(String urlString) {
        try {
            NSWorkspace workspace = NSWorkspace.sharedWorkspace();
            URL url = new URL(urlString);
            workspace.openURL(url);
        }
        catch (Exception e) {
            System.out.println("Lux -> error trying to open URL ("+urlString+")");
            LuxController.beep();
        }
    }
    
    
    public void showAbout(Object sender) {
        // The nib load fills aboutWindow, so later calls reuse the same window.
        if (aboutWindow == null) {
            NSApplication.loadNibNamed("About", this);
        }
        
        aboutScreenVersionString.setStringValue("Version "+LuxController.shared().luxVersion);
        
        aboutWindow.makeKeyAndOrderFront(this);
    }
    
    
    public void toggleUpdateCheck(NSButton sender) {
        // Stores the checkbox state as an int under the key that awakeFromNib reads.
        Prefs.putInt("updateCheck", sender.state());
    }
    
    
    

    /**
     * Window delegate callbacks that pass the window to LuxController when it becomes main and
     * when it closes.
     */
    public void windowDidBecomeMain(NSNotification notification)   {
        LuxController.shared().addMe(notification.object());
    }
    
    public void windowWillClose(NSNotification notification) {
        LuxController.shared().killMe(notification.object());
    }


}
