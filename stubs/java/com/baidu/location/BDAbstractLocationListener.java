// Stands in for the Baidu location SDK's BDAbstractLocationListener: receives each fix on the main thread.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {

    @Override
    public abstract void onReceiveLocation(BDLocation location);
}
