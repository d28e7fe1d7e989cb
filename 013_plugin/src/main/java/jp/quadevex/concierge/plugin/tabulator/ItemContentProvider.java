/*
 * Turns the viewer input, an ArrayList of DOM Documents, into the element array the table shows.
 * It keeps no state, so dispose and input changes need no work.
 */
package jp.quadevex.concierge.plugin.tabulator;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Document;

public class ItemContentProvider  implements IStructuredContentProvider {

    public ItemContentProvider() {
    }

    public void dispose() {
    }

    public Object[] getElements(Object dataset) {
	// The input must be an ArrayList; any other type throws ClassCastException here.
	ArrayList<Document> data = (ArrayList<Document>)dataset;
	return data.toArray();
    }

    public void inputChanged(Viewer viewer,
			     Object oldInput,
			     Object newInput) {
    }


}
