import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

// Loads the computer agents by class name: NAME.class in one of the Agents folders first (missing
// folders are skipped), else the program's own class of that name. Classes loaded from a folder
// see the program's classes (LuxAgent, Board, Country...) through this loader.
public class AgentLoader extends URLClassLoader {
	public AgentLoader(String[] folders) {
		// It starts with no folders; the parent is the program's own loader, asked only when no
		// folder has the class.
		super(new URL[0], AgentLoader.class.getClassLoader());
		for (int i = 0; i < folders.length; i++) {
			File folder = new File(folders[i]);
			if (folder.isDirectory()) try {
				addURL(folder.toURI().toURL());
			} catch (Throwable e) {
				System.out.println("Lux -> AgentLoader skips the folder " + folders[i] + ": " + e);
			}
		}
	}

	/**
	 * Asks the folders before the parent, so an agent there wins over a program class of the same
	 * name; findLoadedClass comes first because finding one name twice would throw LinkageError.
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		Class found = findLoadedClass(name);
		if (found != null) return found;
		try {
			return findClass(name); // the folders only
		} catch (ClassNotFoundException e) {
			return getParent().loadClass(name);
		}
	}
}
