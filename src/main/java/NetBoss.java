/*
 * Runs one networked chat-and-game session, either as the host that accepts players or as a client
 * joined to a host. Each constructor starts a thread on run(): a client makes one connection
 * attempt, while the host accepts sockets in a loop until kill() closes the listening socket.
 * Connections report back through registerConnection, recieveChat and connectionLost, and the chat
 * area's typed lines arrive in dealWithCommand. The host alone starts and ends games: startGame
 * gives connected names the free AI seats, and playingConnections separates seated players from
 * guests.
 */
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

/* the net boss manages connections and the game. The variables he keeps are definitely shared between the network thread, the server thread, 
the main windows thread from chatarea, and the thread of the drawer if you are the server.*/
public class NetBoss implements Runnable {

    GameController control; // if there is no game running control is null
    /**
     * Every open link; on a client the server is the connection at index 0, which passVote and
     * /users write to.
     */
    private Vector<NetConnection> connections;
    /**
     * Subset of connections that hold a seat in the current game; the rest are guests. Rebuilt by
     * startGame, grown by giveGuestPlayer, shrunk by connectionLost.
     */
    private Vector<NetConnection> playingConnections;
    /**
     * The same port is used for listening on the host and for connecting on a client.
     */
    private static final int port = 6619;
    private String hostAddress;
    private String userName;
    private boolean server;
    private ChatArea chatArea;
    /**
     * Set by endGame so that the next kill() call is consumed once and leaves the network running.
     */
    private boolean ignoreNextKill;
    /**
     * Checked by the accept loop in run(); only kill() sets it.
     */
    private boolean killed;
    private boolean internetPublic;
    private Thread serverThread;
    private ServerSocket sock;
    private LuxTracker luxTracker;

    /**
     * Client constructor: the chat goes solo under the join name before the thread is started, and
     * run() then connects to the given address.
     */
    public NetBoss(String address, String joinName) {
        connections = new Vector();
        server = false;
        ignoreNextKill = false;
        killed = false;
        serverThread = null;
        hostAddress = address;
        userName = joinName;
        chatArea = new ChatArea(this);
        chatArea.goSolo(userName);
        new Thread(this).start();
    }

    /**
     * Host constructor: the name comes from the shared controller, and run() opens the listening
     * socket.
     */
    public NetBoss(boolean internetPublic) {
        connections = new Vector();
        server = true;
        ignoreNextKill = false;
        killed = false;
        serverThread = null;
        this.internetPublic = internetPublic;
        userName = LuxController.shared().userName();
        chatArea = new ChatArea(this);
        new Thread(this).start();
    }

    void setControl(GameController con) {
        control = con;
    }

    String name() {
        return userName;
    }

