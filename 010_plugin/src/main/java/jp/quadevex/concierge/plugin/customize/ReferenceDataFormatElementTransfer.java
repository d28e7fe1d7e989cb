/*
 * Singleton SWT transfer that moves an Integer column index through drag and drop as four bytes
 * under its own registered type name.
 */
package jp.quadevex.concierge.plugin.customize;

import java.nio.ByteBuffer;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries the column index (an Integer) of a format piece dragged within the format editor.
 */
public class ReferenceDataFormatElementTransfer extends ByteArrayTransfer {
	private static final String TYPENAME = "ReferenceDataFormatElementTransfer";
	private static final int TYPEID = registerType(TYPENAME);
	private static final ReferenceDataFormatElementTransfer instance = new ReferenceDataFormatElementTransfer();

	/**
	 * Private, so getInstance gives the one instance that drag sources and drop targets share.
	 */
	private ReferenceDataFormatElementTransfer() {
	}

	public static ReferenceDataFormatElementTransfer getInstance() {
		return instance;
	}

	protected int[] getTypeIds() {
		return new int[] { TYPEID };
	}

	protected String[] getTypeNames() {
		return new String[] { TYPENAME };
	}

	protected void javaToNative(Object object, TransferData transferData) {
		if (!(object instanceof Integer) || !isSupportedType(transferData)) {
			return;
		}
		// ByteBuffer writes big-endian, so index 3 becomes the bytes 0,0,0,3; objects that are not
		// Integer, or unsupported types, send nothing.
		super.javaToNative(ByteBuffer.allocate(4).putInt((Integer) object).array(), transferData);
	}

	protected Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		// Missing data, or data shorter than four bytes, gives null rather than an index.
		if (bytes == null || bytes.length < 4) {
			return null;
		}
		return ByteBuffer.wrap(bytes).getInt();
	}
}
