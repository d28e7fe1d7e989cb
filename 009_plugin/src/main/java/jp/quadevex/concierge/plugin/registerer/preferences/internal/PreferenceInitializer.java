/*
 * Supplies the registerer plugin's default preferences when Eclipse asks for them: a folder count
 * of zero and a filter string made by joining the category/extension table below with commas.
 */
package jp.quadevex.concierge.plugin.registerer.preferences.internal;

import jp.quadevex.concierge.plugin.RegistererPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Each entry is "Category/extension"; the default filter keeps them in this order.
	 */
	private static final String[] extensions = {
		"Document/pdf",
		"Document/doc",
		"Document/xls",
		"Document/ppt",
		"Document/rtf",
		"Document/txt",
		"Source/java",
		"Source/c",
		"Source/cc",
		"Source/cpp",
		"Source/cxx",
		"Source/cs",
		"Source/h",
		"Source/m",
		"Source/mm",
		"Source/f",
		"Source/h",
		"Image/gif",
		"Image/png",
		"Image/jpg",
		"Image/jpeg",
		"Image/tif",
		"Image/tiff",
		"Image/bmp",
		"Other/proj",
		"Other/mak",
		"Other/prj",
		"Other/zip",
		"Document/html",
		"Document/xml"
	};
	
	public PreferenceInitializer() {
		super();
	}

	/**
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = RegistererPlugin.getDefault().getPreferenceStore();
		store.setDefault("numoffolders", 0);
		// Seeding with the first entry and prefixing later ones with a comma avoids a trailing
		// separator, giving "Document/pdf,Document/doc,...", and needs the table to be non-empty.
		String filter = extensions[0];
		for (int i = 1; i < extensions.length; i++) {
			filter += "," + extensions[i];
		}
		store.setDefault("filter", filter);
	}
}
