/*
 * Drives network play inside one program: host() fills the New Game window and hosts, and join()
 * sets the user name preference and presses Join in the Join Network Game window. Both return the
 * last ChatArea in the controller's window list. The tests type chat lines with say() and poll the
 * transcript with text() and waitFor, reaching the private chatInput, chatText and chatWindow
 * fields by reflection. game() finds a player's board by its netBoss name once creation is done,
 * and sameBoard compares owners and armies country by country. After each test, closeEverything
 * closes every board and then every chat, and waits until port 6619 can be bound again so the next
 * test can host.
 */
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindow;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Network play in one program: a host from the New Game window, clients from the Join window, all on this machine's port 6619. */
class NetworkPlayTest extends LuxTestBase {
	@Test
	void aJoinerChatsListsTheUsersAndPlaysTheHostsGameUntilTheHostEndsIt() throws Exception {
		// The host comes first so that the join has a server on this machine to reach; host()
		// names it Hosty through the userName preference.
		ChatArea host = host("Three Isles"), joey = join("Joey");
		waitFor("the join", () -> text(host).contains("<< Joey has joined from "));
		say(host, "hello Joey");
		say(joey, "hi Hosty");
		waitFor("the chat both ways", () -> text(joey).contains("Hosty: hello Joey\n") && text(host).contains("Joey: hi Hosty\n"));
		say(joey, "/users");
		say(host, "/users");
		// Joey's list shows bare names, but the host's entry for Joey goes on after " - ", so only
		// that prefix is checked.
		waitFor("the player lists", () -> text(joey).contains("<< Player List >>\n<< Hosty >>\n<< Joey >>\n")
			&& text(host).contains("<< Player List >>\n<< Hosty >>\n<< Joey - "));

		say(host, "/start");
		// game() waits for each board, picked out by its netBoss name: Hosty's is the serving side
		// and Joey's is the client's copy.
		GameController served = game("Hosty"), client = game("Joey");
		assertEquals(served.ops.boardName(), client.ops.boardName());
		assertArrayEquals(served.ops.playerNames, client.ops.playerNames);
		assertArrayEquals(served.ops.playerTypes, client.ops.playerTypes);
		// Both humans' seats must read Human and the rest BoringAgent, and guiControl is true only
		// for the seat each program itself plays.
		for (int i = 0; i < 3; i++) { // Joey took the first computer seat
			String name = served.ops.playerNames[i];
			assertEquals(name.equals("Joey") || name.equals("Hosty") ? "Human" : "BoringAgent", served.ops.playerTypes[i], name);
			assertEquals(name.equals("Hosty"), served.ops.guiControl[i], name);
			assertEquals(name.equals("Joey"), client.ops.guiControl[i], name);
		}
		// sameBoard fails while any country still has owner -1, so this waits out the whole deal
		// as well as the placement.
		waitFor("the whole deal and placement on the joiner's board", () -> served.world.gamePhase == 3 && sameBoard(served.world, client.world));

		say(host, "/end");
		// noBoards checks that no GameController is left registered at all, which covers the
		// host's board and the joiner's board in this one program.
		waitFor("the game's end on both", () -> text(joey).endsWith("[The game was ended by the server]\n")
			&& text(host).endsWith("[The game was ended by the server]\n") && noBoards());
		// Closing the joiner's chat window is what the host reports as an exit.
		closeChat(joey);
		waitFor("the joiner gone", () -> text(host).endsWith("<< Joey has exited >>\n"));
	}

