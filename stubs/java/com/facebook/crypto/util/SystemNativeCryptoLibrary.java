/*
 * Stand-in for Facebook Conceal (com.facebook.crypto.util.SystemNativeCryptoLibrary), whose served
 * aar needs a native library built for Android only. Crypto here uses the platform's
 * javax.crypto, so there is no native library to load.
 */
package com.facebook.crypto.util;

public class SystemNativeCryptoLibrary {
}
