/*
 * UI plugin base that turns a bundle-relative path into a local file-system path, returning null
 * if any step of the lookup or conversion throws.
 */
package jp.quadevex.concierge.framework;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class AbstractDocumentUIPlugin extends AbstractUIPlugin
{
	public String getFilePath(String path)
	{
		try
		{
			URL url = FileLocator.find(getBundle(), new Path(path), null);
			url = FileLocator.toFileURL(url);
			return url.getPath(); 
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
