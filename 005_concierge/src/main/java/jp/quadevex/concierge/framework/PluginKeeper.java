package jp.quadevex.concierge.framework;

import java.util.Hashtable;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

/**
 * This class keeps plugin handles.
 */
public class PluginKeeper {
	
	/**
	 * Plugin id.
	 */
	private final static String pluginID="jp.quadevex.concierge.plugin";
			
	/**
	 * Activator id.
	 */
	private final static String activatorID="Bundle-Activator";

	/**
	 * Plugin handle getter method name.
	 */
	private final static String getMethod="getDefault";
	

	/**
	 * Table keeps all plugins handles
	 */
	private static Hashtable	plugins=new Hashtable();
	
	/**
	 * Initialize plugins.
	 * @param bundles list of bundles
	 */
	public static void initialize(Bundle[] bundles) {
		
		for(int i=0;i<bundles.length;i++) {

			// Prefix match on the symbolic name; the table is keyed by that full name.
			if (bundles[i].getSymbolicName().startsWith(pluginID)) {

				Class cls=null;
				// A failure in one bundle is caught so the rest still load; the bundle and the
				// cause are printed.
				try {
					cls=bundles[i].loadClass(bundles[i].getHeaders().get(activatorID));
					Object p=cls.getMethod(getMethod,null).invoke(null,null);
					plugins.put(bundles[i].getSymbolicName(),p);
				}
				catch (Exception e) {
					
					if (cls==null)
						System.err.println("Could not activate plugin:"+bundles[i].getSymbolicName());
					e.printStackTrace();
					if (cls!=null)
						System.err.println("Could not activate plugin:"+cls.getName());					
				} 
								
			
			}
				
		}	
	
	}

	/**
	 * Stop plugins.
	 * @param bundles list of bundles
	 */	
	public static void stopPlugins(Bundle[] bundles) {
		
		for(int i=0;i<bundles.length;i++) {
			
			try {
				// Every bundle not yet uninstalled is stopped. Errors from stop are ignored so the
				// remaining bundles are still tried.
				switch(bundles[i].getState()) {
				
					case Bundle.UNINSTALLED:
					break;
					
					default:
						bundles[i].stop();
					break;
				}
				
			}
			catch (Exception e) {
				
				
			}
			
		}
		
	}


	
	/**
	 * Get the plugin handle.
	 * @param id plugin ID
	 * @return the plugin handle
	 */
	public static AbstractUIPlugin getPlugin(String id) {
		// An unknown id gives null.
		return (AbstractUIPlugin)plugins.get(id);
	}
	
	
}
