/*
 * Sets the JMF registry flags that allow capture and file saving from applets, commits them, then
 * prints the flags, the registry's file name and its whole table (both read by reflection), and
 * calls the capture permission check in between.
 */
package jp.brisalor.cam.jmf.rtp;

import app.util.Debug;

import com.sun.media.JMFSecurityManager;
import com.sun.media.util.Registry;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class CreateJMFProps {

    public static void main(String[] args) {
        try {
    	    Registry.set("secure.allowCaptureFromApplets", new Boolean(true));
    	    Registry.set("secure.allowSaveFileFromApplets", new Boolean(true));
    	    Registry.commit();

    	    System.out.println(Registry.get("secure.allowCaptureFromApplets"));
    	    System.out.println(Registry.get("secure.allowSaveFileFromApplets"));

    	    Field field;
    	    // The field is looked up by name, so if the library has no such field,
    	    // NoSuchFieldException is thrown and reported by the catch below.
    	    field = Registry.class.getDeclaredField("filename");
    	    field.setAccessible(true);
    	    String filename = (String) field.get(Registry.class);
    	    System.out.println(filename);

    	    // The flags are set and committed again, this time printing what commit returns.
    	    Registry.set("secure.allowCaptureFromApplets", new Boolean(true));
    	    Registry.set("secure.allowSaveFileFromApplets", new Boolean(true));
    	    System.out.println(Registry.commit());

    	    System.out.println(Registry.get("secure.allowCaptureFromApplets"));

    	    JMFSecurityManager.checkCapture();

    	    field = Registry.class.getDeclaredField("hash");
    	    field.setAccessible(true);
    	    Hashtable hash = (Hashtable) field.get(Registry.class);

    	    Debug.outputMap(hash);
        }
        catch (Exception e) {
            // Any failure, whether reflective or from the registry, is only printed, and main then
            // returns normally.
            e.printStackTrace();
        }
    }

}
