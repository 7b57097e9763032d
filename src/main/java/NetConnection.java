import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

// The netConnection class runs a simple network language used to communicate between clients and servers.
// It's a threaded talker that allows the sending of strings from either side.  When these strings are recieved
// they are decoded.
/*
	Commands that are decoded:

		KILL:
			Disconnect netConnection from netBoss
		
		doneInitialArmies:
			Tell the world that the initial army placement is done
		
		nextPlayer:
			Advance the world to the next agent in sequence.
		
		resetPlayer:
			Reset the world to the first agent in the sequence.
		
		gameOver:
			Tell the world the game is over.  The text follows as a serialized object.
		
		explode: <code>
			A country has just moved all of it's armies away.
		
		selectCountry: <code>
			Select a country on the board.  This is used by agents to point out their actions.
		
		setCountryOwner: <code> <player>
			A country has a certain owner.
		
		setCountryArmies: <code> <armies>
			A country has a certain number of armies.
		
		takeOverPlayer: <player>
			The server is instructing the client to set a particular player to
			be controlled locally.
			
		givePlayerCard: <player>
			This player just got a card.  A server echoes it to the other connections.
		
		playerCashedCards: <player>
			This player just cashed a set of cards.  A server echoes it to the other connections.
		
		PASSVOTE: < true / false >
			The answer to a pending vote request.
		
		CHAT: < text >
			Display the message locally.
		
		ENDGAME:
			Command to current local game to nicely end.
		
		PLAYERLIST:
			Asks us to send the player list
		
		userKey: <key>
			The registration key of the other side.
		
		OPS:
			Start up a new game with the game options that follow as a serialized object.
	
	
	Handshake:
		client sends   LUXCONNECT-<version>:<name>
		server replies LUXCONNECT-<version>:<name>
		client sends   userKey: <key>
*/



public class NetConnection extends Thread implements LuxObserver {
	
	// The version of the network protocol used here.
	private final static float networkVersion = 0.5f;
	
	private Socket sock;
	private OutputStream out;
	private InputStream in;
	
	private NetBoss netBoss;
	private GameController control;
	private boolean server;
	private Thread listenThread;
	private boolean killed = false;
	private String remoteName;
	private String remoteUserKey;
	
	/**
	 * The thread starts as soon as the fields are set, so the handshake runs on the new thread and
	 * the caller returns at once.
	 */
	public NetConnection ( Socket s, NetBoss netBoss, boolean server ) {
		this.sock = s;
		this.netBoss = netBoss;
		this.server = server;
		start();
	}
	
	public String name() {
		return remoteName; 
	}
	
	public String ip() {
		return sock.getInetAddress().getHostAddress(); 
	}
	
