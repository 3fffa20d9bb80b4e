/*
 * Sets up the base helper for one expansion file: notification taps reopen DownloadActivity,
 * getSalt returns a new fixed 20-byte array, and the version is the build's OBB version code.
 */
package ru.obvenix.pydroid3.quickinstallrepo;

import android.app.Activity;

public class PipOBBHelper extends OBBHelper {
    public PipOBBHelper(Activity activity) {
        super(activity);
    }

    @Override
    protected byte[] getSalt() {
        return new byte[]{
                1, 2, 3, 4, 5, 6, 7,
                8, 9, 10, 11, 12, 13, 14, 15,
                16, 17, 18, 19, 20
        };
    }

    @Override
    protected Class<? extends Activity> activityClass() {
        return DownloadActivity.class;
    }

    @Override
    protected int getOBBVersion() {
        return BuildConfig.OBB_VERSION_CODE;
    }
}
