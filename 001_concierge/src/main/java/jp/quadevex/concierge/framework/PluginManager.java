/*
 * Activates matching bundles through reflection by calling the static getDefault method of each
 * bundle's activator class and storing the returned instance by symbolic name. stopPlugins stops
 * every bundle that is not uninstalled. Failures are swallowed per bundle, so one bad bundle does
 * not end either loop.
 */
package jp.quadevex.concierge.framework;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

/**
 * Collects the plugin instances of bundles whose symbolic name starts with
 * jp.quadevex.concierge.plugin, keyed by symbolic name.
 */
public class PluginManager {
	final private static String pluginID="jp.quadevex.concierge.plugin";
	final private static String activatorID="Bundle-Activator";
	final private static String getMethod="getDefault";
	private static Hashtable<String,Object> plugins=
		new Hashtable<String,Object>();
	public static void initialize(Bundle[] bundles)
	{
		for(int i=0;i<bundles.length;i++)
		{
			if(bundles[i].getSymbolicName().startsWith(pluginID))
			{
				Class cls=null;
				try{
					// A failure in the class load, the method lookup or the invocation skips the
					// bundle; a message is printed only if the class itself loaded.
					cls=bundles[i].loadClass(bundles[i].getHeaders().get(activatorID));
					Method m=cls.getMethod(getMethod, new Class[0]);
					Object p=m.invoke(null, new Object[0]);
					plugins.put(bundles[i].getSymbolicName(),p);
				}catch(Exception e){
					if(cls!=null)System.err.println("Could not activate plugin:"+cls.getName());
				}
			}
		}
	}
	public static void stopPlugins(Bundle[] bundles)
	{
		for(int i=0;i<bundles.length;i++)
		{
			try{
				switch(bundles[i].getState())
				{
				case Bundle.UNINSTALLED:
					break;
				default:
					bundles[i].stop();
					break;
				}
			}catch(Exception e){
			}
		}
	}
}