	/**
	 * The server reads the first line and the client writes it. After the handshake, the loop
	 * reads one command per line until the connection is killed or the stream ends.
	 */
	public void run() {
		
		// This is the thread that applies incoming commands. The observer callbacks compare
		// against it, so changes made by the peer are not sent back to it.
		listenThread = Thread.currentThread();
		
		try {
			in = sock.getInputStream();
			out = sock.getOutputStream();
			String input;
			
			if ( server ) {
				// if we are a server we will read a line first (from the client) then write out a response.
				input = readLine();
				// "LUXCONNECT-" is 11 characters, so the version is the text between it and the
				// first colon. For example, "LUXCONNECT-0.5:Bob" gives 0.5 and "Bob". A line with
				// no colon makes substring throw, which the outer catch handles.
				if ( input != null && input.startsWith( "LUXCONNECT-" ) ) {
					// This is a valid RiskMaster client
					// Check the network version
					float remoteVersion = Float.parseFloat( input.substring( 11, input.indexOf( ":" ) ) );
					
					// The reply echoes the client's own version so its handshake succeeds. The
					// lines that follow start with '<', which the peer's decode prints.
					if ( remoteVersion < networkVersion ) {
						// This client is using  a very old version of the protocol
						encodeln( "LUXCONNECT-" + remoteVersion + ":" + netBoss.name() );
						encodeln( "<< You are using a version of Lux with an outdated network protocol. >>" );
						encodeln( "<< Please go to http://game-vendor.example to download a new version. >>" );
						sock.close();
						return;
					}
					
					// This connection is good
					
					encodeln( "LUXCONNECT-" + networkVersion + ":" + netBoss.name() );
					// The name is everything after the first colon, so it may contain further
					// colons.
					remoteName = input.substring( input.indexOf( ":" ) + 1 );
					netBoss.registerConnection( this );
					
					// A newer client is still accepted; it only gets a warning.
					if ( networkVersion < remoteVersion ) {
						netBoss.print( "[Warning: Client '" + remoteName + "' is using a version of Lux with a more recent network protocol]" );
						System.out.println( "Lux -> Warning: Client '" + remoteName + "' is using a more recent networkVersion. They have " + remoteVersion + " and we have " + networkVersion );
					}
				}
				else if ( input != null && input.startsWith( "LUXTRACKER-" ) ) {
					// Answer a tracker's verification ping
					encodeln( "LUXTRACKER-0.1:verify" );
					// A tracker ping is answered and closed without registering a connection.
					sock.close();
					return;
				}
				else {
					sock.close();
					return;
				}
			}
			else {
				// If we are a client we will send out the response line first then wait for the reply.
				
				// we will tell them what version of the netprotocol we have to allow them to disconnect if necessary.
				encodeln( "LUXCONNECT-" + networkVersion + ":" + netBoss.name() );

				// Any LUXCONNECT reply is accepted here. A version mismatch is only logged below.
				input = readLine();
				if ( input != null && input.startsWith( "LUXCONNECT-" ) ) {
					// This is a valid RiskMaster server
					remoteName = input.substring( input.indexOf( ":" ) + 1 );
					netBoss.registerConnection( this );
				}
				else {
					// This does not seem to be a risk server
					netBoss.print( "[Bad negotiation: Aborting connection]" );
					sock.close();
					return;
				}
				
				// Check the network version
				float remoteVersion = Float.parseFloat( input.substring( 11, input.indexOf( ":" ) ) );
				if ( remoteVersion != networkVersion ) {
					System.out.println( "Lux -> Warning: '" + remoteName + "' is using a different networkVersion. They have " + remoteVersion + " and we have " + networkVersion );
				}
				
				String key;
				
				// A shareware copy sends an empty key.
				if ( LuxController.shared().sharewareVersion ) {
					key = "";
				}
				else {
					key = Prefs.get( "regName", "" );
				}
				
				// Send our registration key to the server
				encodeln( "userKey: " + key );
			}
			
			// readLine returns null on end of stream or a read error, and kill() then sets killed,
			// which ends the loop. A failing decode is only logged, so one bad command does not
			// drop the connection.
			while ( !killed ) {
				input = readLine();
				if ( input == null ) {
					kill();
				}
				else {
					// A line with a complete message has been read.  Decode it
					try {
						decode ( input );
					}
					catch ( Throwable t ) {
						System.out.println( "decode failed with input of (" + input + "): " + t );
						t.printStackTrace();
					}
				}
			}
			
			in.close();
			out.close();
			sock.close();
		}
		catch( Throwable e ) {
			System.out.println( "netConnection.run caught an exception" );
			e.printStackTrace();
			netBoss.print( "[Connection error]" );
		}
		
		// Clean up the connection
		kill();
		
		// kill() above returns at once if it has already run, so this cleanup is safe to reach
		// from either path.
		netBoss = null;
		try { sock.close(); } catch ( Exception e ) { }
		sock = null;
		
		listenThread = null;
		control = null;
		
		killed = true;
	}
	
	
	
