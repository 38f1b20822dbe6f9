// Replacement for androidx.renderscript (not served here): a copy of an ARGB_8888 bitmap's pixels,
// four premultiplied bytes each, as the bitmap holds them in memory.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    final int width, height;
    final byte[] data;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        data = new byte[width * height * 4];
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(allocation.data));
        return allocation;
    }

    /** Writes the pixels into the bitmap, which may be immutable, as RenderScript does. */
    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }

    /** Nothing to release: the pixels are Java memory, freed with the allocation. */
    public void destroy() {
    }
}
