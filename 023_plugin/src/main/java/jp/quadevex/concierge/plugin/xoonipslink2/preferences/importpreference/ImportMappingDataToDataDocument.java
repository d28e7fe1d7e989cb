/*
 * Builds a data document for the mapping's destination type and fills it from a XooNIps item.
 * createDataDocument creates the document, marks the destination type as its default, then passes
 * each mapping field's destination element name and list of source field names to
 * putToElementWithParser. That method finds the parser named on the destination element and,
 * depending on the parser class, writes newline-joined text or adds identifiers, keywords or
 * authors. Two helpers read the values: one joins a STRING field's values with commas, and the
 * other formats a date field in US English, returning null when the field does not apply or cannot
 * be read.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences.importpreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.DataDomImpl;
import jp.quadevex.concierge.mdocument.TypeDomImpl;
import jp.quadevex.concierge.parser.AuthorsParser;
import jp.quadevex.concierge.parser.ITypeParser;
import jp.quadevex.concierge.parser.IdentifiersParser;
import jp.quadevex.concierge.parser.KeywordsParser;
import jp.quadevex.concierge.parser.TextParser;
import jp.quadevex.concierge.plugin.xoonipslink2.preferences.MappingField;
import jp.quadevex.xoonips.XooNIpsException;
import jp.quadevex.xoonips.XooNIpsItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * converter of ImportMappingData to Data Document
 *
 */
public class ImportMappingDataToDataDocument {
  /**
   * Fields are applied in mapping order. A field whose destination element does not exist in the
   * type, or has no known parser, is skipped without error.
   */
  public static Document createDataDocument(
      ImportMappingData mappingData, 
      XooNIpsItem xnpItem){
    // create document
    Document dataDoc= 
      DataDomImpl.createDocument(mappingData.getDstTypeDoc());
    // This must come before the loop, because putToElementWithParser finds its target data element
    // by reading the default type back from this document.
    DataDomImpl.setDefaultType(dataDoc, TypeDomImpl.getTypeName(mappingData.getDstTypeDoc()));
    
    // set values to data document
    ArrayList<MappingField> fields= mappingData.getFields();
    for (int i = 0; i < fields.size(); i++) {
      MappingField field= fields.get(i);
      // getSrc() returns a list, so the list overload is called, which lets one destination
      // element collect several source fields.
      putToElementWithParser(dataDoc, field.getDst(), xnpItem, field.getSrc());
    }
    
    // return document
    return dataDoc;
  }
  
