/*
 * Plug-in for the Misc document type that makes sure, when it starts, that the framework holds a
 * Misc metadata schema. start first runs the inherited start-up, then queries for a type document
 * named Misc. If there is none and the text, keywords and identifiers parsers are all installed,
 * it builds a schema with Title, Keywords, Comment and IDs fields and submits it. The static
 * plugin field holds the last constructed instance until stop clears it, and getDialog supplies
 * the metadata dialog.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.ConciergeDialog;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.IConciergeDialog;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.plugin.miscfile.MetadataDialog;
import jp.quadevex.concierge.util.TypeDomImpl;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

/**
 * The main plug-in class to be used in the desktop.
 */
public class MiscFilePlugin extends AbstractDocumentUIPlugin implements IConciergeDialog{

	public final static String PLUGIN_ID = "jp.quadevex.concierge.plugin.miscfile";
	public final static String TYPENAME = "Misc";
	
	/**
	 * Comma-separated parser type names. setMetadaSchema splits and trims them, and each must
	 * appear in the framework's parser list before a schema is made.
	 */
	private final static String REQUIREDPARSERS = "text, keywords, identifiers";
	//The shared instance.
	private static MiscFilePlugin plugin;
	
	/**
	 * The constructor.
	 */
	public MiscFilePlugin() {
		plugin = this;
	}
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		setMetadaSchema();
	}
	
	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Returns the shared instance.
	 */
	public static MiscFilePlugin getDefault() {
		return plugin;
	}
	
	public ConciergeDialog getDialog(Shell shell, int style) {
		return new MetadataDialog(shell, style);
	}
	
	private void setMetadaSchema(){
		String xpath = "/type[@name='"+TYPENAME+"']";
		/*---------- check the schema */
		Request rq = new Request(Request.CMD_XPATHQUERY,xpath,"type");
		ArrayList types = FrameworkPlugin.getDefault().getDocumentsOfQuery(rq);
		// A schema is only created when the query found no Misc type, so later starts don't add a
		// second one.
		if(types.size() == 0){
			String[] request = REQUIREDPARSERS.split(",");
			ArrayList parsers = FrameworkPlugin.getAllParserTypes();
			for(int i = 0; i < request.length; i++){
				// Names are trimmed because the split keeps leading spaces, as in " keywords". One
				// missing parser stops creation with only an error message.
				if(!parsers.contains(request[i].trim())){
					System.err.println("You have to install the "+request[i].trim()+" parser");
					return;
				}
			}
			
			/*========== create new misc metadata schema ==========*/
			Document schema = TypeDomImpl.createDocument(TYPENAME);
			TypeDomImpl.setImage(schema, getFilePath("icons/icon.gif"));
			TypeDomImpl.appendElement(schema, "Title", "text", true, true,true);
			TypeDomImpl.appendElement(schema, "Keywords", "keywords", true, true, true);
			// Comment differs from the other three fields only in its last flag.
			TypeDomImpl.appendElement(schema, "Comment", "text", true, true, false);
			TypeDomImpl.appendElement(schema, "IDs", "identifiers", true, true, true);
			TypeDomImpl.setPluginID(schema, PLUGIN_ID);
			// The new schema is sent as a single add-document request, attributed to this
			// plug-in's ID.
			rq = new Request(Request.CMD_ADDDOCUMENT,schema,"type");
			ArrayList rqs = new ArrayList();
			rqs.add(rq);
			FrameworkPlugin.getDefault().updateDocuments(rqs, PLUGIN_ID);
		}
	}
}
