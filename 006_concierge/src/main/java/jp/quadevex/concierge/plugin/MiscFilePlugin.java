/*
 * Registers the MiscFile plug-in and, on start, makes sure the framework holds a type schema for
 * it. The constructor stores the shared instance that getDefault returns, and stop clears it. On
 * start, setMetadaSchema runs an XPath query for type documents whose pluginid attribute equals
 * PLUGIN_ID. If any come back, each one missing the rename or copy flag gets both set, and all
 * such changes go in one update batch. If none come back, it builds a new "Misc" schema and
 * submits it. As a dialog provider, it hands out a fresh MetadataDialog on each call.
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
 *  MiscFileプラグインクラス
 */
public class MiscFilePlugin extends AbstractDocumentUIPlugin implements IConciergeDialog {

	// The plug-in ID
	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.miscfile";
	
	public static final String TYPENAME = "Misc";
	
	// The shared instance
	private static MiscFilePlugin plugin;
	
	/**
	 * The constructor
	 */
	public MiscFilePlugin() {
		super();
		// Sets the static instance at construction, so getDefault is non-null from then until
		// stop.
		plugin = this;
	}
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Runs after super.start, so the schema check happens once the base plug-in has started.
		setMetadaSchema();
	}
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null during and after shutdown.
		plugin = null;
		super.stop(context);
	}
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	public static MiscFilePlugin getDefault() {
		return plugin;
	}
	
	public ConciergeDialog getDialog(Shell shell, int style) {
		// The style argument is passed on, but MetadataDialog's constructor replaces it with
		// SWT.TITLE|SWT.CLOSE.
		return new MetadataDialog(shell, style);
	}
	
	/**
	 * このプラグインのタイプスキーマを作成する。既にある場合はリネームとコピーを有効にする
	 */
	private void setMetadaSchema() {		
		String xpath = "/type[@pluginid='"+PLUGIN_ID+"']";
		Request rq = new Request(Request.CMD_XPATHQUERY, xpath, "type");
		ArrayList types = FrameworkPlugin.getDefault().getDocumentsOfQuery(rq);
		if (types.size()!=0) {
			ArrayList<Request> rqs = new ArrayList<Request>();
			for (int i=0;i<types.size();i++) {
				Document schema = (Document)types.get(i);
				// Only schemas lacking either flag are rewritten, so a schema that already has
				// both produces no request and repeated starts send nothing.
				if (!(TypeDomImpl.getRename(schema)&&TypeDomImpl.getCopy(schema))) {
					TypeDomImpl.setRename(schema,true);
					TypeDomImpl.setCopy(schema,true);
					rqs.add(new Request(Request.CMD_UPDDOCUMENT, schema,"type"));
				}
			}
			// All changes go out in one call, and no call is made when nothing changed.
			if (rqs.size()>0) FrameworkPlugin.getDefault().updateDocuments(rqs,PLUGIN_ID);
			return;
		} else {
			Document schema = TypeDomImpl.createDocument(TYPENAME);
			TypeDomImpl.setPluginID(schema,PLUGIN_ID);
			TypeDomImpl.setCopy(schema,true);
			TypeDomImpl.setRename(schema,true);
			TypeDomImpl.setImage(schema, getFilePath("icons/icon.gif"));
			// These tag names must match the text-field keys in MetadataDialog, which fills and
			// saves only elements it has a field for.
			TypeDomImpl.appendElement(schema,"Title","text",true,true,true);
			TypeDomImpl.appendElement(schema,"Keywords","keywords",true,true,true);
			TypeDomImpl.appendElement(schema,"Comment","text",true,true,false);
			TypeDomImpl.appendElement(schema,"IDs","identifiers",true,true,true);
			rq = new Request(Request.CMD_UPDDOCUMENT,schema,"type");
			ArrayList<Request> rqs = new ArrayList<Request>();
			rqs.add(rq);
			FrameworkPlugin.getDefault().updateDocuments(rqs,PLUGIN_ID);
		}
	}
}
