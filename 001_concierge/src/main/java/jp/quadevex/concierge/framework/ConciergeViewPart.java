/*
 * Base view that keeps a static list of every live instance: the constructor adds the view and
 * dispose removes it, so getViews returns the list itself with only undisposed views. The document
 * hooks Update, setDocuments and addDocuments do nothing here. showMessageOnStatusLine needs the
 * view site, so it works only after the part is initialized.
 */
package jp.quadevex.concierge.framework;

import java.util.ArrayList;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;

public class ConciergeViewPart extends ViewPart{
	private static ArrayList<ConciergeViewPart> views=new ArrayList<ConciergeViewPart>();
	public static ArrayList getViews(){
		return views;
	}
	public ConciergeViewPart() {
		views.add(this);
	}
	@Override
	public void dispose() {
		views.remove(this);
		super.dispose();
	}
	public void createPartControl(Composite parent) {
	}
	@Override
	public void setFocus() {

	}
	public void Update(ArrayList<Request> requests,Object sender) {

	}
	public void setDocuments(ArrayList<Document> docs){

	}
	public void setDocuments(String xpath){
		
	}
	public void addDocuments(ArrayList<Document> docs){

	}
	protected void showMessageOnStatusLine(String msg)
	{
		IStatusLineManager mgr=getViewSite().getActionBars().getStatusLineManager();
		mgr.setMessage(msg); 
	}
}
