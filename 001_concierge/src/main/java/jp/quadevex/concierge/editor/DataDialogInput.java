package jp.quadevex.concierge.editor;

import org.w3c.dom.Document;

/**
 * data dialog input
 *
 */
public class DataDialogInput
{
	/**
	 * Holds a document with its type and state flags; modified and changed start false and change
	 * only through their setters.
	 */
	private Document document;
	private String type;
	private boolean newdoc;
	private boolean modified;
	private boolean changed;
	
	/**
	 * constructer
	 * @param doc document
	 * @param type document type
	 * @param newdoc newdoc flag(true:newly created , false:already exists)
	 */
	public DataDialogInput(Document doc, String type, boolean newdoc) {
		// Both arguments are stored as given, without null checks.
		this.document = doc;
		this.type = type;
		this.newdoc = newdoc;
		this.modified = false;
		this.changed = false; 
	}
	
	/**
	 * return document
	 * @return document
	 */
	public Document getDocument() {
		return document;
	}
	
	/**
	 * set document
	 * @param doc document
	 */
	public void setDocument(Document doc) {
		this.document = doc;
	}
	
	/**
	 * return type
	 * @return type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * set type
	 * @param type document type
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * return newdoc flag
	 * @return newdoc flag
	 */
	public boolean isNewdoc() {
		return newdoc;
	}
	
	/**
	 * set newdoc flag(true:newly created , false:already exists)
	 * @param newdoc
	 */
	public void setNewdoc(boolean newdoc) {
		this.newdoc = newdoc;
	}
	
	/**
	 * return modified flag
	 * @return modified flag
	 */
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * set modified flag
	 * @param modified modified flag
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	/**
	 * return changed flag
	 * @return changed flag
	 */
	public boolean isChanged() {
		return changed;
	}
	
	/**
	 * set changed flag
	 * @param changed changed flag
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
