/*
 * Stand-in for aSmack's copy of Apache Harmony's SaslException (not served by any registry): a SASL
 * authentication failure, an IOException as in javax.security.sasl.
 */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

/**
 * Has only the no-argument constructor; Harmony's class also takes a message and a cause.
 */
public class SaslException extends IOException {
}
