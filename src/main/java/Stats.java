// The Player Info figures of the current game: countries, armies and income per player.
// Before the world has its countries these throw; the callers catch that.
public class Stats {
	private GameController control;

	public Stats(GameController control) {
		this.control = control;
	}

	public int getOwned(int player) {
		int owned = 0;
		for (PlayerEnumerator e = new PlayerEnumerator(player, control.world.countries); e.hasNext(); e.next())
			owned++;
		return owned;
	}

	public int getArmies(int player) {
		return BoardHelper.getPlayerArmies(player, control.world.countries);
	}

	// as the tutorial tells it: a third of the countries owned (at least 3), plus the bonus of
	// each continent the player owns whole
	public int getIncome(int player) {
		Country[] countries = control.world.countries;
		// Continent codes count from 0, so the count is the highest code plus one; a code with no
		// countries is skipped below.
		int continents = 0;
		for (int i = 0; i < countries.length; i++)
			continents = Math.max(continents, countries[i].getContinent() + 1);
		int[] size = new int[continents], owned = new int[continents];
		for (int i = 0; i < countries.length; i++) {
			size[countries[i].getContinent()]++;
			if (countries[i].getOwner() == player) owned[countries[i].getContinent()]++;
		}
		// Integer division: 14 countries give 4, while 7 give 2 and so the minimum of 3.
		int income = Math.max(3, getOwned(player) / 3);
		for (int cont = 0; cont < continents; cont++)
			if (size[cont] > 0 && owned[cont] == size[cont])
				income += control.world.getBoard().getContinentBonus(cont);
		return income;
	}

	/**
	 * Later calls throw once control is cleared.
	 */
	public void kill() {
		control = null;
	}
}
