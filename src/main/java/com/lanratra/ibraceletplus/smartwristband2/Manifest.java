/*
 * Holds one app-scoped permission name string as a compile-time constant.
 */
package com.lanratra.ibraceletplus.smartwristband2;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lanratra.ibraceletplus.smartwristband2.permission.JPUSH_MESSAGE";
    }
}
