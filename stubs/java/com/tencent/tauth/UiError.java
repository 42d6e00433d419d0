/*
 * Stand-in for the QQ sign-in SDK (not served by any registry; see Tencent): a failed call.
 */
package com.tencent.tauth;

/**
 * Carries no error code or message, unlike the SDK's UiError.
 */
public class UiError {
}
