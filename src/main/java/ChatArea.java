import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;

// The chat of a network session: a scrolling text of the printed lines and an input field whose
// lines go to the NetBoss. The view lives in its own window, or in the board's chat drawer
// while a network game runs.

public class ChatArea {
	
	private static final NSSound joinSound = NSSound.soundNamed( "Glass" );
	private static final NSSound chatSound = NSSound.soundNamed( "Pop" );
	
	private NetBoss boss;
	private NSWindow chatWindow;
	private NSView chatView;
	private NSTextView chatText;
	private NSTextField chatInput;
	// true while the view is in the board's drawer; the board then owns the network and kills it
	private boolean inDrawer = false;
	
	public ChatArea( NetBoss boss ) {
		this.boss = boss;
		// Loading the nib fills chatWindow, chatView, chatText and chatInput, which the lines
		// below use.
		NSApplication.loadNibNamed( "ChatArea", this );
		// Counted as an open window; killMe undoes this when the window closes or the view goes to
		// the drawer.
		LuxController.shared().addMe( this );
		chatWindow.makeKeyAndOrderFront( this );
		chatWindow.makeFirstResponder( chatInput );
	}
	
	// Called from the network threads too
	void print( String text ) {
		chatText.insertText( text + "\n" );
	}
	
	// The Return key in the input field
	public void sendLine( Object sender ) {
		String line = chatInput.stringValue();
		// Empty lines are not sent.
		if ( line.length() == 0 ) return;
		chatInput.setStringValue( "" );
		boss.dealWithCommand( line );
	}
	
	// Put the view back in its own window and show it
	void goSolo( String name ) {
		inDrawer = false;
		// Counted again, since prepForDrawer took it off.
		LuxController.shared().addMe( this );
		chatView.removeFromSuperview();
		chatWindow.contentView().addSubview( chatView );
		chatWindow.setTitle( "Lux Chat (" + name + ")" );
		chatWindow.makeKeyAndOrderFront( this );
		chatWindow.makeFirstResponder( chatInput );
	}
	
	// Take the view out of its window so the board can put it in its drawer; the board's window
	// counts instead, so the New Game window comes up when it closes (after /end the chat's own
	// window comes back as well)
	void prepForDrawer() {
		inDrawer = true;
		LuxController.shared().killMe( this );
		chatView.removeFromSuperview();
		chatWindow.orderOut( this );
	}
	
	NSView getView() {
		return chatView;
	}
	
	static void playJoinSound() {
		if ( LuxOptions.useSound ) joinSound.play();
	}
	
	static void playChatSound() {
		if ( LuxOptions.useSound ) chatSound.play();
	}
	
	public void windowWillClose( NSNotification aNotification ) {
		// Only the solo window ends the session; prepForDrawer hides the window with orderOut,
		// which does not close it.
		if ( !inDrawer ) boss.kill();
		LuxController.shared().killMe( this );
	}
}
