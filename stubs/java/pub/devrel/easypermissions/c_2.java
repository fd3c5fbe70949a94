// Stand-in for pub.devrel.easypermissions.c_2, the shrunk EasyPermissions: a(context, perms) says
// whether all are granted; a(activity, rationale, requestCode, perms) asks for them at once.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class c_2 {
    public static boolean a(Context context, String... perms) {
        for (String perm : perms)
            if (b.d.d.a_2.a(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public static void a(Activity activity, String rationale, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }
}
