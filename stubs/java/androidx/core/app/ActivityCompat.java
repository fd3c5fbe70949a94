// Stand-in for androidx.core.app.ActivityCompat (AndroidX is not on Maven Central): asks for
// runtime permissions through the platform; before API 23 they are granted at install.
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23)
            activity.requestPermissions(permissions, requestCode);
    }
}
