/*
 * Asks FrameworkPlugin for every parser type and checks, for each, that its parser's namespace
 * ends in "/" plus that type and that the upper-cased name is still found. An unknown name must
 * give a null parser and false.
 */
package jp.quadevex.concierge.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.parser.ITypeParser;

import org.junit.Test;

/** The nine parsers of the framework, found by the tail of their namespace. */
public class ParserManagerTest {

	@Test
	public void everyTypeNamesItsParser() {
		String[] types = FrameworkPlugin.getAllParserTypes();
		assertEquals(9, types.length);
		for (String type : types) {
			ITypeParser parser = FrameworkPlugin.getParser(type);
			assertTrue(type, parser.getParserNS().endsWith("/" + type));
			// Upper-casing the type checks that containsParser matches a name written in another
			// case.
			assertTrue(type, FrameworkPlugin.containsParser(type.toUpperCase()));
		}
	}

	@Test
	public void unknownTypeHasNoParser() {
		assertNull(FrameworkPlugin.getParser("nosuchparser"));
		assertFalse(FrameworkPlugin.containsParser("nosuchparser"));
	}
}
