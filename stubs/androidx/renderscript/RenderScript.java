// Replacement for androidx.renderscript (not served here): the context of the CPU blur that
// ClockWidgetDraw uses; it holds no state.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
