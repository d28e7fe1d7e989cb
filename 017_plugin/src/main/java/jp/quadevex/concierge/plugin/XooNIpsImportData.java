/*
 * Holds one import document with its item ID and at most one attachment. The attachment path and
 * ID start as null and -1 until addAttachment sets them, and a later call replaces the earlier
 * attachment.
 */
package jp.quadevex.concierge.plugin;

import org.w3c.dom.Document;

public class XooNIpsImportData {

	private Document importdoc = null;
	private int item_id = -1;
	private String attachment_filepath = null;
	/**
	 * A null path and an ID of -1 mean no attachment has been added yet.
	 */
	private int attachment_id = -1;

	public XooNIpsImportData(final Document importdoc, final int item_id) {
		this.importdoc = importdoc;
		this.item_id = item_id;

		this.attachment_filepath = null;
		this.attachment_id = -1;
	}

	public int getItemID() {
		return this.item_id;
	}

	public Document getImportDoc() {
		return this.importdoc;
	}

	public void addAttachment(final String attachment_filepath,
			final int attachment_id) {
		this.attachment_filepath = attachment_filepath;
		this.attachment_id = attachment_id;
	}

	public String getAttachmentFilePath() {
		return this.attachment_filepath;
	}

	public int getAttachmentID() {
		return this.attachment_id;
	}

}
