/*
 * Moves arrays of DOM documents through SWT drag and drop or the clipboard by sending only their
 * IDs, not their content. javaToNative writes an int count and then one long ID per document, and
 * the base class copies those bytes into the native medium. nativeToJava reads the same layout
 * back and fetches each document again through an XPath query on FrameworkPlugin. The first slot
 * always holds a type document, which may be null, and the others hold data documents. One shared
 * instance is registered under a single type name.
 */
package jp.quadevex.concierge.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.DomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.w3c.dom.Document;

public class DataDomTransfer extends ByteArrayTransfer {
	private static final String MYTYPENAME = "DataDom";
	/**
	 * registerType returns the platform ID for this name, and getTypeIds and getTypeNames report
	 * it so SWT can match this transfer.
	 */
	private static final int MYTYPEID = registerType(MYTYPENAME);
	private static DataDomTransfer _instance = new DataDomTransfer();
	
	private DataDomTransfer() {
		super();
	}
	
	public static DataDomTransfer getInstance() {
		return _instance;
	}
	@Override
	public void javaToNative(Object object, TransferData transferData) {
		// Any object other than a Document array is ignored, leaving transferData unfilled.
		if(object == null || !(object instanceof Document[])) return;

		if (!isSupportedType(transferData)) {
			return;
		}

		Document[]docs = (Document[])object;
		try {
			// write data to a byte array and then ask super to convert to pMedium
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream writeOut = new DataOutputStream(out);
			// Example: [type, dataA, dataB] becomes 4 bytes of count plus 3 × 8 bytes of ID, 28
			// bytes in all.
			writeOut.writeInt(docs.length);
			// A missing type document is written as -1, which nativeToJava turns back into null.
			writeOut.writeLong(docs[0] == null ? -1L : DomImpl.getID(docs[0]));
			for(int i = 1;i < docs.length;i++){
				writeOut.writeLong(DomImpl.getID(docs[i]));
			}
			byte[]buffer = out.toByteArray();
			writeOut.close();
			out.close();

			super.javaToNative(buffer, transferData);
		} catch (IOException e) {
		}
	}
	@Override
	public Object nativeToJava(TransferData transferData) {
		if (!isSupportedType(transferData)) return null;
		byte[]buffer = (byte[])super.nativeToJava(transferData);
		if (buffer == null) return null;

		Document[] myData = null;
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buffer);
			DataInputStream readIn = new DataInputStream(in);
			int length = 0;
			// An empty buffer leaves the length at 0 and yields an empty array.
			if (readIn.available() > 0) {
				length = readIn.readInt();
			}
			myData = new Document[length];
			long id;
			// first entry is a type document, the rest are data documents
			if(readIn.available() > 0){
				id = readIn.readLong();
				// IDs of zero or less, such as the -1 written for a null type document, restore
				// null.
				if(0 < id){
					String xpath = TypeDomImpl.getStringOfIDQuery(id);
					Request req = new Request(Request.CMD_XPATHQUERY, xpath, "type");
					ArrayList<Document>list = FrameworkPlugin.getDocumentsOfQuery(req);
					myData[0] = list.get(0);
				}else{
					myData[0] = null;
				}
			}
			// The loop reads IDs until the stream runs out, resolving each one against "data"
			// documents. Only the stored count sizes the array.
			for(int i = 1;readIn.available() > 0;i++){
				id = readIn.readLong();
				String xpath = DataDomImpl.getStringOfIDQuery(id);
				Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
				ArrayList<Document>list = FrameworkPlugin.getDocumentsOfQuery(req);
				myData[i] = list.get(0);
			}
			readIn.close();
			in.close();
		} catch (Exception ex) {
			return null;
		}
		return myData;	
	}
	protected String[] getTypeNames(){
		return new String[]{MYTYPENAME};
	}
	protected int[] getTypeIds(){
		return new int[]{MYTYPEID};
	}
}
