package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingDataList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

/**
 * mapping data list for export
 * 
 */
public class ExportMappingDataList extends MappingDataList {

	protected Document typedoc = null;

	protected ArrayList<ExportMappingData> list = null;

	/**
	 * -1 means no current entry.
	 */
	protected int currentIndex = -1;

	/**
	 * constructor
	 * 
	 * @param typedoc Concierge item type document
	 */
	public ExportMappingDataList(Document typedoc) {
		super();
		this.typedoc = typedoc;
		list = new ArrayList<ExportMappingData>();

	}

	/**
	 * get value of src
	 * 
	 * @return Concierge item type document
	 */
	public Document getSrc() {
		return typedoc;
	}

	/**
	 * get image of type
	 * 
	 * @param display
	 * @return image of the type
	 */
	public Image getSrcImage(Display display) {
		return TypeDomImpl.getImage(typedoc, display);
	}

	/**
	 * get id of type
	 * 
	 * @return type name
	 */
	public String getSrcID() {
		// Returns the same type name as getSrcTypeName.
		return TypeDomImpl.getTypeName(typedoc);
	}

	/**
	 * get type name of source
	 * 
	 * @return String
	 */
	public String getSrcTypeName() {
		return TypeDomImpl.getTypeName(typedoc);
	}

	/**
	 * get list of destination data elements
	 * 
	 * @return list of mapping data
	 */
	public ArrayList<ExportMappingData> getList() {
		return list;
	}

	/**
	 * add data element
	 * 
	 * @param mappingData
	 */
	public void addMappingData(ExportMappingData mappingData) {
		// Null is ignored, and an entry already in the list by equals is not added again.
		if (mappingData == null) {
			return;
		}

		if (!list.contains(mappingData)) {
			list.add(mappingData);
		}
	}

	/**
	 * remove data element
	 * 
	 * @param mappingData
	 */
	public void removeMappingData(ExportMappingData mappingData) {
		if (mappingData == null) {
			return;
		}
		// currentIndex is not adjusted here, so afterwards it may refer to another entry or lie
		// past the end.
		list.remove(mappingData);
	}

	/**
	 * set current index
	 * 
	 * @param obj
	 */
	public void setCurrentIndex(Object obj) {
		// An object not in the list sets the index to -1.
		currentIndex = list.indexOf(obj);
	}

	/**
	 * get current index
	 * @return int
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	/**
	 * set current index(int)
	 * @param index int
	 */
	public void setCurrentIndex(int index) {
		// Stored as given, without checking it against the list size.
		currentIndex = index;
	}

}
