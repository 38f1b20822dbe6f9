// Replacement for androidx.renderscript (not served here): a Gaussian blur of every channel of the
// input allocation into the output one, done on the CPU in two passes (rows, then columns), with
// the edge pixels repeated beyond the border.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        // The kernel reaches radius pixels each way, where the weight has fallen to about 1%.
        int reach = (int) Math.ceil(radius);
        double sigma = radius / 3.0;
        float[] weights = new float[2 * reach + 1];
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            weights[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += weights[i + reach];
        }
        for (int i = 0; i < weights.length; i++) weights[i] /= sum;

        int width = input.width, height = input.height;
        float[] rows = new float[input.data.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int k = -reach; k <= reach; k++) {
                        int xk = Math.min(width - 1, Math.max(0, x + k));
                        value += weights[k + reach] * (input.data[(y * width + xk) * 4 + c] & 0xFF);
                    }
                    rows[(y * width + x) * 4 + c] = value;
                }
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int k = -reach; k <= reach; k++) {
                        int yk = Math.min(height - 1, Math.max(0, y + k));
                        value += weights[k + reach] * rows[(yk * width + x) * 4 + c];
                    }
                    output.data[(y * width + x) * 4 + c] = (byte) Math.round(value);
                }
    }
}
