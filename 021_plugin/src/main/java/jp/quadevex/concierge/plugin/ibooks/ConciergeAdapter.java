/*
 * Registers or upgrades the "Book" document type with the framework, all through the static
 * isReady call. Every parser named in REQUIRED_PARSERS must exist, or the method returns false
 * before any document is touched. When no stored type exists, a new type document is built with
 * its version, plugin id, dialog mode, ten fields and icon, then sent as an add request. An
 * existing type with an empty version is upgraded instead. Its URL field and the URL content of
 * every stored Book data document are rewritten, and all of these go out in one update batch.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.plugin.iBooksPlugin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registration control of Books plugin
 */
public class ConciergeAdapter {
	public static final String TYPEDOCNAME = "Book";
	public static final String REQUIRED_PARSERS = "text, authors, keywords";

	/**
	 * Whether a document type can be registered is investigated.
	 * <ul>
	 * <li>Plug-in type when it fills out completely is registered.
	 * <li>The Plug-in made in the old style can be updated.
	 * </ul>
	 * 
	 * @param sender
	 *            sender of the update requests
	 * @return false if a required parser is missing, otherwise true
	 */
	public static boolean isReady(final Object sender) {
		// Splitting on commas leaves a leading space on " authors" and " keywords", so each name
		// is trimmed before the lookup.
		String[] request = REQUIRED_PARSERS.split(",");
		for (int i = 0; i < request.length; i++) {
			if (FrameworkPlugin.containsParser(request[i].trim()) != true)
				return false;
		}

		Document tdoc;

		tdoc = TypeManager.getTypeDocument(TYPEDOCNAME);
		if (tdoc == null)
			tdoc = TypeDomImpl.createDocument(TYPEDOCNAME);
		else {
			String version = TypeDomImpl.getVersion(tdoc);
			// A non-empty version ends the method here, reporting the type ready without changing
			// anything.
			if (version.length() > 0)
				return true;
			// From here on, an existing type with an empty version is upgraded and stamped
			// "0.0.0".
			TypeDomImpl.setVersion(tdoc, "0.0.0");
			String pluginid = TypeDomImpl.getPluginID(tdoc);
			// A null plugin id and an empty one are both replaced with this bundle's symbolic
			// name.
			if (pluginid == null)
				TypeDomImpl.setPluginID(tdoc, iBooksPlugin.getDefault()
						.getBundle().getSymbolicName());
			else if (pluginid.length() == 0)
				TypeDomImpl.setPluginID(tdoc, iBooksPlugin.getDefault()
						.getBundle().getSymbolicName());

			// The type's URL field is bound to the text parser, and that parser's namespace and
			// prefix are copied onto the field.
			Element typeUrlElement = TypeDomImpl.getElement(tdoc, "URL");
			if (typeUrlElement != null) {
				String typename = "text";
				ITypeParser parser = FrameworkPlugin.getParser(typename);
				String namespace = parser.getParserNS();
				String ns_prefix = parser.getParserNSPrefix();

				TypeDomImpl.setParser(typeUrlElement, typename);
				TypeDomImpl.setParserNS(typeUrlElement, namespace);
				TypeDomImpl.setParserNSPrefix(typeUrlElement, ns_prefix);
			}

			// The type update comes first in the batch, followed by one update per matching data
			// document.
			Request rq = new Request(Request.CMD_UPDDOCUMENT, tdoc, "type");
			ArrayList<Request> rqs = new ArrayList<Request>();
			rqs.add(rq);
			TypeDomImpl.setImage(tdoc, iBooksPlugin
					.getPluginFilePath("icons/ibook.png"));

			rq = new Request();
			rq.collection = "data";
			rq.command = Request.CMD_XPATHQUERY;
			rq.options = 0;
			// With TYPEDOCNAME "Book" this gives /mdata/data[@name='Book'].
			String xpath = "/mdata" + "/data[@name='" + TYPEDOCNAME + "']";
			rq.data = xpath;

			ArrayList<Document> datas = FrameworkPlugin
					.getDocumentsOfQuery(rq);

			for (int i = 0; i < datas.size(); i++) {
				Document ddoc = datas.get(i);
				// Each data document receives the type's namespace before its URL element is
				// rewritten.
				DataDomImpl.addNamespace(ddoc, tdoc);

				Element dataUrlElement = DataDomImpl.getElement(ddoc, "URL",
						TYPEDOCNAME);
				if (dataUrlElement != null) {
					ArrayList<Element> oldList = DataDomImpl.getElements(
							dataUrlElement, "address", "url");
					// Only the text of the first address/url child survives; with no such child
					// the stored value becomes "". The children are then cleared and the text is
					// written back through the text parser.
					String out = "";
					if (oldList.size() > 0) {
						Element firstAddressElement = oldList.get(0);
						out = DataDomImpl.getElementText(firstAddressElement);
					}
					DataDomImpl.removeAllChildren(dataUrlElement);
					dataUrlElement.setAttribute("parser", "text");
					ITypeParser textParser = FrameworkPlugin.getParser("text");
					if (textParser != null)
						textParser.putToElement(dataUrlElement, out);
				}

				rq = new Request(Request.CMD_UPDDOCUMENT, ddoc, "data");
				rqs.add(rq);
			}
			if (rqs.size() > 0)
				FrameworkPlugin.updateDocuments(rqs, sender);

			return true;
		}

		TypeDomImpl.setPluginID(tdoc, iBooksPlugin.getDefault().getBundle()
				.getSymbolicName());
		TypeDomImpl.setVersion(tdoc, "0.0.0");
		tdoc.getDocumentElement().setAttribute("dialogmode", "true");
		// Ten fields are declared in this order; Author uses the authors parser, Keywords the
		// keywords parser, and the rest the text parser.
		TypeDomImpl.appendElement(tdoc, "Title", "text", true, false, true);
		TypeDomImpl.appendElement(tdoc, "Author", "authors", true, false, true);
		TypeDomImpl.appendElement(tdoc, "Publisher", "text", true, false, true);
		TypeDomImpl.appendElement(tdoc, "Year", "text", true, false, true);
		TypeDomImpl.appendElement(tdoc, "Category", "text", true, false, true);
		TypeDomImpl.appendElement(tdoc, "Price", "text", true, false, false);
		TypeDomImpl.appendElement(tdoc, "ISBN", "text", true, false, false);
		TypeDomImpl.appendElement(tdoc, "URL", "text", true, false, false);
		TypeDomImpl.appendElement(tdoc, "Keywords", "keywords", true, true,
				true);
		TypeDomImpl.appendElement(tdoc, "Comment", "text", true, true, false);
		TypeDomImpl.setImage(tdoc, iBooksPlugin
				.getPluginFilePath("icons/ibook.png"));

		Request rq = new Request(Request.CMD_ADDDOCUMENT, tdoc, "type");
		ArrayList<Request> rqs = new ArrayList<Request>();
		rqs.add(rq);
		// Unlike the upgrade path, this add request goes through the overload that takes an extra
		// true argument.
		FrameworkPlugin.updateDocuments(rqs, true, sender);
		return true;
	}
}
