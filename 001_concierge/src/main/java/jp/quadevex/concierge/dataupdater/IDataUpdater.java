/*
 * Declares an update operation over a list of DOM documents that yields an int result.
 */
package jp.quadevex.concierge.dataupdater;

import java.util.ArrayList;

import org.w3c.dom.Document;

public interface IDataUpdater {

	int update(ArrayList<Document> docs);
}
