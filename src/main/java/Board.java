// The agents' view of the game, handed to each agent in setPrefs. They look at the countries here
// and make their moves through it; each move goes to the LuxWorld's own checked call.
public class Board {
	private LuxWorld world;
	private Country[] countries;
	private int[] contBonus;
	private boolean finished = false; // once set up, nobody changes it (agents share the package)

	public Board(LuxWorld world) {
		this.world = world;
	}

	void setCountries(Country[] countries) {
		// Ignored after finished(), so code in the package can't swap the countries.
		if (!finished) this.countries = countries;
	}

	// a copy of the list, so the world's own stays as it is
	public Country[] getCountries() {
		// Only the array is copied; the Country objects are the world's own, and their setters
		// take the world as key.
		return countries.clone();
	}

	void setContBonusValues(int[] values) {
		if (!finished) contBonus = values;
	}

	public int getContinentBonus(int cont) {
		return contBonus[cont];
	}

	// the agents reach the world through this board; it needs nothing from them
	void setAgents(LuxAgent[] agents) {}

	void finished() {
		finished = true;
	}

	public int getNumberOfCountries() {
		return countries.length;
	}

	public boolean cashCards(Card card1, Card card2, Card card3) {
		return world.cashCards(card1, card2, card3);
	}

	/**
	 * Only the world that made the board can clear it; after that, moves and getCountries meet
	 * null and throw NullPointerException.
	 */
	void kill(LuxWorld key) {
		if (key != world) return;
		world = null;
		countries = null;
	}

	public boolean placeArmies(int numberOfArmies, int countryCode) {
		return world.placeArmies(numberOfArmies, countryCode);
	}

	public int attack(int countryCodeAttacker, int countryCodeDefender, boolean attackTillDead) {
		return world.attack(countryCodeAttacker, countryCodeDefender, attackTillDead, 3);
	}

	public int fortifyArmies(int numberOfArmies, int countryCodeOrigin, int countryCodeDestination) {
		return world.fortifyArmies(numberOfArmies, countryCodeOrigin, countryCodeDestination);
	}
}
