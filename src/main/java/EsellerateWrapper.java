import com.apple.cocoa.foundation.NSBundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;

//----------------------------------------------------------------------------
// This class will run another application that is a natively compiled obj-c
// executable that interfaces w/ eSellerate to validate a registration code.
//----------------------------------------------------------------------------

public class EsellerateWrapper
{

    /**
     * Runs the bundled validator with the name and code. A nonzero validateResult means valid, and
     * a null name or code returns false without running it.
     */
    public static boolean validRegistration(String name, String code)
    {
        if (name == null || code == null)
            return false;

	    int validateResult = 0;
	    try {
            // create the command arguments for runtime
            String[] commands = new String[4];
            commands[0] = NSBundle.mainBundle().bundlePath()+"/Contents/Resources/eSellValidate";
            commands[1] = "eSellSecretArgument";
            commands[2] = name;
            commands[3] = code;
            // try to execute the wrapper to validate the user info
			Process pr = Runtime.getRuntime().exec(commands);
	
	        // read the wrapper's standard output
	        BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
	        String s;
	        while ((s = in.readLine()) != null) {
		        if (s.startsWith("validateResult:")) {
	                // substring(15) skips the 15-character "validateResult:" prefix. The last such
	                // line wins. A number that does not parse is caught and returns false.
	                validateResult = Integer.parseInt(s.substring(15));
		        }
	        }
	    } catch (Exception e) {
	        System.out.println("Lux -> exception caught trying to use the eSellerate wrapper app:");
			System.out.println(e);
			return false;
	    }
	    if (validateResult != 0)
	        return true;
	    else
		    return false;
    }

}
