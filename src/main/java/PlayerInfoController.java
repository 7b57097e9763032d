/*
 * Shows a table of per-player statistics in one of two windows, a full one and a narrow mini one,
 * loaded from the PlayerInfo nib. show binds a game controller, sizes both windows to the player
 * count and registers as an observer. Owner and army changes then reload whichever table is
 * visible. Zooming swaps the two windows in place. Closing a window unregisters the observer and
 * clears the controller.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextFieldCell;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

public class PlayerInfoController implements LuxObserver {
	GameController control;
	NSWindow playerInfoWindow;
	NSTableView playerTableView;
	NSWindow playerInfoWindowMini;
	NSTableView playerTableViewMini;
	private boolean mini = false;
	/**
	 * Row count cached from the last show, used to skip resizing when the player count has not
	 * changed.
	 */
	private int numberRows;
	
	public PlayerInfoController() {
		// Loading the nib with this object as owner is what fills the window and table fields, so
		// they must not be touched before this call returns.
		NSApplication.loadNibNamed("PlayerInfo", this);
		
		// Hide the resize indicators
		playerInfoWindow.setShowsResizeIndicator(false);
		playerInfoWindow.useOptimizedDrawing(true);
		
		playerInfoWindowMini.setShowsResizeIndicator(false);
		playerInfoWindowMini.useOptimizedDrawing(true);
	}
	
	public void show( GameController control ) {
		this.control = control;
		
		int oldNumberRows = numberRows;
		numberRows = control.ops.playerNames.length;
		if ( numberRows != oldNumberRows ) {
			// Height fits one header row plus a row per player at 19 points each: with 4 players
			// it is (4 + 1) * 19 - 2 = 93.
			playerInfoWindow.setContentSize( new NSSize( 460f, ( numberRows + 1 ) * 19 - 2 ) );
			playerInfoWindowMini.setContentSize( new NSSize( 103f, ( numberRows + 1 ) * 19 - 2 ) );
		}
		
		reloadTableData();
		
		if( mini ) playerInfoWindowMini.orderFront( this );
		else playerInfoWindow.orderFront( this );
		// From here on, setCountryOwner and setCountryArmies calls keep the visible table current.
		control.viewManager.addObserver( this );
	}
	
	boolean isActive() {
		// Becomes false again once either window is closed through windowShouldClose or kill runs.
		return control != null;
	}
	
	
	//TABLE DATA SOURCE METHODS
	//*************************************************************
	//*************************************************************
	public int numberOfRowsInTableView ( NSTableView aTableView ) {
		return numberRows;
	}
	
	
	public Object tableViewObjectValueForLocation ( NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex ) {
		try {
			// Columns are picked by their identifier, and each row is a player index; numbers are
			// returned as strings.
			if ( "Armies".equals ( aTableColumn.identifier() ) ) return "" + control.stats.getArmies( rowIndex );
			else if ( "Countries".equals ( aTableColumn.identifier() ) ) return "" + control.stats.getOwned( rowIndex );
			else if ( "Income".equals ( aTableColumn.identifier() ) ) return "" + control.stats.getIncome( rowIndex );
			else if ( "Color".equals ( aTableColumn.identifier() ) ) return "";
			else if ( "Player".equals ( aTableColumn.identifier() ) ) return control.ops.playerNames[ rowIndex ];
			else if ( "Type".equals ( aTableColumn.identifier() ) ) return control.ops.playerTypes[ rowIndex ];
		}
		catch ( Throwable t ) {
			System.out.println( "Lux -> playerInfo caught an exception: " + t );
			// Any lookup error, such as a row index beyond the stats, shows an empty cell instead
			// of breaking the table.
			return "";
		}
		System.out.println( "Unknown column identifier: " + aTableColumn.identifier() );
		return "";
	}
	
	
	public void tableViewSetObjectValueForLocation ( NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex ) {
	}
	
	//*************************************************************
	//*************************************************************
	
	
	public void setCountryOwner ( int countryCode, int ownerCode ) {
		reloadTableData();
	}
	
	public void setCountryArmies ( int countryCode, int armies ) {
		reloadTableData();
	}
	
	public void nextPlayer () {
	}
	
	public void resetPlayer() {
	}
	
	public void selectCountry ( int code ) {
	}
	
	public void explode( int code ) {
	}
	
	public void gameOver( String endText ) {
	}
	
	/**
	 * Toggles between the full and mini windows, moving the newly shown one to the old one's
	 * origin, then reloads so its table is fresh. Returning false keeps the window itself from
	 * zooming.
	 */
	public synchronized boolean windowShouldZoom( NSWindow sender, NSRect newFrame ) {
		try {
			if ( mini ) {
				playerInfoWindowMini.close();
				playerInfoWindow.setFrameOrigin ( playerInfoWindowMini.frame().origin() );
				playerInfoWindow.orderFront( this );
			}
			else {
				playerInfoWindow.close();
				playerInfoWindowMini.setFrameOrigin ( playerInfoWindow.frame().origin() );
				playerInfoWindowMini.orderFront( this );
			}
			mini = !mini;
			reloadTableData();
			
		}
		catch( Throwable t ) {
			System.out.println( "Lux -> playerInfo windowShouldZoom caught an exception: " + t );
		}
		return false;
	}
	
	/**
	 * Dropping the observer here stops further reloads; control is cleared so isActive reports
	 * false.
	 */
	public boolean windowShouldClose( Object sender ) {
		if ( control != null && control.viewManager != null ) {
			control.viewManager.removeObserver( this );
		}
		control = null;
		return true;
	}
	
	static NSColor black = NSColor.blackColor();
	static NSColor grey = NSColor.lightGrayColor();
	
	public void tableViewWillDisplayCell ( NSTableView aTableView, NSTextFieldCell aCell, NSTableColumn aTableColumn, int rowIndex ) {
		if ( control != null ) {
			try {
				if ( "Color".equals( aTableColumn.identifier() ) ) {
					aCell.setBackgroundColor( control.luxView.getColor( rowIndex ) );
					aCell.setDrawsBackground( true );
				}
				else {
					// Rows of players who own no countries are drawn in grey, and all other rows
					// in black.
					if ( control.stats.getOwned( rowIndex ) == 0 ) {
						aCell.setTextColor( grey );
					}
					else {
						aCell.setTextColor( black );
					}
				}
			}
			catch ( Throwable t ) {
				System.out.println( "Lux -> playerInfo displayCell caught an exception: " + t );
			}
		}
	}
	
	
	/**
	 * Only the table in the window currently shown is reloaded; the hidden one is refreshed when a
	 * zoom switches to it.
	 */
	synchronized private void reloadTableData() {
		if ( mini ) {
			playerTableViewMini.reloadData();
		}
		else {
			playerTableView.reloadData(); 
		}
	}
	
	void kill() {
		playerInfoWindow.performClose( this );
		playerInfoWindowMini.performClose( this );
		
		// With these fields null, show and the reload path must not be called on this object
		// again.
		playerInfoWindow = null;
		playerInfoWindowMini = null;
		playerTableView = null;
		playerTableViewMini = null;
		control = null;
	}
}
