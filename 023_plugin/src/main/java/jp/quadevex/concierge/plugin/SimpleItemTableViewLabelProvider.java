package jp.quadevex.concierge.plugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quadevex.xoonips.XooNIpsItemType;
import jp.quadevex.xoonips.XooNIpsSimpleItem;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides the labels of elements that are displayed in a table
 */
public class SimpleItemTableViewLabelProvider extends LabelProvider
    implements ITableLabelProvider {

    public static final String PREFTABLECOLUMNWIDTHKEY = "TABLE_SIMPLE34_COLUMNWIDTH";
    public static final String PREFTABLECOLUMNORDER = "TABLE_SIMPLE34_COLUMNORDER";
    /**
     * Ids and display labels, in the order of the index constants 0 to 5. The description column
     * (6) has no header entry.
     */
    public static final String[] xoonipsItemTableHead = {"Type","Title","Contributor", "LastUpdatedDate", "RegistrationDate","ID"};
    public static final String[] xoonipsItemTableHeadName = {"Type","Title","Contributor", "Last Updated Date", "Registration Date","Item ID"};
    /** index of XNP item type. */
    public static final int XNP_SIMPLE_ITEM_TYPE_INDEX = 0;
    /** index of XNP title. */
    public static final int XNP_SIMPLE_ITEM_TITLE_INDEX = 1;
    /** index of XNP contributor. */
    public static final int XNP_SIMPLE_ITEM_CONTRIBUTOR_INDEX = 2;
    /** index of XNP lastupdateddate. */
    public static final int XNP_SIMPLE_ITEM_LASTUPDATEDDATE_INDEX = 3;
    /** index of XNP registration date. */
    public static final int XNP_SIMPLE_ITEM_REGISTRATIONDATE_INDEX = 4;
    /** index of XNP item id. */
    public static final int XNP_SIMPLE_ITEM_ID_INDEX = 5;
    /** index of XNP description. */
    public static final int XNP_SIMPLE_ITEM_DESCRIPTION_INDEX = 6;
    /**
     * One formatter is shared by all instances and created on the first date cell.
     * SimpleDateFormat is not thread-safe, so it must be used from one thread. Locale.US keeps
     * month abbreviations in English whatever the default locale.
     */
    private static DateFormat myformat = null;

    /**
     * this method get column text of the object.
     * 
     * @param obj the element
     * @param index index of the column
     * @return column text.
     */
    public String getColumnText(final Object obj, final int index) {
        String ret = "";
        if (obj instanceof XooNIpsSimpleItem) {
            XooNIpsSimpleItem xnpItem = (XooNIpsSimpleItem) obj;
            switch (index) {
            case XNP_SIMPLE_ITEM_TYPE_INDEX:
                XooNIpsItemType xnpItemType = xnpItem.getItemType();
                if (xnpItemType != null) {
                    return xnpItemType.getTitle();
                }
                break;
            case XNP_SIMPLE_ITEM_TITLE_INDEX:
                return xnpItem.getTitle();
            case XNP_SIMPLE_ITEM_CONTRIBUTOR_INDEX:
                return xnpItem.getUsername();
            case XNP_SIMPLE_ITEM_LASTUPDATEDDATE_INDEX:
                // This needs a non-null date; a null calendar throws here. The type column, by
                // contrast, checks for null.
                Calendar cal = xnpItem.getLastUpdatedDate();
                if (myformat == null) {
                    myformat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);
                }
                Date date = cal.getTime();
                ret = myformat.format(date);
                return ret;
            case XNP_SIMPLE_ITEM_REGISTRATIONDATE_INDEX:
                // Same format and same precondition as the last-updated column.
                Calendar cal2 = xnpItem.getRegistrationDate();
                if (myformat == null) {
                    myformat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);
                }
                Date date2 = cal2.getTime();
                ret = myformat.format(date2);
                return ret;
            case XNP_SIMPLE_ITEM_ID_INDEX:
                return String.valueOf(xnpItem.getItemID());
            case XNP_SIMPLE_ITEM_DESCRIPTION_INDEX:
                return xnpItem.getText();
            // Unknown indexes fall back to the element's plain text.
            default:
                // do nothing
            }
        }
        return getText(obj);
    }

    /**
     * this method get column image of the object. This method always return null. 
     * 
     * @param element the element
     * @param columnIndex index of the column
     * @return column image.
     */
    public Image getColumnImage(final Object element, final int columnIndex) {
        return null;
    }
}