	@Test
	void takenNamesAreRefusedALostPlayerGoesToAGuestAndTheHostsAbortReachesEveryClient() throws Exception {
		ChatArea host = host("Three Isles"), joey = join("Joey");
		waitFor("the join", () -> text(host).contains("<< Joey has joined"));
		// The joiner's name and the host's own name are both refused; each refused chat is closed
		// so it does not linger into later steps.
		for (String name : new String[] {"Joey", "Hosty"}) {
			ChatArea taken = join(name);
			waitFor("the refusal", () -> text(taken).contains("<< Somebody is already using the name '" + name + "' >>\n")
				&& text(taken).contains("[Connection terminated by remote host]\n"));
			say(taken, "/users");
			// This is checked right after say() returns, with no wait, so the reply is already in
			// the transcript by then.
			assertTrue(text(taken).endsWith("[There is no connection to the server]\n"), text(taken));
			closeChat(taken);
		}
		say(host, "/start");
		GameController served = game("Hosty");
		// Seat 0 is Joey's, because host() turned off the random starting player and Joey took the
		// first computer seat.
		waitFor("the deal and placement done, Joey's turn", () -> served.world.gamePhase == 3 && served.world.currentPlayer == 0);
		ChatArea gus = join("Gus");
		GameController guest = game("Gus"); // the first guest
		ChatArea al = join("Al");
		game("Al");
		// Al's status is read from the host's chat, and sameBoard with Gus's board shows that the
		// first guest received the dealt board.
		waitFor("the guests", () -> text(host).contains("Al has guest status") && sameBoard(served.world, guest.world));

		GameController left = game("Joey");
		// Closing Joey's board while it is his turn makes the host show the Client Lost sheet.
		onEdt(() -> left.boardWindow.close()); // Joey leaves on his turn
		waitFor("the Client Lost sheet", () -> alert("Client Lost") != null);
		onEdt(() -> press(alert("Client Lost"), "Give To A Guest"));
		// guiControl[0] on Gus's board means he now plays Joey's seat; currentPlayer 1 is the
		// host's seat on both boards.
		waitFor("Gus playing Joey's seat as the game goes on to the host's turn", () -> guest.ops.guiControl[0] && guest.world.gamePhase == 3
			&& guest.world.currentPlayer == 1 && served.world.currentPlayer == 1 && text(host).endsWith("<< 'Gus' is now controlling player 'Joey' >>\n"));

		onEdt(() -> served.boardWindow.close()); // the host aborts
		waitFor("both clients told", () -> text(gus).contains("[Connection terminated by remote host]")
			&& text(al).contains("[Connection terminated by remote host]"));
		// Two Connection Lost sheets come up, and each is waited for before its OK is pressed, one
		// at a time.
		for (int i = 0; i < 2; i++) {
			waitFor("a Connection Lost sheet", () -> alert("Connection Lost") != null);
			onEdt(() -> press(alert("Connection Lost"), "OK"));
		}
		waitFor("the boards closed and the New Game window back", () -> noBoards() && LuxController.shared().newGameWindow.isVisible());
	}

	@Test
	void aMapThatFailsToLoadShutsTheNetworkDownAndItsChatStillCloses() throws Exception {
		// A board file holding only an empty luxboard element; buildSavedBoardMenu(null) rereads
		// the saved folder so that "Broken" can be picked in the board pop-up.
		Files.writeString(new File(home, "Lux Support/Boards/Saved/Broken.luxb").toPath(), "<luxboard></luxboard>");
		onEdt(() -> LuxController.shared().buildSavedBoardMenu(null));
		ChatArea host = host("Broken");
		say(host, "/start");
		waitFor("the Map Error", () -> alert("Map Error") != null);
		onEdt(() -> press(alert("Map Error"), "OK"));
		waitFor("the network down", () -> text(host).contains("[Shutting down network]\n") && noBoards());
		closeChat(host); // a second kill of its network, which must do nothing
	}

