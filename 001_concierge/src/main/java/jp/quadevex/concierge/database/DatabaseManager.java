/*
 * Finds database plugin bundles, keeps one plugin object per bundle keyed by its activator class
 * name, and looks plugins up by the database name they report. initialize must run first; before
 * that, both lookups see an empty table and return null or an empty list.
 */
package jp.quadevex.concierge.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

public class DatabaseManager {
	
	private static final String databaseID = "jp.quadevex.concierge.database";
	private static final String activatorID = "Bundle-Activator";
	private static final String getMethod = "getDefault";
	
	private Hashtable<String,Object> databaseFactory = new Hashtable<String,Object>();
	
	public void initialize(Bundle bundles[]) throws Exception{
		for(int i = 0 ; i < bundles.length; i++){
			if(bundles[i].getSymbolicName().startsWith(databaseID)){
				String clsname = bundles[i].getHeaders().get(activatorID);
				if(clsname != null){
					// Calls the activator class's public static no-argument getDefault by
					// reflection; the null target passed to invoke works only because the method
					// is static.
					Method method = bundles[i].loadClass(clsname).getMethod(getMethod, null);
					Object database = method.invoke(null, null);
					databaseFactory.put(clsname,database);
					System.out.println("Installed database: "+clsname);
				}
			}
		}
	}
	public IDatabasePlugin getDatabasePlugin(String databasename){
		
		Enumeration objs = databaseFactory.elements();
		IDatabasePlugin database = null;
		while(objs.hasMoreElements()){
			// Each stored value must implement IDatabasePlugin, or this cast throws
			// ClassCastException. The first name that matches ignoring case wins, but Hashtable
			// order is unspecified, so with duplicate names the winner is not fixed.
			database = (IDatabasePlugin) objs.nextElement();
			boolean res = database.getDatabaseName().compareToIgnoreCase(databasename) == 0? true : false;
			if(res)return database;
		}
		
		return null;
	}
	
	public ArrayList<String> getAllDatabases(){
		ArrayList<String> list = new ArrayList<String>();
		IDatabasePlugin database = null;
		Enumeration e = databaseFactory.elements();
		while (e.hasMoreElements()) {
			database = (IDatabasePlugin) e.nextElement();
			list.add(database.getDatabaseName());
		}
		return list;
	}
}
