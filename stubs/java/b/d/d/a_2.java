// Stand-in for b.d.d.a_2, the shrunk ContextCompat: a(context, permission) checks a permission
// for this process, handed on to the platform.
package b.d.d;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
