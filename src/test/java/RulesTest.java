/*
 * Checks the game's rule classes on the bundled Small board with one initial army per seat. game()
 * builds the options, passing each type as the seat's name too, constructs the controller on the
 * event thread and waits for doneCreation. The first test compiles an agent from source into the
 * Agents folder with the system Java compiler. It then runs a master game beside a name with no
 * class and a BoringAgent, and checks who picked which country and where armies were stacked. The
 * second test drives a client world by hand: it sets owners and armies directly, records observer
 * calls, and checks income, enumeration, fortifying, ownership by world, one-way adjacency and
 * card sets.
 */
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rule classes: agents loaded by name, Boring's play, the world's key, adjacency, income, the enumerator, fortifying, card sets. */
class RulesTest extends LuxTestBase {
	/** A game on the bundled Small0 board (countries 0-4, 5-11, 12-18 in three continents), run here or followed as a client does. */
	static GameController game(boolean master, String... types) throws Exception {
		LuxOptions ops = new LuxOptions();
		ops.playerTypes = types;
		// Names are a copy of the types, so seat names equal the agent names.
		ops.playerNames = types.clone();
		ops.guiControl = new boolean[types.length];
		ops.boardSize = "Small";
		ops.initialArmies = 1;
		GameController game = onEdt(() -> new GameController(ops, master, null));
		// Board creation ends after the constructor returns, so the test waits for doneCreation.
		waitFor("the board", () -> game.doneCreation);
		return game;
	}

