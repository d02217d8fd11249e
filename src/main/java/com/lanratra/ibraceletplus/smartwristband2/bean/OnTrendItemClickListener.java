/*
 * Callback with one method that receives the index of a clicked item.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public interface OnTrendItemClickListener {
    void onItemClick(int index);
}