  /**
   * Finds the destination element under the default-type data element and dispatches on the class
   * of the parser named on it. If the element or the parser is absent, nothing is written. A
   * XooNIpsException ends work on this destination silently, and values already added to the
   * element stay.
   */
  private static void putToElementWithParser(
      Document dataDoc, 
      String typeElemName, 
      XooNIpsItem xnpItem, 
      ArrayList<String> fieldNames){
    String typeName= DataDomImpl.getDefaultType(dataDoc);
    Element dataElem= DataDomImpl.getDataOfType(dataDoc, typeName);
    // Null when the type has no element with this name, in which case the whole method does
    // nothing.
    Element elem= DataDomImpl.getElement(dataElem, typeElemName);
    if (elem != null) {
      String parsername= DataDomImpl.getParserName(elem);
      ITypeParser p= FrameworkPlugin.getParser(parsername);
      if (p != null) {
        try {
          // type is TextParser
          if (p instanceof TextParser) {
            // A text parser gets one combined value with one line per source field, e.g. fields
            // holding "A" and "B" give "A\nB".
            TextParser tp= (TextParser) p;
            StringBuffer strBuf= new StringBuffer();
            for (int i = 0; i < fieldNames.size(); i++) {  
              String fieldName= fieldNames.get(i);
              // The separator is added before the field is read, so an empty field still takes its
              // line, e.g. "A", "", "C" gives "A\n\nC".
              if (i > 0) {
                strBuf.append("\n");
              }
              // Only STRING and DATE fields contribute text; a field of any other type adds only
              // its separator.
              String fieldType= xnpItem.getFieldType(fieldName);
              if (fieldType.equals("STRING")){
                String value= getSingleStringFromXooNIpsItem(xnpItem, fieldName);
                // set value
                if (value != null && value.length() > 0) {
                  strBuf.append(value);
                }
              } else if (fieldType.equals("DATE")){
                String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
                // set value
                if (value != null && value.length() > 0) {
                  strBuf.append(value);
                }
              }
            }
            // A separator alone makes the buffer non-empty, so two empty fields still write a
            // single "\n".
            if (strBuf.length() > 0) {
              // put String to data element
              tp.putToElement(elem, strBuf.toString());
            }
          } 
          // type is IdentifiersParser
          else if (p instanceof IdentifiersParser) {
            // Unlike the text branch, each source field adds its own identifier entry instead of
            // being joined.
            IdentifiersParser ip= (IdentifiersParser) p;
            for (int i = 0; i < fieldNames.size(); i++) {  
              String fieldName= fieldNames.get(i);
              String fieldType= xnpItem.getFieldType(fieldName);
              String id_type;
              String idstr;
              // DOI
              if (fieldName.equals("ext_id")){
                id_type= "doi";
                idstr= xnpItem.getExt_id();
                if (idstr != null && idstr.length() > 0) {
                  ip.addTypeAndIdToElement(elem, id_type, idstr);
                }
              } else if (fieldName.equals("detail_field.pubmed_id")){
                id_type= "pubmed";
                idstr= xnpItem.getValue(fieldName);
                if (idstr != null && idstr.length() > 0) {
                  ip.addTypeAndIdToElement(elem, id_type, idstr);
                }
              } else if (fieldType.equals("STRING")){
                String value= getSingleStringFromXooNIpsItem(xnpItem, fieldName);
                if (value != null && value.length() > 0) {
                  // For any other field, the item type's display name for that field becomes the
                  // identifier type, and the joined value becomes the id.
                  id_type= xnpItem.getItemType().getDisplayName(fieldName);
                  ip.addTypeAndIdToElement(elem, id_type, value);
                }
              } else if (fieldType.equals("DATE")){
                String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
                if (value != null && value.length() > 0) {
                  id_type= xnpItem.getItemType().getDisplayName(fieldName);
                  ip.addTypeAndIdToElement(elem, id_type, value);
                }
              }
            }
          } 
          // type is KeywordsParser
          else if (p instanceof KeywordsParser) {
            // Keywords are added one value at a time, never joined.
            KeywordsParser kp= (KeywordsParser) p;
            for (int i = 0; i < fieldNames.size(); i++) {  
              String fieldName= fieldNames.get(i);
              String fieldType= xnpItem.getFieldType(fieldName);
              if (fieldName.equals("keywords")){
                // The keywords field comes from getKeywords as an array; a null array and null or
                // empty entries are skipped.
                String values[]= xnpItem.getKeywords();
                if (values != null && values.length > 0) {  
                  for (int k = 0; k < values.length; k++) {
                    if (values[k] != null && values[k].length() > 0) {
                      kp.addKeywordToElement(elem, values[k]);
                    }
                  }
                }
              }
              else {
                if (fieldType.equals("STRING")){
                  // Other STRING fields add one keyword per value. This reads values directly, so
                  // the field exclusions in getSingleStringFromXooNIpsItem do not apply here.
                  int count= xnpItem.getCount(fieldName);
                  for (int k = 0; k < count; k++) {  
                    String value= xnpItem.getValue(fieldName, k);
                    // set value
                    if (value != null && value.length() > 0) {
                      kp.addKeywordToElement(elem, value);
                    }
                  }
                } else if (fieldType.equals("DATE")){
                  String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
                  if (value != null && value.length() > 0) {
                    kp.addKeywordToElement(elem, value);
                  }
                }
              }
            }
          } 
          // type is AuthorsParser
          else if (p instanceof AuthorsParser) {
            // Each non-empty value of a STRING field becomes one author, and a DATE field is
            // written through putToElement instead of addAuthorToElement.
            AuthorsParser ap= (AuthorsParser) p;
            for (int i = 0; i < fieldNames.size(); i++) {  
              String fieldName= fieldNames.get(i);
              String fieldType= xnpItem.getFieldType(fieldName);
              if (fieldType.equals("STRING")){
                int count= xnpItem.getCount(fieldName);
                for (int k = 0; k < count; k++) {  
                  String value= xnpItem.getValue(fieldName, k);
                  // set author
                  if (value != null && value.length() > 0) {
                    ap.addAuthorToElement(elem, value);
                  }
                }
              } else if (fieldType.equals("DATE")){
                String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
                if (value != null && value.length() > 0) {
                  ap.putToElement(elem, value);
                }
              }
            }
          }

          // other type
          else {
            // Any other parser gets the same newline-joined text as the TextParser branch, written
            // through the general ITypeParser interface.
            StringBuffer strBuf= new StringBuffer();
            for (int i = 0; i < fieldNames.size(); i++) {  
              String fieldName= fieldNames.get(i);
              if (i > 0) {
                strBuf.append("\n");
              }
              String fieldType= xnpItem.getFieldType(fieldName);
              if (fieldType.equals("STRING")){
                String value= getSingleStringFromXooNIpsItem(xnpItem, fieldName);
                // set value
                if (value != null && value.length() > 0) {
                  strBuf.append(value);
                }
              } else if (fieldType.equals("DATE")){
                String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
                // set value
                if (value != null && value.length() > 0) {
                  strBuf.append(value);
                }
              }
            }
            if (strBuf.length() > 0) {
              // put String to data element
              p.putToElement(elem, strBuf.toString());
            }
          } // other type

          p= null;
        } catch (XooNIpsException e){
          
        }

      }
    }
  }
  
