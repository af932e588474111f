/*
 * Stand-in for the Play licensing library (LVL): the policy PCheck_norvato hands to the checker.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
