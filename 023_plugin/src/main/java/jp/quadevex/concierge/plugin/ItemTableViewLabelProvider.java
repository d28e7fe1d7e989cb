package jp.quadevex.concierge.plugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.quadevex.xoonips.XooNIpsItem;
import jp.quadevex.xoonips.XooNIpsItemType;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides the labels of elements that are displayed in a table
 */
public class ItemTableViewLabelProvider extends LabelProvider
    implements ITableLabelProvider {

    /** index of XNP item id. */
    public static final int XNP_ITEM_ID_INDEX = 0;
    /** index of XNP title. */
    public static final int XNP_ITEM_TITLE_INDEX = 1;
    /** index of XNP contributor. */
    public static final int XNP_ITEM_CONTRIBUTOR_INDEX = 2;
    /** index of XNP item type. */
    public static final int XNP_ITEM_TYPE_INDEX = 3;
    /** index of XNP comment. */
    public static final int XNP_ITEM_COMMENT_INDEX = 4;
    /** index of XNP last update date. */
    public static final int XNP_ITEM_LASTUPDATE_DATE_INDEX = 5;
    /** index of XNP registration date. */
    public static final int XNP_ITEM_REGISTRATION_DATE_INDEX = 6;
    /** index of XNP lang. */
    public static final int XNP_ITEM_LANG_INDEX = 7;
    /** index of XNP creation date. */
    public static final int XNP_ITEM_CREATION_DATE_INDEX = 8;
    /** index of XNP external id. */
    public static final int XNP_ITEM_EXT_ID_INDEX = 9;
    /** index of XNP keyword. */
    public static final int XNP_ITEM_KEYWORD_INDEX = 10;
    /** index of XNP url. */
    public static final int XNP_ITEM_URL_INDEX = 11;
	
    /**
     * this method get column text of the object.
     * 
     * @param obj the element
     * @param index index of the column
     * @return column text.
     */
    public String getColumnText(final Object obj, final int index) {
        // ret collects the joined titles or keywords. Cases that find no value break out to
        // getText(obj) at the end.
        String ret = "";
	if (obj instanceof XooNIpsItem) {
            XooNIpsItem xnpItem = (XooNIpsItem) obj;
            switch (index) {
            case XNP_ITEM_ID_INDEX:
                return String.valueOf(xnpItem.getItemID());
            case XNP_ITEM_TITLE_INDEX:
                // Titles are joined with single spaces, so {"A", "B"} gives "A B". Null titles
                // give an empty string.
                String[] titles = xnpItem.getTitles();
                if (titles != null) {
                    for (int i = 0; i < titles.length; i++) {
                        if (ret.length() > 0) {
                            ret += " ";
                        }
                        ret += titles[i];
                    }
                }
                return ret;
            case XNP_ITEM_CONTRIBUTOR_INDEX:
                return xnpItem.getContributor();
            case XNP_ITEM_TYPE_INDEX:
                XooNIpsItemType xnpItemType = xnpItem.getItemType();
                if (xnpItemType != null) {
                    return xnpItemType.getTitle();
                }
                // With no item type, control falls through to getText(obj).
                break;
            case XNP_ITEM_COMMENT_INDEX:
                return xnpItem.getComment();
            case XNP_ITEM_LASTUPDATE_DATE_INDEX:
                // The pattern gives a four-digit year, month and day joined by dots, then the word
                // "at" and a 24-hour time.
                DateFormat myformat = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss");
                Calendar calendar = xnpItem.getLastUpdateDate();
                if (calendar != null) {
                    return myformat.format(calendar.getTime());
                }
                break;
            case XNP_ITEM_REGISTRATION_DATE_INDEX:
                DateFormat format = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss");
                Calendar create = xnpItem.getRegistrationDate();
                if (create != null) {
                    return format.format(create.getTime());
                }
                break;
            case XNP_ITEM_LANG_INDEX:
                return xnpItem.getLang();
            case XNP_ITEM_CREATION_DATE_INDEX:
                return xnpItem.getCreationDate();
            case XNP_ITEM_EXT_ID_INDEX:
                return xnpItem.getExt_id();
            case XNP_ITEM_URL_INDEX:
                return xnpItem.getUrl();
            // Each keyword is quoted and the keywords are joined with ", ", so {"x", "y"} gives
            // "x", "y". A null keyword array shows the URL instead.
            case XNP_ITEM_KEYWORD_INDEX:
                String[] keywords = xnpItem.getKeywords();
                if (keywords != null) {
                    for (int i = 0; i < keywords.length; i++) {
                        if (ret.length() > 0) {
                            ret += ", ";
                        }
                        ret += "\"" + keywords[i] + "\"";
                    }
                } else {
                    return xnpItem.getUrl();
                }
                return ret;
            // Unknown column indexes fall back to the element's plain text.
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
