// A player of the game: the humans' stand-in (HumanAgent), Boring, or an agent class loaded
// by name from the Agents folders. Its moves go through the Board given in setPrefs.
public interface LuxAgent {
	public String name();
	/**
	 * newID is the seat number this agent plays; theboard is the Board its moves go through.
	 */
	public void setPrefs(int newID, Board theboard);
	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender);
	public int pickCountry();
	public int placeInitialArmy();
	public void cardsPhase(Card[] cards);
	public void placeInitialArmies(int numberOfArmies);
	public void placeArmies(int numberOfArmies);
	public void attackPhase();
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender);
	public void fortifyPhase();
	public String message(String message, Object data);
	public String youWon();
}
