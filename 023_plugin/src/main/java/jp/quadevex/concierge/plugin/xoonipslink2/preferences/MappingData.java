/*
 * Holds a data set's name and its list of MappingField entries; getDstTypeName returns null.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences;

import java.util.ArrayList;

public class MappingData {
	protected String dataName = null;
	protected ArrayList<MappingField> fieldsAL = null;
	
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	
	public String getDataName() {
		return dataName;
	}
	
	/**
	 * Returns the list object itself, so changes made through it change this data.
	 */
	public ArrayList<MappingField> getFields() {
		return fieldsAL;
	}
	
	public String getDstTypeName() {
		return null;
	}
}
