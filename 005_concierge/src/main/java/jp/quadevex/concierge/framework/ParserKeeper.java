package jp.quadevex.concierge.framework;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import jp.quadevex.concierge.parser.IParserPlugin;

import org.osgi.framework.Bundle;

/**
 * This class keeps parsers loaded from parser plugins.
 */
public class ParserKeeper {

	/**
	 * parser id.
	 */
	private final static String parserID = "jp.quadevex.concierge.parser";

	/**
	 * activator id.
	 */
	private final static String activatorID = "Bundle-Activator";

	/**
	 * getDefault method name.
	 */
	private final static String getMethod = "getDefault";

	/**
	 * keeps parsers loaded by using parser IDs.
	 */
	private static Hashtable parserFactory = new Hashtable();

	/**
	 * Instantiate parsers.
	 * @param bundles array of bundle
	 * @throws Exception if failed to instantiate parsers
	 */
	public void initialize(Bundle[] bundles) throws Exception {

		// Only bundles whose symbolic name starts with the parser prefix are loaded; a bundle
		// without an activator header is skipped.
		for (int i = 0; i < bundles.length; i++) {

			String clsname = null;
			if (bundles[i].getSymbolicName().startsWith(parserID)) {

				clsname = bundles[i].getHeaders().get(activatorID);
				if (clsname == null)
					continue;

				Class cls = bundles[i].loadClass(clsname);

				// The activator must have a static no-argument getDefault. Any failure throws out
				// of the loop, so later bundles are not loaded.
				Method method = cls.getMethod(getMethod, null);
				Object parser = method.invoke(null, null);
				// Keyed by activator class name, so a second bundle with the same activator
				// replaces the first.
				parserFactory.put(clsname, parser);

			}

		}

	}

	/**
	 * Returns a parser having indicated typename. If not found, null is returned.
	 * @param typename the name of parser
	 * @return parser having indicated typename
	 */
	public IParserPlugin getParserPlugin(String typename) {

		Enumeration objs = parserFactory.elements();

		while (objs.hasMoreElements()) {
			IParserPlugin parser = (IParserPlugin) objs.nextElement();

			// Type names match case-insensitively; with several matches, whichever the table
			// yields first is returned.
			if (parser.getType().compareToIgnoreCase(typename) == 0)
				return parser;

		}

		return null;

	}

	/**
	 * Returns all available parsers as ArrayList.
	 * @return all available parsers
	 */
	public ArrayList getAllParserTypes() {

		ArrayList list = new ArrayList();
		Enumeration elements = parserFactory.elements();

		while (elements.hasMoreElements()) {

			IParserPlugin plugin = (IParserPlugin) elements.nextElement();
			list.add(plugin.getType());

		}

		return list;
	}

}