	@Test
	void anAgentFromTheAgentsFolderAndBoringSeatsPickPlaceAndPassWhileAMissingAgentFallsBackToBoring() throws Exception {
		// Probe takes the highest free country and stacks its armies on its highest one
		File src = new File(home, "Probe.java"), agents = new File(home, "Lux Support/Agents");
		// Probe's last(owner) walks down from the highest index to the first country owned by
		// owner; -1 finds the highest free country while picking.
		Files.writeString(src.toPath(), "public class Probe implements LuxAgent { int id; Board b;"
			+ " public String name() { return \"Probe\"; } public void setPrefs(int i, Board board) { id = i; b = board; }"
			+ " public int howManyDefenceDice(int a, int d) { return 2; } public int pickCountry() { return last(-1); }"
			+ " public int placeInitialArmy() { return last(id); } public void cardsPhase(Card[] c) {}"
			+ " public void placeInitialArmies(int n) { placeArmies(n); } public void placeArmies(int n) { b.placeArmies(n, last(id)); }"
			+ " public void attackPhase() {} public int moveArmiesIn(int a, int d) { return 0; } public void fortifyPhase() {}"
			+ " public String message(String m, Object d) { return null; } public String youWon() { return null; }"
			+ " int last(int owner) { Country[] c = b.getCountries(); int i = c.length - 1; while (c[i].getOwner() != owner) i--; return i; } }");
		agents.mkdirs();
		// The folder or jar holding LuxAgent is used as the classpath, so Probe compiles against
		// LuxAgent, Board, Country and Card; run returns 0 on success.
		String classes = new File(LuxAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", agents.getPath(), src.getPath()));

		GameController game = game(true, "Probe", "NoSuchAgent", "BoringAgent");
		LuxWorld w = game.world;
		// Phase 3 with a round above zero means turns have begun, so the owners are recorded after
		// all picks.
		waitFor("the turns", () -> w.gamePhase == 3 && w.gameRound > 0);
		int[] owners = new int[w.countries.length];
		for (int i = 0; i < owners.length; i++) owners[i] = w.countries[i].getOwner();
		int round = w.gameRound;
		waitFor("two more rounds", () -> w.gameRound >= round + 2);
		assertArrayEquals(new String[] {"Probe", "Boring", "Boring"}, new String[] {w.getAgentName(0), w.getAgentName(1), w.getAgentName(2)});
		// picks: Probe 18, 17.. 12; the Boring seats the lowest free ones, 0, 2.. and 1, 3..; each stacks on one country
		int[] stack = {18, 0, 1};
		for (int i = 0; i < owners.length; i++) {
			// Countries 12-18 belong to Probe (seat 0); below 12, even codes go to seat 1 and odd
			// codes to seat 2, e.g. 7 gives 1 + 1 = 2.
			int p = i >= 12 ? 0 : 1 + i % 2;
			assertEquals(p, owners[i]);
			assertEquals(p, w.countries[i].getOwner()); // nobody attacked
			// Every country except the seat's stack country, given in stack, holds exactly one
			// army.
			if (i != stack[p]) assertEquals(1, w.countries[i].getArmies());
		}
		// 105 / 3 is 35 in integer division.
		for (int p = 0; p < 3; p++) assertTrue(BoardHelper.getPlayerArmies(p, w.countries) >= 105 / 3);
		assertFalse(BoardHelper.playerIsStillInTheGame(-1, w.countries));
		onEdt(() -> game.boardWindow.close());
	}

	@Test
	void theWorldKeysItsCountriesAndIncomeAndCardSetsFollowTheRules() throws Exception {
		GameController game = game(false, "Human", "Human"); // a client's world: it waits for the owners
		LuxWorld w = game.world;
		Country[] c = w.countries;
		Vector heard = new Vector();
		// The proxy logs each observer call as its name plus its arguments; equals is answered by
		// identity rather than being logged and returning null.
		game.viewManager.addObserver((LuxObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {LuxObserver.class}, (proxy, m, args) -> {
				if (m.getName().equals("equals")) return proxy == args[0];
				heard.add(m.getName() + Arrays.toString(args));
				return null;
			}));
		// player 0 gets continents 5-11 and 12-18 and country 4, player 1 countries 0-3
		for (int i = 0; i < c.length; i++) w.setCountryOwner(i, i < 4 ? 1 : 0);
		w.setCountryArmies(2, 6);
		assertTrue(heard.contains("setCountryOwner[4, 0]") && heard.contains("setCountryArmies[2, 6]"), "" + heard);
		// Player 0 has 15 countries, giving 15 / 3 = 5, plus 7 for each of its two continents, so
		// 19.
		assertEquals(15 / 3 + 7 + 7, game.getPlayerIncome(0));
		// Four countries give 4 / 3 = 1, yet the expected income is 3.
		assertEquals(3, game.getPlayerIncome(1));
		PlayerEnumerator owned = new PlayerEnumerator(1, c);
		for (int i = 0; i < 4; i++) assertEquals(i, owned.next().getCode());
		// Past the last owned country, next() keeps returning null rather than throwing.
		assertNull(owned.next()); // past the end, as often as asked
		assertNull(owned.next());

		// fortifying: the armies that moved in this phase stay where they came
		w.currentPlayer = 0;
		w.turnPhase = 3;
		w.addCountryAdjoining(5, 6);
		w.addCountryAdjoining(6, 7);
		w.setCountryArmies(5, 4);
		w.setCountryArmies(6, 1);
		w.setCountryArmies(7, 1);
		// Moveable armies are copied from each country's armies before any fortify.
		for (Country k : c) k.copyMoveableArmies(w);
		// Both calls return 1. The first moves 3 of the 4 armies from 5 to 6; the second moves
		// only 6's own army on to 7, because the 3 that arrived are not moveable. So 6 ends at 1 +
		// 3 - 1 = 3 and 7 at 2.
		assertEquals(1, w.fortifyArmies(3, 5, 6));
		assertEquals(1, w.fortifyArmies(3, 6, 7));
		assertEquals(3, c[6].getArmies());
		assertEquals(2, c[7].getArmies());
		assertEquals(0, c[6].getMoveableArmies());

		// only the world that made a country changes it
		LuxWorld other = new LuxWorld(game);
		// Changes made through a world that did not create the country are ignored: owner stays 1
		// and armies stay 6.
		c[2].setOwner(0, other);
		c[2].setArmies(9, other);
		c[2].addArmy(other);
		c[2].addToAdjoiningList(c[18], other);
		assertEquals(1, c[2].getOwner());
		assertEquals(6, c[2].getArmies());
		// adjoining is one way
		assertFalse(c[2].isNextTo(18));
		w.addCountryAdjoining(2, 18);
		assertTrue(c[2].isNextTo(18));
		assertFalse(c[18].isNextTo(2));

		// In mine the second values are all different (0, 1, 2); in theirs they are all the same
		// (1); the wild card has -1 and 3.
		Card[] mine = {new Card(5, 0), new Card(6, 1), new Card(7, 2)}, theirs = {new Card(0, 1), new Card(1, 1), new Card(2, 1)};
		Card wild = new Card(-1, 3), jet = new Card(3, 0);
		assertTrue(Card.isASet(mine[0], mine[1], mine[2]));
		assertTrue(Card.isASet(theirs[0], theirs[1], theirs[2]));
		assertTrue(Card.isASet(jet, theirs[0], wild));
		assertFalse(Card.isASet(jet, theirs[0], theirs[1]));
		// The same card given twice does not make a set.
		assertFalse(Card.isASet(theirs[0], theirs[0], theirs[1]));
		Card[] hand = {theirs[0], mine[0], theirs[1], mine[1], theirs[2], mine[2]};
		// Player 0 owns countries 5-7, so the set on those countries is chosen for player 0;
		// player 1 owns 0-2 and gets theirs.
		assertArrayEquals(mine, Card.getBestSet(hand, 0, c));
		assertArrayEquals(theirs, Card.getBestSet(hand, 1, c));
		// Second values 0, 0, 1, 1 give neither three alike nor three different, and there is no
		// wild card.
		Card[] noSet = {jet, mine[0], theirs[0], theirs[1]};
		assertFalse(Card.containsASet(noSet));
		assertNull(Card.getBestSet(noSet, 0, c));
		// The board window is closed on the event thread at the end.
		onEdt(() -> game.boardWindow.close());
	}
}
