/*
 * True when the device runs Honeycomb (API 11) or any later release.
 */
package rnd.utilitylibrary;

import android.os.Build;

public class DeviceUtility {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
