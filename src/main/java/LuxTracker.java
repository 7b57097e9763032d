import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

// Announces a public game to the tracker in a background thread: at the start, whenever the
// number of players changes, and every few minutes while the server runs.

public class LuxTracker implements Runnable {
	
	/**
	 * Five minutes in milliseconds, 300000.
	 */
	private static final long interval = 5 * 60 * 1000;
	
	// the tracker that runs now, if any
	private static volatile LuxTracker current;
	
	private NetBoss boss;
	private String name;
	private volatile int players;
	private Thread thread;
	private String lastMessage;
	
	public LuxTracker( NetBoss boss, String name, int players ) {
		this.boss = boss;
		this.name = name;
		this.players = players;
		current = this;
		thread = new Thread( this );
		thread.start();
	}
	
	void setNumberOfPlayers( int players ) {
		this.players = players;
		// wakes the thread so it announces again at once
		thread.interrupt();
	}
	
	static void stop() {
		LuxTracker tracker = current;
		current = null;
		if ( tracker != null ) tracker.thread.interrupt();
	}
	
	public void run() {
		// current is read again on each loop. Once stop() clears it or a newer tracker replaces
		// it, this thread ends at its next check.
		while ( current == this ) {
			announce();
			try {
				// An interrupt only cuts the sleep short; the loop then announces again unless the
				// tracker is no longer current.
				Thread.sleep( interval );
			}
			catch ( InterruptedException e ) {
			}
		}
	}
	
	private void announce() {
		try {
			URL url = new URL( CrossPlatformLuxController.luxServer + "lux/tracker/?name=" + URLEncoder.encode( name, "UTF-8" ) + "&players=" + players + "&port=6619" );
			BufferedReader in = new BufferedReader( new InputStreamReader( url.openStream() ) );
			StringBuffer contents = new StringBuffer();
			String s;
			while ( ( s = in.readLine() ) != null ) {
				contents.append( s );
			}
			in.close();
			
			String message = XML.extract( "message", contents.toString() );
			// A message is printed only when it differs from the last answer, so it is not
			// repeated every five minutes.
			if ( message != null && !message.equals( lastMessage ) ) {
				boss.print( "[" + message + "]" );
			}
			lastMessage = message;
		}
		catch ( Throwable t ) {
			System.out.println( "Lux -> Error announcing the game to the tracker: " + t );
		}
	}
}
