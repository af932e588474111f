/*
 * Stand-in for the Play licensing library (LVL): keeps the salt, package and device id that
 * PCheck_norvato builds it from. No licence data is ever stored, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
