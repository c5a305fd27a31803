/*
 * An unchecked exception carrying an int code; code 5, for example, gives the message "Native
 * error 5".
 */
package com.g5e;

/**
 * An error the engine receives as a native error code.
 */
public class KDNativeError extends RuntimeException {

	private final int m_Code;

	public KDNativeError(int code) {
		super("Native error " + code);
		m_Code = code;
	}

	public int getCode() {
		return m_Code;
	}
}
