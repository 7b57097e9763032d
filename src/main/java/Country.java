import java.util.Vector;

// One country of the board. Anyone may look at it; only the LuxWorld that made it may change it
// (each setter takes the world as its key). Owner and army changes are told to the ViewManager.
public class Country {
	private int code, owner, continent;
	/**
	 * Every country starts with one army.
	 */
	private int armies = 1;
	private int moveableArmies; // armies that have not moved yet in this fortify phase
	private Vector adjoining = new Vector();
	private LuxWorld world;
	private ViewManager viewManager;

	public Country(int code, int owner, LuxWorld world) {
		this.code = code;
		this.owner = owner;
		this.world = world;
	}

	public int getCode() { return code; }
	public int getOwner() { return owner; }
	public int getArmies() { return armies; }
	public int getContinent() { return continent; }
	public int getMoveableArmies() { return moveableArmies; }

	/**
	 * A new array each call; changing it leaves the list as it is.
	 */
	public Country[] getAdjoiningList() {
		Country[] list = new Country[adjoining.size()];
		adjoining.copyInto(list);
		return list;
	}

	public boolean isNextTo(int code) {
		for (int i = 0; i < adjoining.size(); i++)
			if (((Country) adjoining.get(i)).getCode() == code) return true;
		return false;
	}

	public void setOwner(int owner, LuxWorld key) {
		// A wrong key is ignored without a word, so agents holding a Country cannot change it.
		if (key != world) return;
		this.owner = owner;
		if (viewManager != null) viewManager.setCountryOwner(code, owner);
	}

	public void setArmies(int armies, LuxWorld key) {
		if (key != world) return;
		this.armies = armies;
		if (viewManager != null) viewManager.setCountryArmies(code, armies);
	}

	public void addArmy(LuxWorld key) {
		// Goes through setArmies, so the key check and the view update apply.
		setArmies(armies + 1, key);
	}

	public void setContinentCode(int code, LuxWorld key) {
		// Unlike owner and armies, continent and moveable changes are not told to the ViewManager.
		if (key == world) continent = code;
	}

	public void setMoveableArmies(int armies, LuxWorld key) {
		if (key == world) moveableArmies = armies;
	}

	// at the start of a fortify phase every army here is unmoved; the world keeps one at home
	public void copyMoveableArmies(LuxWorld key) {
		if (key == world) moveableArmies = armies;
	}

	// one way: the other country is not told
	public void addToAdjoiningList(Country country, LuxWorld key) {
		// Nothing stops a duplicate; a country added twice is listed twice.
		if (key == world) adjoining.add(country);
	}

	/**
	 * Takes no key; with no view manager, changes are only kept here.
	 */
	public void setViewManager(ViewManager viewManager) {
		this.viewManager = viewManager;
	}
}