    public void run() {
        if (!server) {
            connectToServer();
            return;
        }
        // Kept so kill() can interrupt the accept loop.
        serverThread = Thread.currentThread();
        try {
            print("[Starting LuxServer at " + InetAddress.getLocalHost().getHostAddress() + " port " + port + "...]");
            // A port already in use throws BindException, reported below as a second server.
            sock = new ServerSocket(port);
            print("[The LuxServer is listening for network players in the background]");
            print("[Type '/help' for a list of commands]");
            // Only a public host registers with the tracker.
            if (internetPublic) {
                luxTracker = new LuxTracker(this, userName, 1);
            }
            while (!killed) {
                Socket incoming = null;
                try {
                    // kill() closes sock, which makes a blocked accept throw SocketException; it
                    // is ignored so the loop re-checks killed and exits.
                    incoming = sock.accept();
                } catch (SocketException e) {
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (incoming != null) {
                    // The connection is not kept here; connections only grows in
                    // registerConnection.
                    new NetConnection(incoming, this, true);
                }
            }
        } catch (BindException e) {
            print("[Only one LuxServer may be active at a time]");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached after the loop ends or startup fails, so the tracker is stopped in both cases.
        print("[The LuxServer has shutdown]");
        serverThread = null;
        if (luxTracker != null) {
            LuxTracker.stop();
            luxTracker = null;
        }
    }

    /**
     * On the host a name equal to the host's own or to any listed connection is refused and killed
     * before it is added; a client adds without checking.
     */
    synchronized void registerConnection(NetConnection n) {
        if (server) {
            boolean nameConflict = false;
            if (userName.equals(n.name())) {
                nameConflict = true;
            }
            for (int i = 0; !nameConflict && i < connections.size(); i++) {
                if (connections.get(i).name().equals(n.name())) {
                    nameConflict = true;
                }
            }
            if (nameConflict) {
                n.encodeln("<< Somebody is already using the name '" + n.name() + "' >>");
                n.kill();
                return;
            }
        }
        connections.add(n);
        if (server) {
            if (luxTracker != null) {
                // The +1 counts the host, who is not in connections.
                luxTracker.setNumberOfPlayers(connections.size() + 1);
            }
            ChatArea.playJoinSound();
            print("<< " + n.name() + " has joined from " + n.ip() + " >>");
            sendToAll("<< " + n.name() + " has joined >>");
            // A player joining mid-game gets the running game and the board state but is not put
            // in playingConnections, so it stays a guest.
            if (control != null) {
                print("<< There is a game in progress, " + n.name() + " has guest status until the next game starts >>");
                sendToAll("<< There is a game in progress, " + n.name() + " has guest status until the next game starts >>");
                n.startGame(control, control.ops.copyWithGuiControlFor(""));
                n.sendBoardState();
            }
        }
    }

    /**
     * A single attempt; any failure is only printed to the chat, and the session stays solo.
     */
    void connectToServer() {
        try {
            print("[Connecting to Lux server at " + hostAddress + " port " + port + "...]");
            InetAddress host = InetAddress.getByName(hostAddress);
            Socket outgoing = new Socket(host, port);
            new NetConnection(outgoing, this, false);
        } catch (ConnectException e) {
            print("[Connection refused]");
        } catch (UnknownHostException e) {
            print("[Unknown host: " + hostAddress + "]");
        } catch (Throwable e) {
            print("[Error: " + e + "]");
            e.printStackTrace();
        }
    }

    /**
     * Compares by identity, so only the sender is skipped; a null sender would reach everyone.
     */
    void echoToOthers(NetConnection sender, String command) {
        for (int i = 0; i < connections.size(); i++) {
            NetConnection n = connections.get(i);
            if (n != sender) {
                n.encodeln(command);
            }
        }
    }

    void dealWithCommand(String command) {
        // Lines without a leading '/' or '\' are chat, shown locally under the own name and
        // broadcast with a CHAT: prefix.
        if (!command.startsWith("/") && !command.startsWith("\\")) {
            print(userName + ": " + command);
            sendToAll("CHAT: " + userName + ": " + command);
        } else {
            // After the first character is dropped, commands match by prefix, so "/starting" runs
            // start and "/helpme" runs help.
            command = command.substring(1);
            if (command.startsWith("help")) {
                print("Here are commands available to everyone:");
                print(" /help     -    show this list");
                print(" /users   -    show a list of connected people");
                print("Here are commands available to the host only:");
                print(" /start      -    start a new game");
                print(" /end      -    stop the game (go to chat only)");
            } else if (command.startsWith("start")) {
                if (!server) {
                    print("[Only the server can start the game]");
                    return;
                }
                startGame();
            } else {
                // The host tells every connection to end first, then ends its own game.
                if (command.startsWith("end")) {
                    if (!server) {
                        print("[Only the server can end the game]");
                        return;
                    }
                    if (control == null) {
                        print("[There is no game going on to end]");
                        return;
                    }
                    for (int i = 0; i < connections.size(); i++) {
                        NetConnection n = connections.get(i);
                        n.endGame();
                    }
                    endGame();
                    return;
                }
                if (command.startsWith("users")) {
                    // The host answers locally and, unlike sendPlayerList, includes each IP.
                    if (server) {
                        print("<< Player List >>");
                        print("<< " + userName + " >>");
                        for (int i = 0; i < connections.size(); i++) {
                            NetConnection n = connections.get(i);
                            print("<< " + n.name() + " - " + n.ip() + " >>");
                        }

                        return;
                    }
                    // a client asks the server, its only connection, for the list
                    if (!hasConnections()) print("[There is no connection to the server]");
                    else connections.get(0).encodeln("PLAYERLIST:");
                } else {
                    // Shows the command without its leading slash.
                    print("[Unknown command: " + command + "]");
                }
            }
        }
    }

    void endGame() {
        // Must be set before control.kill(this) so the kill() that follows leaves connections
        // open.
        ignoreNextKill = true;
        control.kill(this);
        control = null;
        // The chat returns to solo mode under the own name.
        chatArea.goSolo(userName);
        print("[The game was ended by the server]");
    }

    /**
     * Answers a client's PLAYERLIST request: host name first, then each connection, without IPs.
     */
    void sendPlayerList(NetConnection n) {
        n.encodeln("<< Player List >>");
        n.encodeln("<< " + userName + " >>");
        for (int i = 0; i < connections.size(); i++) {
            n.encodeln("<< " + connections.get(i).name() + " >>");
        }

    }

    /**
     * On the host this relays a client's message to every other client; the sender already has it.
     */
    void recieveChat(String text, NetConnection from) {
        print(text);
        if (LuxOptions.useSound) {
            ChatArea.playChatSound();
        }
        echoToOthers(from, "CHAT: " + text);
    }

    void sendToAll(String command) {
        for (int i = 0; i < connections.size(); i++) {
            connections.get(i).encodeln(command);
        }

    }

    void print(String text) {
        chatArea.print(text);
    }

    /**
     * Fills AI seats in order with connected names as Human until getNextAIIndex returns -1 or
     * names run out; with three connections and two AI seats only the first two get seats.
     * Exceptions pass to startGame.
     */
    private LuxOptions getNetOps() throws Exception {
        LuxController lux = LuxController.shared();
        LuxOptions ops = lux.currentOptions();
        int i = ops.getNextAIIndex();
        for (int j = 1; i != -1 && j <= connections.size(); j++) {
            ops.playerTypes[i] = "Human";
            ops.playerNames[i] = connections.get(j - 1).name();
            i = ops.getNextAIIndex();
        }

        ops.ensureProperOrder();
        // When the running game uses a board with the same name, its board file is reused instead
        // of being prepared again.
        if (control != null && control.ops.boardFile != null && control.ops.boardName().equals(ops.boardName())) {
            ops.boardFile = control.ops.boardFile;
        }
        ops.ensureBoardFile();
        return ops;
    }

    /**
     * Reuses the existing controller through takeNewOps, or creates one if none runs.
     */
    synchronized void startGame() {
        LuxOptions ops;
        try {
            ops = getNetOps();
        } catch (Throwable t) {
            print("[Error creating the NetOps boardfile for transmission. Please try again]");
            t.printStackTrace();
            return;
        }
        if (control == null) {
            control = new GameController(ops, true, this);
        } else {
            control.takeNewOps(ops);
        }
        playingConnections = new Vector();
        // Every current connection gets options copied with GUI control under its own name and is
        // marked as playing.
        for (int c = 0; c < connections.size(); c++) {
            NetConnection net = connections.get(c);
            net.startGame(control, ops.copyWithGuiControlFor(net.name()));
            playingConnections.add(net);
        }

    }

    /**
     * A client sends its vote to the server at index 0; with no connection it only logs to the
     * console.
     */
    void passVote(boolean voteFor) {
        NetConnection net = hasConnections() ? connections.get(0) : null;
        if (net == null) {
            System.out.println("oops, net is null in NetBoss.passVote");
            return;
        } else {
            net.encodeln("PASSVOTE: " + voteFor);
            return;
        }
    }

    void connectionLost(NetConnection n) {
        // A connection that is not listed is ignored, so a second report for the same link does
        // nothing.
        if (!connections.remove(n)) {
            return;
        }
        if (server) {
            if (luxTracker != null) {
                luxTracker.setNumberOfPlayers(connections.size() + 1);
            }
            print("<< " + n.name() + " has exited >>");
            sendToAll("<< " + n.name() + " has exited >>");
            // Only a seated player's loss is reported to the game; freeGuests is true when any
            // remaining connection is a guest, so the seat can be handed over.
            if (playingConnections != null && playingConnections.remove(n)) {
                if (control != null) {
                    boolean freeGuests = false;
                    for (int i = 0; i < connections.size(); i++) {
                        if (!playingConnections.contains(connections.get(i))) {
                            freeGuests = true;
                        }
                    }

                    control.lostClient(n.name(), freeGuests);
                }
                System.out.println("Lux -> a player disconnected");
            } else {
                System.out.println("Lux -> a guest disconnected");
            }
        }
        // On a client the single connection is the server, so an empty list means the host is
        // gone.
        if (!server && connections.size() == 0) {
            print("[Connection terminated by remote host]");
            if (control != null) {
                control.lostServer();
            }
        }
    }

    /**
     * The first guest in connection order receives the seat index and becomes a player; with no
     * guest nothing is sent.
     */
    synchronized void giveGuestPlayer(int playerIndex) {
        for (int i = 0; i < connections.size(); i++) {
            NetConnection net = connections.get(i);
            if (!playingConnections.contains(net)) {
                net.encodeln("takeOverPlayer: " + playerIndex);
                playingConnections.add(net);
                return;
            }
        }

    }

    boolean hasConnections() {
        return connections.size() != 0;
    }

    void prepForDrawer() {
        chatArea.prepForDrawer();
    }

    void kill() {
        // Consumes the flag left by endGame, once.
        if (ignoreNextKill) {
            ignoreNextKill = false;
            return;
        }
        // Already shut down (a board that failed to load or closed while loading, then its chat).
        if (connections == null) {
            return;
        }
        // Cleared first so no game state is used while the links close.
        control = null;
        print("[Shutting down network]");
        // Each kill takes its connection out of the list (connectionLost), so this goes from the end.
        for (int i = connections.size() - 1; i >= 0; i--) {
            connections.get(i).kill();
        }

        if (server) {
            killed = true;
            try {
                // Closing the socket ends a blocked accept; the interrupt covers a thread that is
                // not blocked in it.
                sock.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (serverThread != null) {
                serverThread.interrupt();
            }
            serverThread = null;
        }
        // Null lists mark the network as shut down for later kill calls.
        connections = null;
        playingConnections = null;
    }

    void doneInitialArmies() {
        sendToAll("doneInitialArmies:");
    }

    Object getChatView() {
        return chatArea.getView();
    }
    /**
     * Null until setNetworkKey runs; addRankings does nothing while it is null.
     */
    private String networkKey;

    /**
     * Output has the same length as the input; character i is shifted back by keytext's character
     * i.
     */
    void setNetworkKey(String cypherstring) {
        StringBuffer plaintext = new StringBuffer();
        for (int i = 0; i < cypherstring.length(); i++) {
            plaintext.append(decodechar(cypherstring.charAt(i), keytext.charAt(i)));
        }

        networkKey = plaintext.toString();
    }
    char letterarray[] = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
            't', 'u', 'v', 'w', 'x', 'y', 'z'};
    String keytext = "KEYTEXT_PLACEHOLDER";

    char decodechar(char cyphered, char key) {
        // Subtracts letter positions mod 26; the added 26 keeps the result non-negative, e.g. 'a'
        // with key 'c' gives (26+0-2)%26 = 24, 'y'.
        return getchar(((26 + getint(cyphered)) - getint(key)) % 26);
    }

    char getchar(int pos) {
        return letterarray[pos];
    }

    /**
     * Any character outside lowercase a–z counts as position 0, the same as 'a'.
     */
    int getint(char achar) {
        for (int i = 0; i < 26; i++) {
            if (letterarray[i] == achar) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Builds one name and one key per seat from the final game's options, then hands them with the
     * results and networkKey to PingRankings.
     */
    void addRankings(int finalRounds[], int finalPosition[]) {
        if (networkKey == null) {
            return;
        }
        String nicks[] = new String[finalRounds.length];
        String userKeys[] = new String[finalRounds.length];
        for (int i = 0; i < nicks.length; i++) {
            nicks[i] = control.ops.playerTypes[i];
            // The host's own seat takes its registration name from Prefs, or an empty key in
            // shareware; non-human seats keep their type as the name and a fixed key.
            if ("Human".equals(nicks[i])) {
                nicks[i] = control.ops.playerNames[i];
                if (nicks[i].equals(userName)) {
                    if (LuxController.shared().sharewareVersion) {
                        userKeys[i] = "";
                    } else {
                        userKeys[i] = Prefs.get("regName", "");
                    }
                }
            } else {
                userKeys[i] = "666";
            }
        }
        for (int i = 0; i < nicks.length; i++) {
            // Human seats still without a key are matched to a connection by name; a connection
            // with no user key is recorded under generic labels, and an unmatched name keeps a
            // null key.
            if (userKeys[i] == null) {
                for (int n = 0; n < connections.size(); n++) {
                    NetConnection net = connections.get(n);
                    if (net.name().equals(nicks[i])) {
                        userKeys[i] = net.userKey();
                        if (userKeys[i] == null) {
                            userKeys[i] = "Lux version";
                            nicks[i] = "Old Lux Versions";
                        }
                    }
                }

            }
        }

        new PingRankings(nicks, finalPosition, finalRounds, userKeys, networkKey, this);
    }

}
