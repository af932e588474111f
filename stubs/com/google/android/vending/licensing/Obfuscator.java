/*
 * Stand-in for the Play licensing library (LVL): the obfuscator type a policy is built with.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
