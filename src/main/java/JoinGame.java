import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;

// The Join Network Game window: the server's address and your name.

public class JoinGame {
	
	private static JoinGame singleton;
	
	private NSWindow joinWindow;
	private NSTextField addressField;
	private NSTextField nameField;
	
	static void show() {
		// The window is made and its nib loaded once; later calls show the same one again.
		if ( singleton == null ) {
			singleton = new JoinGame();
			NSApplication.loadNibNamed( "JoinGame", singleton );
		}
		singleton.nameField.setStringValue( LuxController.shared().userName() );
		singleton.joinWindow.makeKeyAndOrderFront( singleton );
		// Counted each time it shows; windowWillClose takes it off.
		LuxController.shared().addMe( singleton.joinWindow );
	}
	
	public void join( Object sender ) {
		String name = nameField.stringValue().trim();
		// The trimmed name is stored under userName before the session starts.
		Prefs.put( "userName", name );
		// The chat window registers itself before this one closes, so closing brings up nothing else
		new NetBoss( addressField.stringValue().trim(), name );
		joinWindow.close();
	}
	
	public void cancel( Object sender ) {
		joinWindow.close();
	}
	
	public void windowWillClose( NSNotification aNotification ) {
		LuxController.shared().killMe( joinWindow );
	}
}
