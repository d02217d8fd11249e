/*
 * Mutable pair of float coordinates x and y, both 0 until assigned.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class PointX {
    public float   x;
    public float   y;
}
