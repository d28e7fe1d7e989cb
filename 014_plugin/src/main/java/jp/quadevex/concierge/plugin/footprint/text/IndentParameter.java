/*
 * Holds a single public, mutable indent amount.
 */
package jp.quadevex.concierge.plugin.footprint.text;

public class IndentParameter {
	public int indent;
	
	public IndentParameter(int indent) {
		this.indent = indent;
	}
}
