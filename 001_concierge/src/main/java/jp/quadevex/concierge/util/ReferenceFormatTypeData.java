/*
 * Wraps a type Document and keeps the named reference formats made for it. The element names are
 * read from the document once, in the constructor, and cached in typeitems.
 * newReferenceFormatNameData creates a format, registers it, and fills its sample list from the
 * document's elements, choosing the sample class by each element's parser name.
 * formatNameListIndex records the drop-down selection and is stored without any range check.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReferenceFormatTypeData {
	private Document typedoc = null;
	private ArrayList<ReferenceFormatNameData>	formatNameList = null;
	private int formatNameListIndex = 0;	// ドロップダウンリストの選択
	String[] typeitems = null;	// 文献情報のタイプ名
	
	public ReferenceFormatTypeData(Document typedoc){
		this.typedoc = typedoc;
		formatNameList = new ArrayList<ReferenceFormatNameData>();
		getTypeItems();
	}
	// 文献情報のタイプ名を全て得る
	public String[] getTypeItems(){
		// Once filled, the array is returned as is, so elements added to the document later do not
		// appear here.
		if(typeitems == null){
			ArrayList typeElems = TypeDomImpl.getAllElements(typedoc);
			typeitems = new String[typeElems.size()];
			for(int j = 0; j < typeElems.size(); j++){
				Element typeelem = (Element)typeElems.get(j);
				typeitems[j] = TypeDomImpl.getElementName(typeelem);
			}
		}
		return typeitems;
	}
	public long getID(){
		return DomImpl.getID(typedoc);
	}
	public String getTypeName(){
		return TypeDomImpl.getTypeName(typedoc);
	}
	public ArrayList getFormatNameList(){
		return formatNameList;
	}
	public ReferenceFormatNameData newReferenceFormatNameData(final String formatname){
		ReferenceFormatNameData rfnd = new ReferenceFormatNameData(formatname);
		formatNameList.add(rfnd);
		
		// This reads the elements afresh, not from typeitems. For elements A (parser "authors"), B
		// and C, the list becomes: authors item A, ", ", sample B, ", ", sample C. Parser names
		// are compared ignoring case.
		ArrayList elems = TypeDomImpl.getAllElements(typedoc);
		// formatにサンプル情報を付加する
		for(int i = 0; i < elems.size(); i++){
			// 要素間をカンマで区切るにはコンマを挿入する
			if(i > 0){
				rfnd.addItemList(new String(", "));
			}
			
			// 要素を検索表示するデータを追加する
			Element elem = (Element)elems.get(i);
			String item = TypeDomImpl.getElementName(elem);
			String parser = TypeDomImpl.getParser(elem);

			if(parser.equalsIgnoreCase("identifiers")){
				System.out.println("identifiers");
				rfnd.addItemList(new ReferenceFormatIdentifiersItemData(item));
			}else
			if(parser.equalsIgnoreCase("authors")){
				System.out.println("authors");
				rfnd.addItemList(new ReferenceFormatAuthorsItemData(item));
			}else{
				rfnd.addItemList(new ReferenceFormatSampleData(item));
			}
		}
		return rfnd;
	}
	
	public void addFormatName(ReferenceFormatNameData rfnd){
		if(rfnd == null){
			return;
		}
		// Duplicates are not checked, so adding the same object twice lists it twice.
		// removeFormatName drops only the first occurrence.
		formatNameList.add(rfnd);
	}
	public void removeFormatName(ReferenceFormatNameData rfnd){
		if(rfnd == null){
			return;
		}
		formatNameList.remove(rfnd);
	}
	public int getFormatNameListIndex(){
		return formatNameListIndex;
	}
	public void setFormatNameListIndex(final int index){
		formatNameListIndex = index;
	}
}
