/*
 * Bundles a chart's inputs as public fields: activity and period types, sport and sleep history
 * maps keyed by String, two String lists and layout numbers. startX defaults to 30 and
 * padding_height to 12; the rest start at 0 or null.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.util.HashMap;
import java.util.List;

public class ChartEntity {
    public int chartActivityType;
    public int chartPeriodType;
    public HashMap<String,SportHistoryItem> map;
    public HashMap<String,SleepHistoryItem> mapSleep;
    public List<String> wList;
    public List<String> hList;
    public int startY;
    public int row_weight = 0;
    public int padding_weight = 0;
    public int startX = 30;
    public int row_height = 0;
    public int padding_height = 12;
    public int scale;
    public int scale2;
    public String theDay;
    public int measureUnite;
    public int inUseCnt;

    public ChartEntity() {
        this.chartActivityType = 0;
    }
}
