// Hears what happens on the board: the board view, the network connections and the Player Info
// window, reached through the game's ViewManager.
public interface LuxObserver {
	/**
	 * owner is the player number of the country's new owner.
	 */
	public void setCountryOwner(int countryCode, int owner);
	public void setCountryArmies(int countryCode, int armies);
	public void nextPlayer();
	public void resetPlayer();
	public void gameOver(String endText);
	public void selectCountry(int countryCode);
	public void explode(int countryCode);
}
