// Stands in for the Baidu map SDK's OverlayOptions: something MapView draws.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class OverlayOptions {

    abstract void draw(MapView view, Canvas canvas);
}
