/*
 * Holds one book's fields as strings in a Hashtable keyed by the names in properties, along with
 * UI state this class only stores: a checked flag, a check button and a thumbnail Image. The
 * *_INDEX constants are positions in properties, and each named getter and setter looks its key up
 * through them; get and put accept any key directly. The constructor pre-fills every key with an
 * empty string, which lets the SAX parser append text with += without null checks.
 */
package jp.quadevex.concierge.plugin.ibooks;

import java.util.Hashtable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;

public class BookRegister {

    /*
     * プロパティ名別の値を保持
     */
    private Hashtable<String, String> _ht = null;
    private Image _image = null; // サムネイルの画像データ保持
    /*
     * プロパティ名別の値取得用定数
     * 外部用
     */
    public static final int TITLE_INDEX = 0;
    public static final int AUTHOR_INDEX = 1;
    public static final int PUBLISHER_INDEX = 2;
    public static final int YEAR_INDEX = 3;
    public static final int CATEGORY_INDEX = 4;
    public static final int PRICE_INDEX = 5;
    public static final int ISBN_INDEX = 6;
    public static final int PATH_INDEX = 7;
    public static final int IMAGEURL_INDEX = 8;
    public static final int URL_INDEX = 9;
    public static final int REGIST_INDEX = 10;

    /**
     * The order must match the *_INDEX constants, for example properties[REGIST_INDEX] is Regist.
     * A new property needs a new constant at its position.
     */
    public static String[] properties = {
        "Title",
        "Author",
        "Publisher",
        "Year",
        "Category",
        "Price",
        "ISBN",
        "Path",
	"ImageURL",
	"URL",
	"Regist",
    };


    private boolean checked = false;
    
    public void setChecked(boolean checked) {
    	this.checked = checked;
    }

    public boolean getChecked() {
    	return checked;
    }
    
    private Button albumCheckButton = null;
    
    /**
     * コンストラクタ　開始処理
     */
    public BookRegister() {
	_ht = new Hashtable<String, String>();
	for (int i = 0; i < properties.length; i++) {
	    // Because of this pre-filling, the named getters return an empty string rather than null
	    // before any text is set, and isEmpty is false from the start.
	    _ht.put(properties[i], new String());
	}
    }

    public String getTitle() {
	return _ht.get(properties[TITLE_INDEX]);
    }

    public String getAuthor() {
	return _ht.get(properties[AUTHOR_INDEX]);
    }

    public String getPublisher() {
	return _ht.get(properties[PUBLISHER_INDEX]);
    }

    public String getYear() {
	return _ht.get(properties[YEAR_INDEX]);
    }

    public String getCategory() {
	return _ht.get(properties[CATEGORY_INDEX]);
    }

    public String getPrice() {
	return _ht.get(properties[PRICE_INDEX]);
    }

    public String getISBN() {
	return _ht.get(properties[ISBN_INDEX]);
    }

    public String getPath() {
	return _ht.get(properties[PATH_INDEX]);
    }

    public String getIMAGEURL() {
	return _ht.get(properties[IMAGEURL_INDEX]);
    }

    public String getURL() {
	return _ht.get(properties[URL_INDEX]);
    }

    public void setTitle(final String value) {
	_ht.put(properties[TITLE_INDEX], value);
    }

    public void setAuthor(final String value) {
	_ht.put(properties[AUTHOR_INDEX], value);
    }

    public void setPublisher(final String value) {
	_ht.put(properties[PUBLISHER_INDEX], value);
    }

    public void setYear(final String value) {
	_ht.put(properties[YEAR_INDEX], value);
    }

    public void setCategory(final String value) {
	_ht.put(properties[CATEGORY_INDEX], value);
    }

    public void setPrice(final String value) {
	_ht.put(properties[PRICE_INDEX], value);
    }

    public void setISBN(final String value) {
	_ht.put(properties[ISBN_INDEX], value);
    }

    public void setPath(final String value) {
	_ht.put(properties[PATH_INDEX], value);
    }

    public void setIMAGEURL(final String value) {
	_ht.put(properties[IMAGEURL_INDEX], value);
    }

    public void setURL(final String value) {
	_ht.put(properties[URL_INDEX], value);
    }
    
    public void setRegist(final boolean value) {
    	// Stored as YES or NO so the flag fits the all-string table.
    	String str = "YES";
    	if (value == false) {
    		str = "NO";
    	}
    	_ht.put(properties[REGIST_INDEX], str);
    }
    
    public boolean getRegist() {
    	String str = _ht.get(properties[REGIST_INDEX]);
    	// Only YES, in any letter case, counts as registered; the initial empty string reads as
    	// not registered.
    	if (str != null && str.equalsIgnoreCase("YES")) {
    		return true; // 登録済み
    	}
    	return false; // 未登録
    }

    public String get(String value) {
    	return _ht.get(value);
    }

    /**
     * Hashtable rejects null keys and values, so put and the String setters throw
     * NullPointerException when given null.
     */
    public void put(String key, final String value) {
    	_ht.put(key, value);
    }
    
    
    public boolean isEmpty() {
    	return _ht.isEmpty();
    }

    public void setAlbumCheckButton(final Button button) {
	albumCheckButton = button;
    }

    public Button getAlbumCheckButton() {
	return albumCheckButton;
    }

    /**
     * 画像データをセットします。
     * @param image
     */
	public void setImage(Image image) {
		// Only the reference is kept; this class never disposes the Image.
		_image = image;
	}

    /**
     * 画像データを取得します。
     * @return _image
     */
	public Image getImage() {
		return _image;
	}
    
}
