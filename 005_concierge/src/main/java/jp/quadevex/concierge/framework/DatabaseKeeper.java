/*
 * Discovers database plug-in bundles, obtains each one's singleton by reflection and looks them up
 * by name. initialize must run first; before that, the lookups find nothing.
 */
package jp.quadevex.concierge.framework;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.database.IDatabasePlugin;

import org.osgi.framework.Bundle;

public class DatabaseKeeper {

	private static final String databaseID = "jp.quadevex.concierge.database";
	private static final String activatorID = "Bundle-Activator";
	private static final String getMethod = "getDefault";
	private Hashtable databaseFactory = new Hashtable();
	
	/**
	 * For each bundle whose symbolic name starts with the database prefix, the Bundle-Activator
	 * class is loaded and its static no-argument getDefault is invoked. Any failure is thrown out
	 * of the method and stops the scan.
	 */
	public void initialize(Bundle[] bundles) throws Exception {
		for (int i=0; i<bundles.length; ++i) {
			if (bundles[i].getSymbolicName().startsWith(databaseID)) {
				String clsname = bundles[i].getHeaders().get(activatorID);
				if (clsname != null) {
					Method method = bundles[i].loadClass(clsname).getMethod(getMethod, null);
					Object database = method.invoke(null, null);
					databaseFactory.put(clsname, database);
					System.out.println( new StringBuffer("Installed database: ").append(clsname).toString() );
				}
			}
		}
	}
	
	/**
	 * Matches names case-insensitively and returns the first hit in Hashtable order, or null if
	 * none matches. A stored object that is not an IDatabasePlugin throws ClassCastException.
	 */
	public IDatabasePlugin getDatabasePlugin(String databasename) {
		Enumeration objs = databaseFactory.elements();
		while (objs.hasMoreElements()) {
			IDatabasePlugin database = (IDatabasePlugin)objs.nextElement();
			if (database.getDatabaseName().compareToIgnoreCase(databasename) == 0) {
				return database;
			}
		}
		return null;
	}
	
	public ArrayList getAllDatabases() {
		ArrayList list = new ArrayList();
		Enumeration elements = databaseFactory.elements();
		while (elements.hasMoreElements()) {
			list.add(((IDatabasePlugin)elements.nextElement()).getDatabaseName());
		}
		return list;
	}
}
