/*
 * Selection listener for the upload button: it takes the list that is the client's item table
 * viewer input and passes it, with the client's parent composite, to the client's export routine;
 * when that list is null or empty it shows an information dialog instead.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

//Add listener to Upload button
final class UploadButtonListener extends SelectionAdapter{
	
final private XooNIpsClient client;
	
    UploadButtonListener(XooNIpsClient client){
    	this.client = client;
    }
    
	
	public void widgetSelected(SelectionEvent e) {
		System.out.println("Upload Button");
		// The cast assumes the viewer input is an ArrayList.
		ArrayList datadoclist = (ArrayList)client.itemTableViewer.getInput();
		if(datadoclist!=null && datadoclist.size()>0){
			client.DoExport(client._parent,datadoclist);
		}else{//No data in the table.
			String msg = "There are not data.Please add data to a table.";
			MessageDialog.openInformation(client._parent.getShell(),"XooNIps Client",msg);
		}
    }

}
