/*
 * Exposes getters for a source image, ID and type name, each of which returns null.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class MappingDataList {

	public Image getSrcImage(Display display) {
		return null;
	}

	public String getSrcID() {
		return null;
	}

	public String getSrcTypeName() {
		return null;
	}

}
