/*
 * Helpers for offsets within StyledText lines; isLineInRange reports whether a line's first and
 * last offsets both lie in [start, end].
 */
package jp.quadevex.concierge.plugin.footprint.text;

import org.eclipse.swt.custom.StyledText;

public class LineUtils {
	
	/**
	 * StyledTextから指定行の末尾のオフセットを取得する
	 * （改行文字を除く）
	 */
	public static int getLastOffsetAtLine(StyledText st, int line) {
		int lcnt = st.getLineCount();
		// For the final line the last character is used; otherwise two is subtracted from the next
		// line's start, e.g. next line at 10 gives 8.
		int last = (line == lcnt-1) ? st.getCharCount() - 1 :
			st.getOffsetAtLine(line+1) - 2;
		return last;
	}
	
	/**
	 * 指定された範囲内に指定された行が収まっているかどうかを判定する
	 */
	public static boolean isLineInRange(StyledText st, int start, int end, int line) {
		
		int top = st.getOffsetAtLine(line);
		int last = LineUtils.getLastOffsetAtLine(st, line);
		if (start <= top && top <= end && start <= last && last <= end) {
			return true;
		}
		return false;
	}
}