	/**
	 * Tokens are split on spaces, and params[0] is the command word with its colon. Commands that
	 * use control throw if no OPS has arrived yet, and a missing argument throws an index error.
	 * run catches both.
	 */
	public void decode( String command ) {
		StringTokenizer tok = new StringTokenizer( command, " " );
		int tokenCount = tok.countTokens();
		if ( tokenCount == 0 ) {
			System.out.println( "Lux -> decode was called with 0 tokens" );
			return;
		}
		String[] params = new String[ tokenCount ];
		for ( int i = 0; i < params.length; i++ ) {
			params[i] = tok.nextToken();
		}
		
		if ( params[0].equals( "CHAT:" ) ) {
			// "CHAT: " is 6 characters, so the message keeps its inner spaces: "CHAT: hi there"
			// gives "hi there".
			netBoss.recieveChat( command.substring( 6 ), this );
		}
		else if ( params[0].equals( "setCountryOwner:" ) ) {
			control.world.setCountryOwner( Integer.parseInt( params[1] ), Integer.parseInt( params[2] ) );
		}
		else if ( params[0].equals( "setCountryArmies:" ) ) {
			control.world.setCountryArmies( Integer.parseInt( params[1] ), Integer.parseInt( params[2] ) );
		}
		else if ( params[0].equals( "selectCountry:" ) ) {
			control.viewManager.selectCountry( Integer.parseInt( params[1] ) );
		}
		else if ( params[0].equals( "explode:" ) ) {
			control.viewManager.explode( Integer.parseInt( params[1] ) );
		}
		else if ( params[0].equals( "nextPlayer:" ) ) {
			control.world.nextPlayer();
		}
		else if ( params[0].equals( "resetPlayer:" ) ) {
			control.world.resetPlayer();
		}
		else if ( params[0].equals( "gameOver:" ) ) {
			try {
				// there will be text to follow that tells the "story" of why the game did end.
				ObjectInputStream p = new ObjectInputStream( in );
				// The object follows the line on the same raw stream. readLine reads unbuffered,
				// so the object's bytes are still unread here. Only a String is accepted; any
				// other class makes readObject throw.
				p.setObjectInputFilter( ObjectInputFilter.Config.createFilter( "java.lang.String;!*" ) );
				String gameOverText = (String) p.readObject();
				control.viewManager.gameOver( gameOverText );
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}
		}
		else if ( params[0].equals( "OPS:" ) ) {
			try{
				// The first OPS creates the controller and later ones reuse it. Any class outside
				// the filter list makes readObject throw, which is reported as an options error.
				ObjectInputStream p = new ObjectInputStream( in );
				// only the classes that make up a LuxOptions are read from a peer
				p.setObjectInputFilter( ObjectInputFilter.Config.createFilter( "LuxOptions;BoardFile;java.lang.String;!*" ) );
				LuxOptions options = (LuxOptions) p.readObject();
				if ( options.boardFile == null ) {
					System.out.println( "Lux -> netConnection got some ops with a null boardFile" );
				}
				if (control == null ) {
					control = new GameController( options, false, netBoss );
				}
				else {
					control.takeNewOps(options);
				}
				netBoss.setControl( control );
				control.viewManager.addObserver( this );
				// This blocks the listening thread, so the commands that follow are applied only
				// after the world is ready.
				waitForWorldCreation();
			}
			catch ( Throwable e ) {
				netBoss.print( "[" + "ERROR recieving game options" + "]" );
				e.printStackTrace();
			}
		}
		else if ( params[0].equals( "KILL:" ) ) {
			kill();
		}
		else if ( params[0].equals( "PASSVOTE:" ) ) {
			control.recieveVote( "true".equals( params[1] ) );
		}
		else if ( params[0].equals( "PLAYERLIST:" ) ) {
			netBoss.sendPlayerList( this );
		}
		else if ( params[0].equals( "ENDGAME:" ) ) {
			netBoss.endGame();
			control = null;
		}
		else if ( params[0].equals( "doneInitialArmies:" ) ) {
			control.world.doneInitialArmies();
		}
		else if ( command.startsWith( "<" ) ) {
			// This check comes before the remaining commands. Lines such as the "<<" notices of an
			// outdated-version reply are printed rather than decoded.
			netBoss.print( command );
		}
		else if ( params[0].equals( "takeOverPlayer:" ) ) {
			int playerIndex = Integer.parseInt( params[1] );
			control.takeOverPlayer( playerIndex );
			netBoss.print( "[You have been given control of player '" + control.ops.playerNames[ playerIndex ] + "']" );
		}
		else if ( params[0].equals( "playerCashedCards:" ) ) {
			// A cashed set removes the first three cards of that player's hand. A hand of fewer
			// than three throws. Only a server echoes the command, so its other clients stay in
			// step.
			int player = Integer.parseInt( params[1] );
			Vector cards = control.world.agentsCards[player];
			cards.remove(0);
			cards.remove(0);
			cards.remove(0);
			control.world.incrementCardSetValue();
			if ( server ) netBoss.echoToOthers ( this, command );
		}
		else if ( params[0].equals( "givePlayerCard:" ) ) {
			int player = Integer.parseInt( params[1] );
			control.world.givePlayerCard( player );
			if ( server ) netBoss.echoToOthers ( this, command );
		}
		else if ( params[0].equals( "userKey:" ) ) {
			// "userKey: " with an empty key splits into a single token, so the stored key becomes
			// "".
			if ( params.length > 1 ) {
				remoteUserKey = params[1];
			}
			else {
				remoteUserKey = "";
			}
		}
		else {
			System.out.println( "Lux -> Unknown network command: " + command );
		}
	}
	
	
	void endGame() {
		encodeln( "ENDGAME:" );
		control = null;
	}
	
	
	/**
	 * This replays the board to a peer assumed to start at player 0. Holding this object's lock
	 * keeps other threads' encodeln lines out of the sequence.
	 */
	synchronized public void sendBoardState() {
		Country[] countries = control.world.countries;
		for ( int i = 0; i < countries.length; i++ ) {
			encodeln( "setCountryOwner: " + i + " " + countries[ i ].getOwner() );
			encodeln( "setCountryArmies: " + i + " " + countries[ i ].getArmies() );
		}
		int currentPlayer = control.world.currentPlayer;
		// The turn is reached by stepping forward: currentPlayer 2 sends two nextPlayer lines.
		for ( int i = 0; i < currentPlayer; i++ ) {
			encodeln( "nextPlayer:" );
		}
		if ( control.world.gamePhase > 2 ) {
			encodeln( "doneInitialArmies:" );
		}
	}
	
	
	private void waitForWorldCreation() {
		// wait for the world to be all ready before we continue listening for Commands.
		while ( !control.doneCreation ) {
			// This polls every 500 ms with no timeout.
			try {
				Thread.sleep(500);
			}
			catch ( Throwable e ) {
				System.out.println( "While waiting for LuxWorld to finish creation: " + e );
			}
		}
	}
	
	
	// NOTE: These must check to see if they have been called
	// in the listening thread and if they have they must not
	// encode them back to the server.
	
