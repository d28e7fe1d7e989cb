/*
 * Pairs one destination name with a list of source names. setSrc replaces the whole list, while
 * addSrc appends a name only if it is not already there.
 */
package jp.quadevex.concierge.plugin.xoonipslink2.preferences;

import java.util.ArrayList;

public class MappingField {
	private ArrayList<String> srcs = null;
	private String dst = null;
	public MappingField(String dst) {
		this.dst = dst;
		srcs = new ArrayList<String>();
	}
	
	public String getDst() {
		return dst;
	}

	/**
	 * Returns the live list, so caller edits change this field.
	 */
	public ArrayList<String> getSrc() {
		return srcs;
	}

	public void setSrc(String[] srcs) {
		// The list is cleared before the loop, so a null array leaves it empty when the loop
		// throws.
		this.srcs.clear();
		for(int i=0;i<srcs.length;i++) {
			this.srcs.add(srcs[i]);
		}
	}

	// ignores sources already present, compared case-insensitively
	public void addSrc(String src) {
		for(int i=0;i<srcs.size();i++) {
			if(srcs.get(i).equalsIgnoreCase(src)) {
				return;
			}
		}
		srcs.add(src);
	}
}
