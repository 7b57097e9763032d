/*
 * Sends the final standings of a finished game to the rankings server on its own thread, which the
 * constructor starts. run first reorders the four parallel player arrays in place, so the caller's
 * arrays change, placing them by finishing position. It then builds a query string and reads the
 * whole reply. Only the reply's message element is shown, through the boss's print method.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

// Reports the final standings of a network game to the rankings server in a background thread.

public class PingRankings extends Thread {
	
	String[] nick;
	int[] finalPosition;
	int[] finalRounds;
	String[] userKey;
	String networkKey;
	NetBoss boss;
	
	PingRankings( String[] nick, int[] finalPosition, int[] finalRounds, String[] userKey, String networkKey, NetBoss boss ) {
		this.nick = nick;
		this.finalPosition = finalPosition;
		this.finalRounds = finalRounds;
		this.userKey = userKey;
		this.networkKey = networkKey;
		this.boss = boss;
		start();
	}
	
	public void run() {
		
		// Sort the players by their final position
		
		try {
			for ( int i = 0; i < nick.length; i++ ) {
				// Slot i must hold the player who finished i + 1, so the entry with that position
				// is swapped in, with all four arrays swapped together; for example, positions [2,
				// 1, 3] become [1, 2, 3] after one swap at i = 0.
				if ( i + 1 != finalPosition[i] ) {
					// We have to swap it into place
					for ( int j = 0; j < nick.length; j++ ) {
						if ( i + 1 == finalPosition[j] ) {
							// We have to exchange this with j
							String temp = nick[i];
							nick[i] = nick[j];
							nick[j] = temp;
							
							temp = userKey[i];
							userKey[i] = userKey[j];
							userKey[j] = temp;
							
							int tempInt = finalPosition[i];
							finalPosition[i] = finalPosition[j];
							finalPosition[j] = tempInt;
							
							tempInt = finalRounds[i];
							finalRounds[i] = finalRounds[j];
							finalRounds[j] = tempInt;
						}
					}
				}
			}
			
			// finalPosition itself is never sent, so the order of the repeated nick[], rounds[]
			// and userKey[] pairs is what tells the server each player's rank.
			StringBuffer varlist = new StringBuffer( "networkKey=" + networkKey );
			
			for ( int i = 0; i < nick.length; i++ ) {
				// A player whose key equals "" is reported under the nick Unregistered instead of
				// their own.
				if ( "".equals( userKey[i] ) ) {
					nick[i] = "Unregistered";
				}
				varlist.append( "&" + URLEncoder.encode( "nick[]" ) + "=" + URLEncoder.encode( nick[i] ) + "&" + URLEncoder.encode( "rounds[]" ) + "=" + finalRounds[i] + "&" + URLEncoder.encode( "userKey[]" ) + "=" + URLEncoder.encode( userKey[i] ) );
			}
			
			String urlstring = "http://game-vendor.example/lux/addranking.php?" + varlist.toString();
			
			URL url = new URL( urlstring );
			StringBuffer contents = new StringBuffer();
			// The reply lines are joined without separators before the message element is
			// extracted.
			try ( BufferedReader in = new BufferedReader( new InputStreamReader( url.openStream() ) ) ) {
				String s;
				
				while ( ( s = in.readLine() ) != null ) {
					contents.append( s );
				}
			}
			
			// All of the fetched data is in contents.toString()
			
			String input = XML.extract( "message", contents.toString() );
			boss.print( "[" + input + "]" );
			
		}
		catch ( Throwable t ) {
			// Any failure, including a network error or a bad reply, is only logged and never
			// reaches the boss's display.
			System.out.println( "Lux -> Error adding internet record info: " + t );
		}
	}
}
