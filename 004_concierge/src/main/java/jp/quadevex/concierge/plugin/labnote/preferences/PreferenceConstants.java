/*
 * Keys into the plugin's preference store, plus one localized label. The head keys are base names
 * to which PreferenceInitializer appends an index, while the normal keys are used as written.
 */
package jp.quadevex.concierge.plugin.labnote.preferences;

import jp.quadevex.concierge.plugin.LabNotePlugin;

public class PreferenceConstants {

	/**
	 * Number of indexed head font sets; with 1, only suffix 0 exists, so the head font name key
	 * becomes "fontname0".
	 */
	public static final int P_EDITOR_HEAD_FONTPARAMS_SIZE = 1;

	/**
	 * Read from the plugin's localized strings when this class first loads, unlike the literal
	 * keys.
	 */
	public static final String EDITOR_HEAD_STRING = LabNotePlugin.getString("PreferenceConstants.0");

	public static final String P_EDITOR_HEAD_FONTNAME = "fontname";

	public static final String P_EDITOR_HEAD_FONTSIZE = "fontsize";

	public static final String P_EDITOR_HEAD_FONTSTYLE = "fontstyle";

	public static final String P_EDITOR_HEAD_UNDERLINE = "underline";

	public static final String P_EDITOR_HEAD_FORECOLOR_RED = "forecolorred";

	public static final String P_EDITOR_HEAD_FORECOLOR_GREEN = "forecolorgreen";

	public static final String P_EDITOR_HEAD_FORECOLOR_BLUE = "forecolorblue";

	public static final String P_EDITOR_HEAD_BACKCOLOR_RED = "backcolorred";

	public static final String P_EDITOR_HEAD_BACKCOLOR_GREEN = "backcolorgreen";

	public static final String P_EDITOR_HEAD_BACKCOLOR_BLUE = "backcolorblue";

	/**
	 * These are the same strings as the head keys; they stay distinct in the store only because
	 * the head keys carry the index suffix, as in "fontsize" versus "fontsize0".
	 */
	public static final String P_EDITOR_NORMAL_FONTNAME = "fontname";

	public static final String P_EDITOR_NORMAL_FONTSIZE = "fontsize";

	public static final String P_EDITOR_NORMAL_FONTSTYLE = "fontstyle";

	public static final String P_EDITOR_NORMAL_UNDERLINE = "underline";

	public static final String P_EDITOR_NORMAL_FORECOLOR_RED = "forecolorred";

	public static final String P_EDITOR_NORMAL_FORECOLOR_GREEN = "forecolorgreen";

	public static final String P_EDITOR_NORMAL_FORECOLOR_BLUE = "forecolorblue";

	public static final String P_EDITOR_NORMAL_BACKCOLOR_RED = "backcolorred";

	public static final String P_EDITOR_NORMAL_BACKCOLOR_GREEN = "backcolorgreen";

	public static final String P_EDITOR_NORMAL_BACKCOLOR_BLUE = "backcolorblue";

	public static final String P_EDITOR_INDENT = "indent";

	public static final String P_EDITOR_MARK = "mark";

	public static final String P_EDITOR_OLMARK = "olmark";

	public static final String P_EDITOR_UPDATE_PREFERENCESTORE = "updatepreferencestore";

	/**
	 * The defaults for this key and the two that follow are plain strings set in
	 * PreferenceInitializer: "japanese", "Yes" and "Style1".
	 */
	public static final String P_LABNOTE_LOCALE = "lablocale";
	
	public static final String P_TOOLTIP_CONTENT = "tooltipcontent";

	public static final String P_CSS = "css";
}
