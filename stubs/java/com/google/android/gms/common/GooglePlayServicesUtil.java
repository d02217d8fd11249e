// Stands in for Google Play services' availability check. Play services are not here, so it always reports
// them missing and the screens take their Baidu map path.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The context is ignored; Google's check looks at the Play services installed on the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
