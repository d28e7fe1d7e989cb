// Stand-in for the XooNIps client library: a failure, with the fault codes and messages the site
// returned (103 access forbidden, 105 incomplete parameters ...).
package jp.quadevex.xoonips;

import java.util.ArrayList;
import java.util.List;

public class XooNIpsException extends Exception {

	private static final long serialVersionUID = 1L;
	private final List<Integer> codes = new ArrayList<Integer>();
	private final List<String> messages = new ArrayList<String>();

	public XooNIpsException(String message) {
		super(message);
	}

	void add(int code, String message) {
		codes.add(code);
		messages.add(message);
	}

	public int countMessage() {
		return messages.size();
	}

	public int getCode(int n) {
		return codes.get(n);
	}

	public String getMessage(int n) {
		return messages.get(n);
	}
}
