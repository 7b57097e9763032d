// The plainest legal agent: it takes the first free country, puts all its armies on the first
// country it owns, and never attacks or fortifies. LuxWorld falls back to it when an agent won't load.
public class Boring implements LuxAgent {
	private int ID;
	private Board board;

	public String name() { return "Boring"; }
	public void setPrefs(int newID, Board theboard) {
		ID = newID;
		board = theboard;
	}
	/**
	 * Asks for two defence dice every time.
	 */
	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender) { return 2; }
	/**
	 * Owner -1 finds a country nobody owns yet.
	 */
	public int pickCountry() { return firstOwnedBy(-1); }
	public int placeInitialArmy() { return firstOwnedBy(ID); }
	public void cardsPhase(Card[] cards) {}
	public void placeInitialArmies(int numberOfArmies) { placeArmies(numberOfArmies); }
	public void placeArmies(int numberOfArmies) { board.placeArmies(numberOfArmies, firstOwnedBy(ID)); }
	public void attackPhase() {}
	/**
	 * Moves no extra armies into a conquered country.
	 */
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender) { return 0; }
	public void fortifyPhase() {}
	public String message(String message, Object data) { return null; }
	public String youWon() { return "Who knew sitting still could win a war?"; }

	private int firstOwnedBy(int player) {
		// The countries are fetched anew on each call, so nothing from the board is held.
		return new PlayerEnumerator(player, board.getCountries()).next().getCode();
	}
}
