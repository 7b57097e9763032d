/*
 * Reads and writes preferences through the standard user defaults, all through static methods.
 * Getters read the stored string and parse it, falling back to the given default when the key is
 * absent.
 */
import com.apple.cocoa.foundation.NSUserDefaults;

public class Prefs {
	// Prefs is a tiny wrapper around NSUserDefaults.
	
	private static NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
	
	static String get( String key ) { return get ( key, null ); }
	
	static String get( String key, String def ) {
		String value = defs.stringForKey( key );
		if ( value == null ) return def;
		else return value;
	}
	
	static boolean getBoolean( String key, boolean def ) {
		String value = defs.stringForKey( key );
		if ( value == null ) {
			return def;
		}
		else {
			// Only "false" or "0" mean false; any other stored string, such as "no", reads as
			// true.
			if ( "false".equals( value ) || "0".equals( value ) ) return false;
			else return true;
		}
	}
	
	
	static int getInt( String key, int def ) {
		String value = defs.stringForKey( key );
		if ( value == null ) return def;
		else return Integer.parseInt( value );
	}
	
	static float getFloat( String key, float def ) {
		String value = defs.stringForKey( key );
		if ( value == null ) return def;
		else return Float.parseFloat( value );
	}
	
	static long getLong( String key ) {
		return defs.longForKey( key );
	}
	
	
	static void put( String key, String value ) { 
		defs.setObjectForKey( value, key );
	}
	
	static void putBoolean( String key, boolean value ) {
		// Stored as the string "true" or "false" so getBoolean can read it back.
		defs.setObjectForKey( ""+value, key );
	}
	static void putInt( String key, int value ) { 
		defs.setIntegerForKey( value, key );
	}
	
	
	static void putFloat( String key, float value ) {
		defs.setFloatForKey( value, key );
	}
	
	static void putLong( String key, long value ) {
		defs.setLongForKey( value, key );
	}
	
	static void sync() {
		defs.synchronize();
	}
}
