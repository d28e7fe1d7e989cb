/*
 * Builds the reference text of a data document in the customized format of a type, through
 * ReferenceDataFormatDomImpl. The plain text goes into content and the RTF into rtfcontent.
 */
package jp.quadevex.concierge.plugin.customize;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.ReferenceData;

import org.w3c.dom.Document;

/**
 * Reference text of a data document in the customized format of its type, as plain text and RTF.
 */
public class CustomizeData extends ReferenceData {
	/**
	 * The type last used. The no-argument creators reuse it, and null stands for the document's
	 * default type.
	 */
	private String typename = null;
	private String rtfcontent = null;

	public CustomizeData(Document datadoc) {
		super(datadoc);
	}

	public String getRTFContent() {
		return rtfcontent;
	}

	public void createContent() {
		createContent(typename);
	}

	public void createContent(String typename) {
		this.typename = typename;
		// A null type falls back to the document's default type, which is then kept for later
		// no-argument calls.
		if (this.typename == null) {
			this.typename = DataDomImpl.getDefaultType(datadoc);
		}
		content = ReferenceDataFormatDomImpl.createPlainText(datadoc, this.typename);
	}

	public void createRTFContent() {
		createRTFContent(typename);
	}

	public void createRTFContent(String typename) {
		this.typename = typename;
		if (this.typename == null) {
			this.typename = DataDomImpl.getDefaultType(datadoc);
		}
		rtfcontent = ReferenceDataFormatDomImpl.createRTFText(datadoc, this.typename);
	}
}
