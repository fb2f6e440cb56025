/*
 * Stand-in for Facebook Conceal (com.facebook.crypto.Entity), whose served aar needs a native
 * library built for Android only: the name data is encrypted for. It is bound to the ciphertext as
 * associated data, so data decrypts only under the same name.
 */
package com.facebook.crypto;

import java.nio.charset.Charset;

public class Entity {
    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    byte[] getBytes() {
        return name.getBytes(Charset.forName("UTF-8"));
    }
}
