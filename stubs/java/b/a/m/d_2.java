// Stand-in for b.a.m.d_2, the shrunk AppCompat themed context: a Context wearing a theme, which the
// screens hand to AlertDialog.Builder. The platform's ContextThemeWrapper does the work.
package b.a.m;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class d_2 extends ContextThemeWrapper {
    public d_2(Context base, int themeResId) {
        super(base, themeResId);
    }
}
