/*
 * Builds and caches, for each concierge item type, the export mapping to a XooNIps item type. On
 * first lookup it walks every type document and tries to load a saved mapping from a stored query
 * result, parsing the chosen variant's fields into destination and source lists. If no usable
 * saved mapping exists, it falls back to a XooNIps item type whose title matches the type name, or
 * to the session's first item type. Both paths read the item type list from the connection's
 * session, so a working session is needed. Setting the cache back to null forces a full reread on
 * the next lookup.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.exportpreference;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.XooNIpsConnection;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CurrentExportMappingDataList extends ExportMappingDataDomImpl{
    /**
     * Keyed by concierge type name; null means the map has not been read yet or was dropped, and
     * getCurrentMappingData rebuilds it in that case.
     */
    private Hashtable<String, ExportMappingData> currentMappingDataList = null;
    private XooNIpsConnection xoonipsConnection = null;    
    
    public CurrentExportMappingDataList(XooNIpsConnection xnpConnection){
    	this.xoonipsConnection = xnpConnection;
    }
     
    public void clearCurrentMappingDataList(){    	
    	if (currentMappingDataList != null){
    		currentMappingDataList.clear();
        	// Setting the field to null, rather than only emptying it, is what makes the next
        	// getCurrentMappingData call read everything again.
        	currentMappingDataList = null;
    	}
    }
    
    /**
     * Any exception ends the loop. Types not reached by then stay absent, so lookups for them
     * return null. When the session fails the cache is dropped, so the next lookup reads again.
     */
    public void readCurrentMappingDataList(){
    	clearCurrentMappingDataList();
    	currentMappingDataList = new Hashtable<String, ExportMappingData>();
        try {
            ArrayList<Document> typedocs = TypeManager.getAllTypeDocuments(true, true, true);            
            for (int i = 0; i < typedocs.size(); i++) {
                ExportMappingData mappingData = readCurrentMappingData(TypeDomImpl.getTypeName(typedocs.get(i)));
                
                // A null result covers three cases: no saved document, a saved typename that the
                // session no longer lists, or a session error inside readCurrentMappingData.
                if (mappingData == null){
               	    // 対応する設定は保存してなかった場合の処理
                	
                	// 同じXooNIpsアイテム種別を取得。無ければ先頭のアイテム種別を変換対象とする。
                	XooNIpsItemType[] xnpItemTypes = xoonipsConnection.getXooNIpsSession().getItemTypeList();
                	for (int j=0; j<xnpItemTypes.length; j++){
                		// This path matches the title ignoring case, so a type named book matches
                		// a title Book, while the saved-mapping path compares getTypeName exactly.
                		if (xnpItemTypes[j].getTitle().equalsIgnoreCase(TypeDomImpl.getTypeName(typedocs.get(i)))){
                			mappingData = new ExportMappingData(xnpItemTypes[j], typedocs.get(i));
                			break;                			
                		}
                	}
                	if (mappingData == null){
                		// 対応するXooNIpsアイテム種別が無ければ、とりあえず先頭のアイテム種別を設定
                		mappingData = new ExportMappingData(xnpItemTypes[0], typedocs.get(i));
                	}               	
                }
                // Each type that reaches this line gets a non-null value, since the fallback above
                // always assigns one.
                currentMappingDataList.put(TypeDomImpl.getTypeName(typedocs.get(i)), mappingData);                
            }            
        } catch (XooNIpsException e) {
        	e.printStackTrace();
        	clearCurrentMappingDataList();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    private ExportMappingData readCurrentMappingData(String conciergeItemType){
    	
    	String xpath = "/exportmappingdata[@conciergeitemtype='" + conciergeItemType + "']";
    	System.out.println("xpath = " + xpath);    	
        Request req = new Request(4, xpath, "xoonipslink");
        ArrayList<Document> docs = FrameworkPlugin.getDocumentsOfQuery(req);
        System.out.println("Result size = " + docs.size());
        
        if (docs != null && docs.size() > 0){
        	// Only the first returned document is used; any further matches are ignored.
        	Document doc = docs.get(0);
            Element rootElem = doc.getDocumentElement();
            String selectString = rootElem.getAttribute("select");
                        
            if (selectString != null && selectString.length() > 0){
            	// A non-numeric select throws NumberFormatException, which escapes this method and
            	// ends the caller's loop through its generic catch.
            	int select = Integer.valueOf(selectString);            	
            	
                // selectに該当するエレメントを探す
            	int count = 0;
                // select is a zero-based index over element children only, so whitespace text
                // between elements is not counted; for example, select 1 picks the second element.
                for (Node dataNode = rootElem.getFirstChild(); dataNode != null; dataNode = dataNode.getNextSibling()) {                
                    if (dataNode.getNodeType() == Node.ELEMENT_NODE){
                    	if (count == select){
                    		// マッピング情報を読み込んでオブジェクトの作成
                    		ArrayList<MappingField> fieldsAL = new ArrayList<MappingField>();
                    		Hashtable<String, ArrayList<String>> fieldsHT = new Hashtable<String, ArrayList<String>>();
                    		for (Node fieldNode = dataNode.getFirstChild(); fieldNode != null; fieldNode = fieldNode.getNextSibling()) {
                    			if (fieldNode.getNodeType() == Node.ELEMENT_NODE){
                    				// <fieldエレメント>
                    				String dstValue = "";
                    				Element fieldElement = (Element)fieldNode;
                    				
                    				// 宛先を取得                    				
                    				NodeList dstNodeList = fieldElement.getElementsByTagName("dst");
                    				// getElementsByTagName searches all descendants, so only the
                    				// first dst in document order is used, and without one the
                    				// destination stays an empty string.
                    				if (dstNodeList.getLength() > 0){
                    					Element dstElem = (Element)dstNodeList.item(0);
                    					NodeList nl = dstElem.getChildNodes();
                        				for (int k=0; k<nl.getLength(); k++){
                        					Node n = nl.item(k);
                        					// Only plain text children are joined, so CDATA
                        					// sections and nested elements add nothing to the
                        					// value.
                        					if (n.getNodeType() == Node.TEXT_NODE){
                        						dstValue += n.getNodeValue();
                        					}
                        				}                                                                       	                        				
                    				}   
                    				MappingField mappingField = new MappingField(dstValue);
                    				
                    				// 各<field>エレメントの中の<src>を取得
                    				NodeList srcNodeList = fieldElement.getElementsByTagName("src");                                   				
                    				for (int i=0; i<srcNodeList.getLength(); i++){
                    					Element srcElem = (Element)srcNodeList.item(i);
                    					
                    					String srcValue = "";
                        				NodeList nl = srcElem.getChildNodes();
                        				for (int k=0; k<nl.getLength(); k++){
                        					Node n = nl.item(k);
                        					if (n.getNodeType() == Node.TEXT_NODE){
                        						srcValue += n.getNodeValue(); 
                        					}
                        				}                        				
                        				mappingField.addSrc(srcValue);
                    				}
                    				fieldsAL.add(mappingField);
                    				// If dst is repeated, the list keeps both fields but the table
                    				// keeps only the last src list for that destination.
                    				fieldsHT.put(mappingField.getDst(), mappingField.getSrc());                    				
                    			}
                    		}
                    		
                    		// データ名
                    		String dataName = ((Element)dataNode).getAttribute("dataname");
                    		
                    		// 作成時のXooNIpsアイテムタイプ名
                    		String xoonipsVersion = ((Element)dataNode).getAttribute("xoonipsversion");
                    		// typename is compared exactly with each item type's getTypeName, so a
                    		// saved mapping whose type the session no longer lists gives null and
                    		// the caller falls back to title matching.
                    		String typename = ((Element)dataNode).getAttribute("typename");
                    		
                    		// 現在設定されているXooNIpsアイテムタイプを取得
                    		try{
                    			XooNIpsItemType[] xnpItemTypes = xoonipsConnection.getXooNIpsSession().getItemTypeList();
                    			for (int j=0; j<xnpItemTypes.length; j++){
                    				if (xnpItemTypes[j].getTypeName().equals(typename)){
                    					return new ExportMappingData(dataName, xnpItemTypes[j], fieldsAL, fieldsHT);                    					
                    				}
                    			}
                    		}catch (Exception e){
                    			// A session failure here also returns null, which hands the type
                    			// to the caller's fallback, and that fallback queries the session
                    			// again.
                    			return null;
                    		}
                    		
                    	}
                    	// If the selected element found no matching type, count moves past select,
                    	// so no later element can match and the method ends with null.
                    	count++;
                    }
                }
            }
        }        
        return null;
    }
    
    public ExportMappingData getCurrentMappingData(String conciergeItemType){
    	// The first lookup, and any lookup after the cache was cleared, triggers a full read of
    	// every type, not just the one asked for.
    	if (currentMappingDataList == null){
    		readCurrentMappingDataList();
    	}
    	// After a read, the map may be empty or partial, or null when the session failed.
    	if (currentMappingDataList != null){            	
        	return currentMappingDataList.get(conciergeItemType);
    	}else{
    		return null;
    	}
    }
    
}
