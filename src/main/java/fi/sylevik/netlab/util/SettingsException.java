/*
 * A checked exception that carries only a message, with no cause.
 */
package fi.sylevik.netlab.util;

/***
 * Thrown by {@link Settings} when settings cannot be read or a value cannot be parsed.
 */
public class SettingsException extends Exception {

	public SettingsException(String message) {
		super(message);
	}
}
