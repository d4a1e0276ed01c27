// Stand-in for Google Play services' availability check (the Play services app on the device is
// not rebuilt): it is available when the package com.google.android.gms is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        if (isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new ApiException(new Status(ConnectionResult.SERVICE_MISSING, "Google Play services is not installed")));
    }
}
