/*
 * The flags that Message2.hasFlag can test, each mapped to a Jakarta Mail flag.
 */
package mailclient;

/**
 * A flag a message can carry on its server ({@link Message2#hasFlag}).
 */
public enum MessageFlag {
	SEEN,
	FLAGGED
}