	/** Closes what a failed test left open, as a user would; either way the port is free afterwards. */
	@AfterEach
	void closeEverything() throws Exception {
		// Runs on the event thread and loops over toArray copies, so closing a window does not
		// disturb a loop over the live list.
		onEdt(() -> {
			for (Object w : LuxController.shared().windows.toArray())
				if (w instanceof GameController) ((GameController) w).boardWindow.close();
			for (Object w : LuxController.shared().windows.toArray())
				if (w instanceof ChatArea) ((NSWindow) field(w, "chatWindow")).close();
		});
		// Binding succeeds only once no server holds the port; try-with-resources closes the probe
		// socket at once so the probe itself does not keep the port taken.
		waitFor("port 6619 free", () -> {
			try (ServerSocket s = new ServerSocket(6619)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Hosts from the New Game window: that board, countries dealt, armies placed evenly, a computer (a joiner's seat, first to play), the host, a computer. */
	static ChatArea host(String board) throws Exception {
		Prefs.put("userName", "Hosty");
		Prefs.putBoolean("randomStartingPlayer", false);
		LuxController lux = LuxController.shared();
		return onEdt(() -> {
			String[] seats = {"BoringAgent", "Human", "BoringAgent", "None", "None", "None"};
			for (int i = 0; i < seats.length; i++) lux.seatType[i].selectItemWithTitle(seats[i]);
			lux.seatName[1].setStringValue("Hosty");
			lux.boardPopUp.selectItemWithTitle(board);
			// These are the same selections that NewGameTest reads back as initialCountries true
			// and initialArmies 2.
			lux.initialCountriesMatrix.selectCellAtLocation(1, 0);
			lux.initialArmiesMatrix.selectCellAtLocation(2, 0);
			// hostGame opens the host's chat, and newestChat returns the last ChatArea in the
			// windows list.
			lux.hostGame(null);
			return newestChat();
		});
	}

	/** Joins from the Join Network Game window with that name; the address is the nib's, this machine. */
	static ChatArea join(String name) throws Exception {
		Prefs.put("userName", name);
		LuxController lux = LuxController.shared();
		return onEdt(() -> {
			// joinGame opens the Join Network Game window; the loop finds it by its title and
			// presses its Join button, all within one event-thread call.
			lux.joinGame(null);
			for (Object w : lux.windows.toArray())
				if (w instanceof NSWindow && "Join Network Game".equals(((NSWindow) w).title()))
					press(((NSWindow) w).contentView().component(), "Join");
			return newestChat();
		});
	}

	static ChatArea newestChat() {
		Object found = null;
		for (Object w : LuxController.shared().windows.toArray()) if (w instanceof ChatArea) found = w;
		return (ChatArea) found;
	}

	/** The board of that player's program, once loaded. */
	static GameController game(String name) throws Exception {
		// A one-element array, so the polling lambda can keep the board it finds.
		GameController[] found = {null};
		waitFor(name + "'s board", () -> {
			for (Object w : LuxController.shared().windows.toArray())
				if (w instanceof GameController && ((GameController) w).netBoss != null && ((GameController) w).netBoss.name().equals(name))
					found[0] = (GameController) w;
			// A board still loading is not returned until doneCreation is set; when several boards
			// match, the last one wins.
			return found[0] != null && found[0].doneCreation;
		});
		return found[0];
	}

	static boolean noBoards() {
		for (Object w : LuxController.shared().windows.toArray()) if (w instanceof GameController) return false;
		return true;
	}

	static boolean sameBoard(LuxWorld a, LuxWorld b) {
		for (int i = 0; i < a.countries.length; i++)
			if (a.countries[i].getOwner() == -1 || a.countries[i].getOwner() != b.countries[i].getOwner()
					|| a.countries[i].getArmies() != b.countries[i].getArmies()) return false;
		return true;
	}

	/** Types a line in the chat's field and presses Return. */
	static void say(ChatArea chat, String line) throws Exception {
		onEdt(() -> {
			// sendAction fires the field's action, as pressing Return would.
			NSTextField input = (NSTextField) field(chat, "chatInput");
			input.setStringValue(line);
			input.sendAction();
		});
	}

	static String text(ChatArea chat) {
		// Returns the whole transcript, which is why the waits use contains or endsWith.
		return ((NSTextView) field(chat, "chatText")).string();
	}

	static void closeChat(ChatArea chat) throws Exception {
		onEdt(() -> ((NSWindow) field(chat, "chatWindow")).close());
	}
}
