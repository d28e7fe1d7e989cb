/*
 * Produces a data document's content text with ReferBibIXMappingDataDomImpl.createString, using
 * the document's default type when no type name is given.
 */
package jp.quadevex.concierge.plugin.ReferBibIX;

import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.plugin.ReferenceData;

import org.w3c.dom.Document;

public class ReferBibIXData extends ReferenceData
{
	private String typename = null;
	
	public ReferBibIXData(Document datadoc)
	{
		super(datadoc);
	}
	public void createContent()
	{
		if (typename == null) {
			typename = DataDomImpl.getDefaultType(datadoc);
		}
		content = ReferBibIXMappingDataDomImpl.createString(datadoc, typename);
	}
	public void createContent(String typename)
	{
		this.typename = typename;
		if (this.typename == null) {
			this.typename = DataDomImpl.getDefaultType(datadoc);
		}
		// The parameter is passed as given, and createString falls back to the default type itself
		// when it is null or empty.
		content = ReferBibIXMappingDataDomImpl.createString(datadoc, typename);
	}
}
