/*
 * Checked exception whose message records the id and id type of a paper whose information could
 * not be obtained.
 */
package jp.quadevex.concierge.plugin.ipapers;

public class CannotGetPaperInfoException extends Exception {
	
	private static final long serialVersionUID = 5439936893962237547L;

	public CannotGetPaperInfoException(String id, String idType) {
		super("id=" + id + " " + "idType=" + idType);
	}
}
