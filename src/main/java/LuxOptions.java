import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Random;

/**
 * The options of one game: its seats, its board and its card rules. The server sends a copy of
 * them, with the board file, to each client. The statics hold the preferences that change how
 * the game is shown and played here.
 */
public class LuxOptions implements Serializable, Cloneable {
	static final String[] boardSizes = {"Small", "Medium", "Large", "Huge"};
	/**
	 * Index i of each matches boardSizes[i]: Small is 600 by 400, Huge 1200 by 800.
	 */
	private static final int[] boardWidths = {600, 800, 1000, 1200}, boardHeights = {400, 530, 660, 800};
	/**
	 * boardNumber runs from 0 to 9 for each size.
	 */
	static final int randomBoardsPerSize = 10;
	/**
	 * Seat i gets colour i % 8, so a ninth seat would share red with the first.
	 */
	private static final String[] playerColors = {"red", "blue", "green", "yellow", "magenta", "orange", "cyan", "brown"};

	/**
	 * Static, so these are not serialized: each machine uses its own preferences.
	 */
	static boolean useSound, attackTillDead, autoAdvance, oneLessArmy, usePoofs;
	static int whenShowCards, explosions;
	static { reloadStatics(); }

	String[] playerNames;
	String[] playerTypes;
	boolean[] guiControl;
	String boardSize;
	int boardNumber;
	boolean customBoard;
	String customName;
	BoardFile boardFile;
	int width, height;
	boolean useCards;
	int cardSequence;
	boolean cardTransfer, immediateCardCash;
	boolean initialCountries;
	int initialArmies;

	/** reads the preferences again, with the defaults of the preferences window **/
	static void reloadStatics() {
		useSound = Prefs.getBoolean("useSound", true);
		whenShowCards = Prefs.getInt("whenShowCards", 0);
		// row 1 of perAttackClick attacks till one side wins, row 1 of armyAdvancement moves everyone in
		attackTillDead = Prefs.getInt("perAttackClick", 0) == 1;
		autoAdvance = Prefs.getInt("armyAdvancement", 0) == 1;
		oneLessArmy = Prefs.getBoolean("oneLessArmy", true);
		explosions = Prefs.getInt("explosions", 2);
		usePoofs = Prefs.getBoolean("usePoofs", false);
	}

	String boardName() {
		if (customBoard) return customName;
		return boardSize + " " + boardNumber;
	}

	/** the map size of the board size; a null or unknown size counts as Medium **/
	void setBoardSize() {
		int i = Arrays.asList(boardSizes).indexOf(boardSize);
		if (i == -1) i = 1;
		width = boardWidths[i];
		height = boardHeights[i];
	}

	/** a board file that is already set is kept, so a client keeps the one it was sent **/
	void ensureBoardFile() throws Exception {
		if (boardFile != null) return;
		if (customBoard) boardFile = new BoardFile(customName, true);
		else boardFile = new BoardFile(boardSize, boardNumber);
	}

	/** a bad random board is deleted so it is made again; a saved board is left alone **/
	void deleteRandomBoardFile() {
		if (!customBoard) new File(LoadBoard.randomBoardPath(boardSize, boardNumber)).delete();
	}

	String[] colorPass() {
		String[] colors = new String[playerNames.length];
		for (int i=0; i<colors.length; i++) colors[i] = playerColors[i % playerColors.length];
		return colors;
	}

	/** with the "randomStartingPlayer" preference, a random seat goes first and the others follow in turn **/
	LuxOptions ensureProperOrder() {
		if (Prefs.getBoolean("randomStartingPlayer", true)) {
			// At least one seat is needed, since nextInt(0) throws.
			int first = new Random().nextInt(playerNames.length);
			playerNames = (String[]) rotated(playerNames, first);
			playerTypes = (String[]) rotated(playerTypes, first);
			guiControl = (boolean[]) rotated(guiControl, first);
		}
		return this;
	}

	private static Object rotated(Object array, int first) {
		int n = Array.getLength(array);
		// Works on any array, boolean[] too, through reflection.
		Object result = Array.newInstance(array.getClass().getComponentType(), n);
		// Moves the seat at first to the front and keeps the turn order: a, b, c, d with first 2
		// gives c, d, a, b.
		System.arraycopy(array, first, result, 0, n - first);
		System.arraycopy(array, 0, result, n - first, first);
		return result;
	}

	/** a copy where this screen controls just the Human seats of that name **/
	LuxOptions copyWithGuiControlFor(String name) {
		LuxOptions copy;
		// The clone is shallow: the copy shares the name and type arrays and the board file, and
		// only guiControl is new, so the original's stays as it was.
		try { copy = (LuxOptions) clone(); }
		catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
		copy.guiControl = new boolean[playerNames.length];
		for (int i=0; i<playerNames.length; i++)
			copy.guiControl[i] = "Human".equals(playerTypes[i]) && playerNames[i].equals(name);
		return copy;
	}

	/** the first computer seat, or -1 when every seat is Human **/
	int getNextAIIndex() {
		for (int i=0; i<playerTypes.length; i++)
			if (!"Human".equals(playerTypes[i])) return i;
		return -1;
	}
}
