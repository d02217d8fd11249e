/*
 * Forces the given activity to rebuild its action bar options menu.
 */
package com.lanratra.ibraceletplus.smartwristband2;

import android.app.Activity;

class VersionHelper {
	static void refreshActionBarMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
}