	// This agent (or the real agent we are wrapping) has changed some state about
	// the ownership of a certain country.
	public void setCountryOwner( int countryCode, int ownerCode ) {
		// A call on listenThread comes from a command the peer sent, so echoing it would bounce
		// the change back.
		if ( Thread.currentThread() != listenThread ) {
			encodeln( "setCountryOwner: " + countryCode + " " + ownerCode );
		}
	}
	
	// This agent (or the real agent we are wrapping) has changed some state about
	// the number of armies in a certain country.
	public void setCountryArmies( int countryCode, int armies ) {
		if ( Thread.currentThread() != listenThread ) {
			encodeln( "setCountryArmies: " + countryCode + " " + armies );
		}
	}
	
	// Select a country on the board.
	public void selectCountry ( int code ) {
		if ( Thread.currentThread() != listenThread ) {
			encodeln( "selectCountry: " + code );
		}
	}
	
	// This agent (or the real agent we are wrapping) has just completed a turn.
	public void nextPlayer() {
		if ( Thread.currentThread() != listenThread ) {
			encodeln( "nextPlayer:" );
		}
	}
	
	// The turn order has been reset to the first player.
	public void resetPlayer() {
		if ( Thread.currentThread() != listenThread ) {
			encodeln( "resetPlayer:" );
		}
	}
	
