// Sums over the countries for a player; player -1 means the countries nobody owns yet.
public class BoardHelper {
	public static int getPlayerArmies(int player, Country[] countries) {
		int armies = 0;
		for (PlayerEnumerator e = new PlayerEnumerator(player, countries); e.hasNext(); )
			armies += e.next().getArmies();
		return armies;
	}

	public static boolean playerIsStillInTheGame(int player, Country[] countries) {
		// True as soon as one country of the player turns up; nothing is counted.
		return new PlayerEnumerator(player, countries).hasNext();
	}
}
