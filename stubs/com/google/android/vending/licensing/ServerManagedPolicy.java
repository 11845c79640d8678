// Stand-in for the licensing library's policy: it only holds its arguments.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    private final Context context;
    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
