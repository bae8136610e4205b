/*
 * A checked exception that carries only a message; getInstance throws it when the sender id is
 * missing.
 */
package com.dorrevex.push;

public class ArrownockException extends Exception {
	public ArrownockException(String message) {
		super(message);
	}
}
