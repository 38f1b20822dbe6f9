/*
 * Builds a stylized photo from a JPEG stored in the app's external pictures directory. The steps
 * are a contrast and brightness color matrix, a radial edge gradient, several red overlay fills
 * and an optional rotation in quarter turns, all tuned by integer settings read from a private
 * SharedPreferences file. The result is saved as temporary_processed_bitmap.jpg in the same
 * directory and returned. Any exception along the way, including a missing input file or an
 * undecodable image, is logged and turned into a null return.
 */
package com.dalteno.widgetmetal02;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SelfieDestructHelper
{
    Context context;
    SharedPreferences pref;

    /**
     * Shared across calls and reset before each rotation.
     */
    Matrix matrix = new Matrix();

    SelfieDestructHelper(Context context)
    {
        this.context = context;
        pref = context.getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);
    }

    Bitmap processBitmap()
    {
        return processBitmap(true);
    }
    Bitmap processBitmap(boolean fullRes)
    {


        try
        {
            // fullRes selects the full-size or the proxy input, but the output file name is the
            // same in both cases.
            String fileName = fullRes ? "unprocessed_bitmap.jpg" : "unprocessed_proxy_bitmap.jpg";

            // The default setting 2 gives a multiplier of 1.2. The default brightness 0 gives -50,
            // and a stored 5 leaves brightness unchanged.
            float contrastMultiplier = 1f + pref.getInt("ani_selfie_destruct_contrast", 2) * 0.1f;

            float brightnessTranslate = (pref.getInt("ani_selfie_destruct_brightness", 0) * 10) - 50;

            float edgeStrength = pref.getInt("ani_selfie_destruct_edge_strength", 5) * .1f;
            int[] colors = {Color.TRANSPARENT, Color.BLACK};
            int[] lightColors = {0x00FFFFFF, Color.WHITE};
            int redStrength = pref.getInt("ani_selfie_destruct_red_color_strength", 0);

            int angle = pref.getInt("ani_selfie_destruct_rotation", 0);

            int edgeColor = pref.getInt("ani_selfie_destruct_edge_color", 0);

            float[] matrixArray;

            // Scales each RGB channel by the contrast multiplier and adds the brightness offset,
            // while the alpha row passes alpha through unchanged.
            matrixArray = new float[]{
                    contrastMultiplier, 0, 0, 0, brightnessTranslate,
                    0, contrastMultiplier, 0, 0, brightnessTranslate,
                    0, 0, contrastMultiplier, 0, brightnessTranslate,
                    0, 0, 0, 1, 0};


            ColorMatrix colorMatrix = new ColorMatrix(matrixArray);

            Paint paint = new Paint();
            Xfermode overlayXfermode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);


            File myDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(myDir, fileName);
            FileInputStream inputStream = new FileInputStream(file);
            Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();
            Bitmap destinationBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(destinationBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);

            width = destinationBitmap.getWidth();
            height = destinationBitmap.getHeight();

            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            Bitmap processedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(processedBitmap);
            tempCanvas.drawBitmap(destinationBitmap, 0, 0, paint);
            // The filtered copy is drawn back onto canvas, so every later step works on the
            // adjusted pixels of destinationBitmap.
            canvas.drawBitmap(processedBitmap, 0, 0, null);
            paint.setColorFilter(null);

            float radius = Math.min(width, height);
            float offset = 0.8f;
            // A larger edge strength moves the first gradient stop toward the center. The default
            // 0.5 leaves the gradient transparent for half the radius, which is the shorter image
            // side, so an 800 pixel tall image stays clear within 400 pixels of the center.
            float correctEdgeStrength = 1f - edgeStrength;

            RadialGradient radialGradient = new RadialGradient(width >> 1, height >> 1,
                    radius,
                    edgeColor == 0 ? colors : lightColors,
                    new float[]{correctEdgeStrength, correctEdgeStrength + offset},
                    Shader.TileMode.CLAMP);

            paint.setShader(radialGradient);

            d("edgeStrength = "+edgeStrength);

            paint.setXfermode(null);

            // The edge gradient is drawn with normal blending, and the overlay mode set next
            // applies to the three color fills that follow.
            canvas.drawRect(0, 0, width, height, paint);
            paint.setXfermode(overlayXfermode);
            paint.setShader(null);

            //dark red tint
            paint.setColor(0xFF4E0000);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);

            // Maps redStrength 0 to 5 onto an alpha of 0 to 255. For example, 2 gives 510 / 5 =
            // 102, and 0 makes this fill fully transparent.
            int alphaFactor = 0xff * redStrength / 5;

            //red
            paint.setColor(Color.argb(alphaFactor, 0xff, 0, 0));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);

            //light red overlay
            paint.setColor(0xC0FF8080);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);

            if(angle > 0)
            {
                int halfWidth = sourceBitmap.getWidth() >> 1;
                int halfHeight = sourceBitmap.getHeight() >> 1;

                // Odd quarter turns swap the output dimensions, so a 1000 x 800 image turned by
                // angle 1 (90 degrees) becomes 800 x 1000.
                if(angle % 2 == 1)
                {
                    width = height;
                    height = destinationBitmap.getWidth();
                }
                else
                {
                    width = destinationBitmap.getWidth();
                    height = destinationBitmap.getHeight();
                }

                matrix.reset();
                // Centers the image at the origin, rotates it, and then moves it to the center of
                // the new bitmap, so the whole image fits.
                matrix.postTranslate(-halfWidth, -halfHeight);
                matrix.postRotate(angle * 90);
                matrix.postTranslate(width >> 1, height >> 1);

                processedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(processedBitmap);

                canvas2.drawBitmap(destinationBitmap, matrix, null);
            }
            else
            {
                processedBitmap = destinationBitmap;
            }

            file = new File(myDir, "temporary_processed_bitmap.jpg");
            OutputStream outputStream = new FileOutputStream(file);
            // Saved at JPEG quality 85. The returned bitmap is the in-memory result, not a decode
            // of this file.
            processedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            outputStream.close();

            d("done processing image.");

            return processedBitmap;
        }
        catch (Exception e)
        {
            d("exception "+e.getMessage());
            return null;
        }
    }

    void d(String message)
    {
        Log.d("MTLC", "[SELF DESTRUCT HELPER] "+message);
    }
}
