/*
 * Adds to MappingRegister a string-keyed table of control values that is created on first put or
 * remove. Before that the getters return null. setControlValues holds the caller's Hashtable
 * itself rather than a copy.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.util.Hashtable;
import java.util.Set;

import org.w3c.dom.Document;

public class MappingRegisterWithControlValue extends MappingRegister {
	private Hashtable controlValues = null;

	public MappingRegisterWithControlValue(Document typedoc) {
		super(typedoc);
	}

	public Object getControlValue(String key){
		if( controlValues == null ) return null;
		return controlValues.get( key );
	}
	
	public void putControlValue( String key, Object obj ){
		if( controlValues == null )
			controlValues = new Hashtable();

		// Hashtable throws NullPointerException on a null key or value.
		controlValues.put( key, obj );
	}
		
	public void removeControlValue(String key){
		// Removing when no table exists still creates an empty one, so getControlValues then
		// returns an empty table instead of null.
		if( controlValues == null )
			controlValues = new Hashtable();
		controlValues.remove( key );
	}
		
	public void setControlValues( Hashtable ControlValues ){
		controlValues = ControlValues;
	}
		
	public Hashtable getControlValues()
	{
		return controlValues;
	}
		
	public void ClearControlValues()
	{
		// Clearing first also empties a table passed in through setControlValues, because the same
		// object is held.
		if (controlValues != null) controlValues.clear();
		controlValues = null;
	}
	
	public String [] getControlValuesKeys()
	{
		// Gives null, not an empty array, when no table exists; key order follows the Hashtable's
		// iteration.
		String[] types = (String[])null;
		if (controlValues != null) {
			Set keyset = controlValues.keySet();
			types = (String[])keyset.toArray(new String[keyset.size()]);
		}
		return types;
	}
}
