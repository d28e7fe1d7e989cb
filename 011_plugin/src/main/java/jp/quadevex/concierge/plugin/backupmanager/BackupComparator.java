/*
 * Sorts documents by the modification time of the file the framework maps each ID to, older files
 * first when sortorder is 1.
 */
package jp.quadevex.concierge.plugin.backupmanager;

import java.io.File;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;

public class BackupComparator extends BaseComparator {

	public int compare(Object obj1, Object obj2) {
		
		String p1 = FrameworkPlugin.getPathFromID(DomImpl.getID((Document)obj1));
		String p2 = FrameworkPlugin.getPathFromID(DomImpl.getID((Document)obj2));
				
		// These three results skip sortorder, so documents without a path stay after those with
		// one in both directions.
		if (p1 == null && p2 == null) {
			return 0;
		} else if (p1 != null && p2 == null) {
			return -1;
		} else if (p1 == null && p2 != null) {
			return 1;
		}
		
		File fp1 = new File(p1);
		File fp2 = new File(p2);
		
		long fp1d = fp1.lastModified();
		long fp2d = fp2.lastModified();
		
		// For example, times 2000 and 1000 give 1, which becomes -1 after changeSortOrder.
		int ret = (fp1d > fp2d ? 1 : (fp1d < fp2d ? -1 : 0));
		return ret * sortorder;
		
	}

}
