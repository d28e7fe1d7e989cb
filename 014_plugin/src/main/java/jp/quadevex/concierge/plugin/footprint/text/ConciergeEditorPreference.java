/*
 * Keeps the text editor's settings as string values, keyed by the public constants, in a JFace
 * PreferenceStore backed by the file ccgeditor.properties. The constructor loads the file,
 * setValue changes only the in-memory store, and save writes the store back.
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * テキストエディタの設定情報（フォント名やサイズなど）を保持するクラス
 *
 */
public class ConciergeEditorPreference
{
    private static final String prefname = "ccgeditor.properties";
    private PreferenceStore preference = new PreferenceStore(prefname); 
    
    public static final String HEAD_FONTNAME = "fontname";
    public static final String HEAD_FONTSIZE = "fontsize";
    public static final String HEAD_FONTSTYLE = "fontstyle";
    public static final String HEAD_UNDERLINE = "underline";
    public static final String INDENT = "indent";

    
    public ConciergeEditorPreference() {
        try {
            // Any load failure, such as a missing file, is swallowed, which leaves an empty store.
            preference.load();
        } catch (Exception e) {
        }
    }
    
    public String getValue(String key)
    {
        return preference.getString(key);
    }
    
    public void setValue(String key, String val)
    {
        preference.setValue(key, val);
    }
    
    public void save() 
    {
        try {
            // Write errors are swallowed, so callers cannot tell whether the settings reached the
            // file.
            preference.save();
        } catch (Exception e) {
        }
    }
}
