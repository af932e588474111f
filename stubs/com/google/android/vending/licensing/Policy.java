/*
 * Stand-in for the Play licensing library (LVL): the policy type that LicenseChecker takes.
 * Nothing here contacts the Play licence server.
 */
package com.google.android.vending.licensing;

public interface Policy {
    /** The reason handed to dontAllow: the app is not licensed. */
    int NOT_LICENSED = 0x0231;
}
