/*
 * Finds a StyledText line's last offset and checks whether both ends of a line fall within an
 * inclusive offset range.
 */
package jp.quadevex.concierge.plugin.labnote.utils;

import org.eclipse.swt.custom.StyledText;

public class LineUtils {
	/**
	 * 指定した行の最後のオフセットを返す．
	 */
	public static int getLastOffsetAtLine(StyledText st, int line) {
		int lcnt = st.getLineCount();
		// The final line ends at the text's last character, and any other line ends two characters
		// before the next line starts.
		int last = (line == lcnt - 1) ?
				st.getCharCount() - 1 :
					st.getOffsetAtLine(line + 1) - 2;
		return last;
	}

	/**
	 * 指定した行が指定した範囲内に収まっているか判定する.
	 */	
	public static boolean isLineInRange(StyledText st, int start, int end, int line){
		int top = st.getOffsetAtLine(line);
		int last = LineUtils.getLastOffsetAtLine(st, line);
		if(start <= top && top <= end && start <= last && last <= end){
			return true;
		}
		return false;
	}

}
