package jp.quadevex.concierge.plugin.ipapers;

/** Thrown when no id of a known type can be read from a file name. */
public class CannotGuessIdtypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public CannotGuessIdtypeException(String filepath) {
		super("cannot guess the id type of " + filepath);
	}
}
