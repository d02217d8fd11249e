/*
 * Holds one compile-time boolean constant, LOG, fixed at false.
 */
package com.lanratra.ibraceletplus.smartwristband2;

public class MyDebug {
    public static final boolean LOG = false;
}
