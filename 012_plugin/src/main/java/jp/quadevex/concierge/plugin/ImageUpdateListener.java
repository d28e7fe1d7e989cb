package jp.quadevex.concierge.plugin;

import org.eclipse.swt.graphics.Image;

/**
 * Notified when an image is replaced by another one.
 */
public abstract class ImageUpdateListener {
	/**
	 * Called with the image being replaced and the image replacing it.
	 */
	public abstract void imageUpdated(Image old, Image newimg);
}
