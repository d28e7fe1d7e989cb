/*
 * Carries arrays of DOM documents through SWT drag-and-drop or the clipboard as a list of their
 * ids, not their content. javaToNative writes each document's id as a long into a byte array, and
 * the ByteArrayTransfer base turns that array into native data. nativeToJava reads the longs back
 * and runs an XPath query through the framework plugin for each one to fetch the matching
 * documents again. Both sides use the one shared instance and the "DataDom" type id registered
 * when the class loads.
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

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.w3c.dom.Document;

public class DataDomTransfer extends ByteArrayTransfer {

	private static final String MYTYPENAME = "DataDom"; //$NON-NLS-1$
	/**
	 * Registered once at class load; getTypeIds returns this same id so that native data in this
	 * format is recognised as supported.
	 */
	private static final int MYTYPEID = registerType(MYTYPENAME);
	private static DataDomTransfer _instance = new DataDomTransfer();

	private DataDomTransfer() {
	}

	public static DataDomTransfer getInstance() {
		return _instance;
	}

	public void javaToNative(Object object, TransferData transferData) {
		if (object == null || !(object instanceof Document[]))
			return;

		if (!isSupportedType(transferData))
			return;

		Document[] myTypes = (Document[]) object;

		try {
			// write data to a byte array and then ask super to convert to
			// pMedium
			// Create a byte array output stream and attach it to the data output
			// stream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream writeOut = new DataOutputStream(out);
			for (int i = 0, length = myTypes.length; i < length; i++) {
				// Each id takes 8 bytes, so two documents give a 16-byte buffer.
				writeOut.writeLong(DomImpl.getID(myTypes[i]));
			}

			byte[] buffer = out.toByteArray();
			writeOut.close();

			super.javaToNative(buffer, transferData);

		} catch (IOException e) {
		}
	}

	public Object nativeToJava(TransferData transferData) {

		if (!isSupportedType(transferData))
			return null;

		byte[] buffer = (byte[]) super.nativeToJava(transferData);
		if (buffer == null)
			return null;
		
		// Starts empty and grows by one slot per document found, so an id that matches nothing
		// adds nothing and an id that matches several adds all of them.
		Document[] myData = new Document[0];
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buffer);
			DataInputStream readIn = new DataInputStream(in);
			// On a ByteArrayInputStream, available is the count of unread bytes, so each pass
			// consumes one 8-byte id.
			while (readIn.available() > 0) {
				long id = readIn.readLong();
				String xpath = new String();
				xpath += "/data";
				xpath += "[";
				xpath += "@id=";
				xpath += "'";
				xpath += String.valueOf(id);
				xpath += "'";
				xpath += "]";
				System.out.println("xpath = "+xpath);
				// For id 42 the query string is /data[@id='42'].
				Request req = new Request(Request.CMD_XPATHQUERY, xpath, "data");
				ArrayList list = FrameworkPlugin.getDefault()
						.getDocumentsOfQuery(req);
				for (int i = 0; i<list.size(); i++) {
					Document doc = (Document)list.get(i);
					Document[]newMyData = new Document[myData.length + 1];
					System.arraycopy(myData, 0, newMyData, 0, myData.length);
					newMyData[myData.length] = doc;
					myData = newMyData;
				}
			}
			readIn.close();

		} catch (IOException ex) {
			// A read error, such as a buffer whose length is not a multiple of 8 ending inside a
			// long, gives null rather than the documents collected so far.
			return null;
		}

		return myData;
	}

	protected String[] getTypeNames() {
		return new String[] { MYTYPENAME };
	}

	protected int[] getTypeIds() {
		return new int[] { MYTYPEID };
	}
}
