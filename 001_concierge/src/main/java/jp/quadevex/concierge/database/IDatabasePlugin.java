/*
 * Describes a database backend: its name, its local directories, named string properties with
 * descriptions and type codes, and a factory for per-collection IDatabaseAdapter instances.
 */
package jp.quadevex.concierge.database;

import java.util.ArrayList;

public interface IDatabasePlugin {

	public static final String PROP_DB_URI = "Database URI";
	public static final String PROP_DB_HOME = "Database Directory";
	
	/**
	 * Type codes returned by getPropertyType: 0 for string, 1 for numeric, 2 for path.
	 */
	public static final Byte PROP_TYPE_STRING = Byte.valueOf("0");
	public static final Byte PROP_TYPE_NUMERIC = Byte.valueOf("1");
	public static final Byte PROP_TYPE_PATH = Byte.valueOf("2");
	
	public String getDatabaseName();

	public String getLocalDatabaseDirectory();
	
	public String getLocalDatabaseDirectory(String databaseName);
	
	public void setProperty(String name,String value);
	
	public String getProperty(String name);
	
	public String getPropertyDescription(String name);
	
	public Byte getPropertyType(String name);
	
	public ArrayList<String> getProperties();
	
	public IDatabaseAdapter getInstance(String collectionName);
	
}
