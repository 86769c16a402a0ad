/*
 * Holds a static, mutable map from platform key to package name, filled once when the class loads.
 * ShareActivity reads the QQ entry to address its send intent.
 */
package com.share.share;

import java.util.HashMap;
import java.util.Map;

/**
 * The apps that share to each platform: a platform's name to its app's package.
 */
public final class PlatformApps {
    public static final Map<String, String> packageNames = new HashMap<>();

    static {
        packageNames.put("WX", "com.tencent.mm");
        packageNames.put("QQ", "com.tencent.mobileqq");
        packageNames.put("UC", "com.UCMobile");
    }
}
