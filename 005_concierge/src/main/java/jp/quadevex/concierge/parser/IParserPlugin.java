package jp.quadevex.concierge.parser;

/**
 * A parser plug-in: the type name its parser is registered under, and a new parser of that type.
 */
public interface IParserPlugin {
	public String getType();
	public ITypeParser createInstance();
}
