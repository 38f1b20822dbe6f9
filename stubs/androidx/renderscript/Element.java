// Replacement for androidx.renderscript (not served here): the pixel format of an allocation; only
// four unsigned bytes per pixel (ARGB_8888 bitmaps) is used.
package androidx.renderscript;

public class Element {
    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
