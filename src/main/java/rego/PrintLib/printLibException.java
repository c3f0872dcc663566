package rego.PrintLib;

/**
 * Thrown by every regoPrinter call that fails; GetMessage() is the text to show.
 */
public class printLibException extends Exception {

	public printLibException(String strMessage) {
		super(strMessage);
	}

	public String GetMessage() {
		return getMessage();
	}
}