  /**
   * Single-field form of the same dispatch, so no newline joining takes place. Unlike the list
   * form, the identifier and keyword branches write a DATE field through putToElement rather than
   * their add methods.
   */
  private void putToElementWithParser(
      Document dataDoc, 
      String typeElemName, 
      XooNIpsItem xnpItem, 
      String fieldName){
    String typeElem= DataDomImpl.getDefaultType(dataDoc);
    Element dataElem= DataDomImpl.getDataOfType(dataDoc, typeElem);
    Element elem= DataDomImpl.getElement(dataElem, typeElemName);
    if (elem != null) {
      String parsername= DataDomImpl.getParserName(elem);
      ITypeParser p= FrameworkPlugin.getParser(parsername);
      if (p != null) {
        try {
          // The field type is read once before dispatch, so a XooNIpsException here skips every
          // branch.
          String fieldType= xnpItem.getFieldType(fieldName);
          // type is TextParser
          if (p instanceof TextParser) {
            TextParser tp= (TextParser) p;
            if (fieldType.equals("STRING")){
              String value= getSingleStringFromXooNIpsItem(xnpItem, fieldName);
              // set value
              if (value != null && value.length() > 0) {
                tp.putToElement(elem, value);
              }
            } else if (fieldType.equals("DATE")){
              String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
              // set value
              if (value != null && value.length() > 0) {
                tp.putToElement(elem, value);
              }
            }
          } 
          // type is IdentifiersParser
          else if (p instanceof IdentifiersParser) {
            IdentifiersParser ip= (IdentifiersParser) p;
            String id_type;
            String idstr;
            // DOI
            if (fieldName.equals("ext_id")){
              id_type= "doi";
              idstr= xnpItem.getExt_id();
              if (idstr != null && idstr.length() > 0) {
                ip.addTypeAndIdToElement(elem, id_type, idstr);
              }
            } else if (fieldName.equals("detail_field.pubmed_id")){
              id_type= "pubmed";
              idstr= xnpItem.getValue(fieldName);
              if (idstr != null && idstr.length() > 0) {
                ip.addTypeAndIdToElement(elem, id_type, idstr);
              }
            } else if (fieldType.equals("STRING")){
              String value= getSingleStringFromXooNIpsItem(xnpItem, fieldName);
              if (value != null && value.length() > 0) {
                id_type= xnpItem.getItemType().getDisplayName(fieldName);
                ip.addTypeAndIdToElement(elem, id_type, value);
              }
            } else if (fieldType.equals("DATE")){
              String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
              if (value != null && value.length() > 0) {
                p.putToElement(elem, value);
              }
            }
          } 
          // type is KeywordsParser
          else if (p instanceof KeywordsParser) {
            KeywordsParser kp= (KeywordsParser) p;
            if (fieldName.equals("keywords")){
              String values[]= xnpItem.getKeywords();
              if (values != null && values.length > 0) {  
                for (int i = 0; i < values.length; i++) {
                  if (values[i] != null && values[i].length() > 0) {
                    kp.addKeywordToElement(elem, values[i]);
                  }
                }
              }
            }
            else {
              if (fieldType.equals("STRING")){
                int count= xnpItem.getCount(fieldName);
                for (int i = 0; i < count; i++) {  
                  String value= xnpItem.getValue(fieldName, i);
                  // set value
                  if (value != null && value.length() > 0) {
                    kp.addKeywordToElement(elem, value);
                  }
                }
              } else if (fieldType.equals("DATE")){
                String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
                if (value != null && value.length() > 0) {
                  p.putToElement(elem, value);
                }
              }
            }
          } 
          // type is AuthorsParser
          else if (p instanceof AuthorsParser) {
            AuthorsParser ap= (AuthorsParser) p;
            if (fieldType.equals("STRING")){
              int count= xnpItem.getCount(fieldName);
              for (int i = 0; i < count; i++) {  
                String value= xnpItem.getValue(fieldName, i);
                // set author
                if (value != null && value.length() > 0) {
                  ap.addAuthorToElement(elem, value);
                }
              }
            } else if (fieldType.equals("DATE")){
              String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
              if (value != null && value.length() > 0) {
                p.putToElement(elem, value);
              }
            }
          }
          // other type
          else {
            // field type is String
            if (fieldType.equals("STRING")){
              String value= getSingleStringFromXooNIpsItem(xnpItem, fieldName);
              // set value
              if (value != null && value.length() > 0) {
                p.putToElement(elem, value);
              }
            } 
            // field type is Date
            else if (fieldType.equals("DATE")){
              String value= getDateStringFromXooNIpsItem(xnpItem, fieldName);
              // set value
              if (value != null && value.length() > 0) {
                p.putToElement(elem, value);
              }
            }
          }

          p= null;
        } catch (XooNIpsException e){
          
        }

      }
    }
  }

