/*
 * Stand-in for aSmack's copy of Apache Harmony's SaslException (not served by any registry): a SASL
 * authentication failure, an IOException as in javax.security.sasl.
 */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {

	public SaslException() {
	}

	public SaslException(String detail) {
		super(detail);
	}

	public SaslException(String detail, Throwable cause) {
		super(detail, cause);
	}
}