	/**
	 * The lock keeps the "gameOver:" line and its serialized text together, with no other line
	 * between them.
	 */
	synchronized public void gameOver( String endText ) {
		if ( Thread.currentThread() != listenThread ) {
			encodeln( "gameOver:" );
			try {
				// there will be text to follow that tells the "story" of why the game did end.
				ObjectOutputStream p = new ObjectOutputStream( out );
				p.writeObject( endText );
				p.flush();
			}
			catch ( Throwable e ) {
				e.printStackTrace();
			}
		}
	}
	
	// This agent (or the real agent we are wrapping) has just moved all of it's troops from this country.
	
	public void explode( int code ) {
		if ( Thread.currentThread() != listenThread ) {
			encodeln( "explode: " + code );
		}
	}
	
	
	/**
	 * The OPS line and the serialized options must stay adjacent. control is kept and observed
	 * even if sending failed.
	 */
	synchronized public void startGame( GameController control, LuxOptions ops ) {
		try {
			if ( ops.boardFile == null ) {
				System.out.println( "sending ops with null boardfile" );
			}
			encodeln( "OPS:" );
			// Okay now write out an object that the client is gonna have to catch and somehow turn into an ops object
			ObjectOutputStream p = new ObjectOutputStream( out );
			p.writeObject( ops );
			p.flush();
		}
		catch ( Throwable e ) {
			e.printStackTrace();
		}
		this.control = control;
		control.viewManager.addObserver( this );
	}
	
	/**
	 * Setting killed first makes repeat calls return at once. Closing the socket also unblocks the
	 * listening thread's read, which then returns null.
	 */
	synchronized public void kill() {
		if ( killed ) return;
		killed = true;
		
		// The observer is removed before the socket closes, so game changes stop trying to send on
		// it.
		if ( control != null && control.viewManager != null ) {
			control.viewManager.removeObserver( this );
		}
		
		// Send a quit message and close to connection
		encodeln( "KILL:" );
		
		if ( netBoss != null ) {
			netBoss.connectionLost( this );
			netBoss = null;
		}
		
		try { sock.close(); } catch ( Exception e ) { }
		
		listenThread = null;
	}
	
	/**
	 * Each message is one UTF-8 line. A failed write kills the connection.
	 */
	synchronized void encodeln( String message ) {
		try {
			out.write( (message + "\n").getBytes( "UTF-8" ) );
			out.flush();
		}
		catch( Throwable e ) {
			System.out.println( "Lux -> caught (" + e + ") in encodeln(" + message + ")" );
			// A failed "KILL:" is the send made inside kill(), so it does not call kill() again.
			if ( "KILL:".equals( message ) ) {
			}
			else {
				kill();
			}
		}
	}
	
	/**
	 * Bytes are read one at a time with no buffering. Serialized objects that follow a command
	 * line therefore stay in the stream for ObjectInputStream. This returns null on end of stream
	 * or error, dropping any partial line.
	 */
	private String readLine() {
		try {
			// the line's bytes are decoded together, so a character of several bytes arrives whole
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			boolean done = false;
			
			while ( !done ) {
				int next = in.read();
				if ( next == -1 ) {
					System.out.println( "Lux -> read() got a -1 (EOS) buf=" + buf );
					return null;
				}
				// Bytes of multi-byte UTF-8 characters are all 0x80 or above, so they never match
				// CR or LF. A CRLF ending yields an extra empty line, which decode ignores as 0
				// tokens.
				char n = (char) next;
				if ( n == '\r' || n == '\n' ) done = true;
				else buf.write( next );
			}
			return buf.toString( "UTF-8" );
		}
		catch ( Throwable t ) {
			System.out.println( "Lux -> readLine() got " + t );
			return null;
		}
	}
	
	public String toString() {
		if ( server ) {
			return "<NC - Server of RM: " + remoteName + ">";
		}
		else {
			return "<NC - Client of RM: " + remoteName + ">";
		}
	}
	
	String userKey() {
		return remoteUserKey; 
	}
}
