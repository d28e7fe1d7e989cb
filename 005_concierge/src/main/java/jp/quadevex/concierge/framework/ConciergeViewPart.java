/*
 * Base view that records every constructed instance in a shared static list returned by getViews;
 * nothing here removes entries, and its update and document methods do nothing.
 */
package jp.quadevex.concierge.framework;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ConciergeViewPart extends ViewPart {
	
	private static ArrayList views = new ArrayList();

	public static ArrayList getViews() {
		return views;
	}
	
	public ConciergeViewPart() {
		views.add(this);
	}
	
	public void createPartControl(Composite parent) {
	}

	public void setFocus() {
	}

	public void Update(ArrayList requests, Object sender) {
		
	}

	public void setDocuments(ArrayList docs) {
		
	}

}
