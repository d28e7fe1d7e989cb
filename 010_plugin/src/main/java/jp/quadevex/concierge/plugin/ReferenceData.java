/*
 * Pairs a data document with its generated text; content stays null until a subclass such as
 * BibTeXData fills it.
 */
package jp.quadevex.concierge.plugin;

import org.w3c.dom.Document;

public class ReferenceData {
	protected Document datadoc = null;
	protected String content = null;
	
	public ReferenceData(Document datadoc) {
		this.datadoc = datadoc;
	}
	
	public Document getDataDoc(){
		return datadoc;
	}

	public String getContent(){
		return content;
	}
}
