/*
 * Builds XPath queries over the "account" collection and runs them through FrameworkPlugin,
 * returning every account document or only those whose root element has a matching type attribute.
 */
package jp.quadevex.concierge.mdocument;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;

import org.w3c.dom.Document;

public class AccountsDomImpl extends DomImpl {

    public static final String COLLECTION = "account";
    public static final String ROOTTAGNAME = "account";

    public static ArrayList<Document> getAccountDocuments() {
        String xpath = "/" + ROOTTAGNAME;
        Request req = new Request(Request.CMD_XPATHQUERY, xpath, COLLECTION);
        return FrameworkPlugin.getDocumentsOfQuery(req);
    }
    
    public static ArrayList<Document> getAccountDocuments(String type) {
        // For a type of "admin" this builds /account[@type='admin'].
        String xpath = "/" + ROOTTAGNAME + "[@type='" + type + "']";
        Request req = new Request(Request.CMD_XPATHQUERY, xpath, COLLECTION);
        return FrameworkPlugin.getDocumentsOfQuery(req);
    }

}
