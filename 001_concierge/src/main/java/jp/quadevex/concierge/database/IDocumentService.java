package jp.quadevex.concierge.database;

import org.w3c.dom.Document;

/**
 * Converts between a DOM document and any other data type, in both directions.
 */
public interface IDocumentService {

	/**
	 * [id]DOM[/id] ===> [id]Any Data Type[/id]
	 * 
	 * @param doc
	 * @return Object
	 */
	public Object convertToData(Document doc);

	/**
	 * [id]Any Data Type[/id] ===> [id]DOM[/id]
	 * 
	 * @param obj
	 * @return Document
	 */
	public Document convertFromData(Object obj);

}
