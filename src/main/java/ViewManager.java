/*
 * Fans game events out to a list of observers: it is itself a LuxObserver, and each event method
 * passes its arguments to every registered observer in the order they were added.
 */
import java.util.Vector;

public class ViewManager implements LuxObserver {
  
  /**
   * Raw Vector; the casts in the loops below hold because addObserver only accepts LuxObserver
   * values.
   */
  private Vector list = new Vector();
  
  
  
  
  
  public void addObserver(LuxObserver ob) {
    // An observer that is already present (by equals) is not added again, so it gets each event
    // only once.
    if (!list.contains(ob))
      list.add(ob);
  }

  public boolean removeObserver(LuxObserver ob) {
    // Returns false if the observer was not registered.
    return list.remove(ob);
  }
  
  
  
  
  


  public void setCountryOwner(int countryCode, int owner) {
    for (int i=0; i<list.size(); i++) 
      ((LuxObserver)list.get(i)).setCountryOwner(countryCode, owner);
  }

  public void setCountryArmies(int countryCode, int armies) {
    for (int i=0; i<list.size(); i++) 
      ((LuxObserver)list.get(i)).setCountryArmies(countryCode, armies);
  }

  public void nextPlayer() {
    for (int i=0; i<list.size(); i++) 
      ((LuxObserver)list.get(i)).nextPlayer();
  }
  
  public void resetPlayer() {
    for (int i=0; i<list.size(); i++) 
      ((LuxObserver)list.get(i)).resetPlayer();
  }

  public void gameOver(String endings) {
    for (int i=0; i<list.size(); i++) 
      ((LuxObserver)list.get(i)).gameOver(endings);
  }


  public void selectCountry(int country) {
    for (int i=0; i<list.size(); i++) 
      ((LuxObserver)list.get(i)).selectCountry(country);
  }
      
  public void explode(int code) {
    for (int i=0; i<list.size(); i++) 
      ((LuxObserver)list.get(i)).explode(code);
  }
  
  public void kill() {
    // Removes entries from the front until the list is empty; after that, events reach no one
    // until observers are added again.
    while (list.size() > 0) 
      list.remove(0);
  }
  
}