  /**
   * Joins all values of a STRING field with ", ", e.g. values "x" and "y" give "x, y". Returns
   * null for non-STRING fields, for the excluded structural fields, and on XooNIpsException.
   */
  private static String getSingleStringFromXooNIpsItem(
      XooNIpsItem xnpItem, 
      String fieldName){
    try {
      String fieldType= xnpItem.getFieldType(fieldName);
      if (!fieldType.equals("STRING")) {
        return null;
      }
      
      // exclude field item_id, itemtype, indexes, related_to
      if (fieldName.equals("item_id")
          || fieldName.equals("itemtype")
          || fieldName.equals("indexes")
          || fieldName.equals("related_to")) {
        // item_id, itemtype, indexes and related_to are excluded, so mapping them to text or
        // identifiers writes nothing.
        return null;
      }
      
      StringBuffer strBuf= new StringBuffer();
      int count= xnpItem.getCount(fieldName);
      for (int i = 0; i < count; i++) {
        // The separator is added before the value is checked, so "x", "", "z" gives "x, , z". A
        // field with no values gives "", which callers treat as nothing to write.
        if (i > 0) {
          strBuf.append(", ");
        }
        String value= xnpItem.getValue(fieldName, i);
        if (value != null && value.length() > 0) {
          strBuf.append(value);
        }
      }
      return strBuf.toString();
    } catch (XooNIpsException e){
      return null;
    }
  }
  
  /**
   * Chooses the calendar by field name. Last-modified and registration dates are matched
   * case-insensitively and read from dedicated getters. The two conference fields use a date-only
   * pattern, and every other field goes through getDateValue with date and time.
   */
  private static String getDateStringFromXooNIpsItem(
      XooNIpsItem xnpItem, 
      String fieldName){
    try {
      Calendar cal= null;
      // The default pattern gives an abbreviated month, the day, a four-digit year and 24-hour
      // time to the second.
      String format= "MMM d, yyyy HH:mm:ss" ;
      if (fieldName.equalsIgnoreCase("last_modified_date")) {
        cal= xnpItem.getLastUpdateDate();
      } else if (fieldName.equalsIgnoreCase("registration_date")) {
        cal= xnpItem.getRegistrationDate();
      } else if (fieldName.equals("detail_field.conference_from")) {
        cal= xnpItem.getDateValue(fieldName);
        format= "MMM d, yyyy";
      } else if (fieldName.equals("detail_field.conference_to")) {
        cal= xnpItem.getDateValue(fieldName);
        format= "MMM d, yyyy";
      } else {
        cal= xnpItem.getDateValue(fieldName);
      }
      // Locale.US keeps English month abbreviations whatever the default locale is. A null
      // calendar makes the next line throw, which the catch turns into null.
      DateFormat myformat= new SimpleDateFormat(format, Locale.US );
      Date date= cal.getTime();
      return myformat.format(date);
    } catch (Exception e){
      return null;
    }
  }
}
