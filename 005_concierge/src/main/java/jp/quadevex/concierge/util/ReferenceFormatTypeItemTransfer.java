package jp.quadevex.concierge.util;

import java.nio.ByteBuffer;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop of a row of the reference format item table: the data is the Integer index of the
 * dragged ReferenceFormatTypeItemData in the table's list.
 */
public class ReferenceFormatTypeItemTransfer extends ByteArrayTransfer {
	private static final String TYPENAME = "ReferenceFormatTypeItemTransfer";
	private static final int TYPEID = registerType(TYPENAME);
	private static final ReferenceFormatTypeItemTransfer instance = new ReferenceFormatTypeItemTransfer();

	public static ReferenceFormatTypeItemTransfer getInstance() {
		return instance;
	}
	protected String[] getTypeNames() {
		return new String[] { TYPENAME };
	}
	protected int[] getTypeIds() {
		return new int[] { TYPEID };
	}
	protected void javaToNative(Object object, TransferData transferData) {
		if (object instanceof Integer && isSupportedType(transferData))
			super.javaToNative(ByteBuffer.allocate(4).putInt((Integer) object).array(), transferData);
	}
	protected Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		return bytes == null || bytes.length < 4 ? null : Integer.valueOf(ByteBuffer.wrap(bytes).getInt());
	}
}
