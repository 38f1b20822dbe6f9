/*
 * Renders a layered parallax scene. Each layer bitmap is placed by a matrix that shifts with the
 * current x and y offsets, all layers are drawn into a square buffer bitmap, and the buffer is
 * then scaled onto the target canvas. Order matters: setMovement must run before finishAddLayer
 * because the movement factor is built into each layer there, addLayer calls collect the layers
 * that finishAddLayer scales and freezes into the array draw walks, and createBufferBitmap,
 * previewSurfaceChanged and calculateBaseMatrix must run before draw. In preview mode
 * animateXOffset sweeps the offset back and forth, and a hint text is drawn for a limited number
 * of frames.
 */
package com.dalteno.widgetmetal02;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;

public class ParallaxEngine
{
    private static class Layer
    {
        Bitmap bitmap;

        /*Warning: Don't interchange X and Y below.*/
        /**Pivot point of the image object (scaled).*/
        float imagePivotX = 0;
        float imagePivotY = 0;

        /**Where to position the image inside the theatre (scaled)*/
        float theaterPositionX = 0;
        float theaterPositionY = 0;

        /**
         * Full travel of the layer. draw multiplies it by (offset - 0.5), so a layer with
         * displacementX 100 sits 50 left at offset 0, centered at 0.5 and 50 right at 1.
         */
        float displacementX = 0;
        float displacementY = 0;

        boolean flipX = false;

        /**
         * Set in addLayer from a nonzero skew displacement, so draw can skip postSkew for layers
         * without skew.
         */
        boolean skew = false;
        float skewDisplacement = 0;

        /*Raw values, scaled by finishAddLayer()*/
        float IMAGE_PIVOT_X;
        float IMAGE_PIVOT_Y;
        float THEATER_POSITION_X;
        float THEATER_POSITION_Y;
        float DISPLACEMENT_X;
        float DISPLACEMENT_Y;
        float SKEW_DISPLACEMENT;

        /*0 = ignore
        * 1 = medium quality (faster)
        * 2 = best quality (slower)
        */
        int paintQuality;
    }

    private Layer[] layers;

    private int baseLength, baseLengthHalf;
    private Bitmap bitmapBase;
    private Canvas canvasBase;

    private int screenWidth, screenHeight;

    private float movementFactor;
    boolean isPreview = false;

    /**
     * Frames left to draw the preview hint. draw counts it down and surfaceTouched refills it, so
     * the text shows for 120 frames after start and after each touch.
     */
    private int previewTextCountdown = 120;
    private final int PREVIEW_TEXT_COUNTDOWN_MAX = 120;
    private float xOffsetPreview = 0;
    private float xOffsetPreviewDirection = 1;
    final String previewText = "Simulated swipe between home screens.";
    private float previewTextX = 0;
    private float previewTextY = 0;

    private final Paint paintPreviewText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final float X_OFFSET_PREVIEW_MODIFIER = 0.0175f;

    private float xOffset, yOffset;

    //used in matrix to reset drawing bitmap in draw()
    private final Matrix matrix = new Matrix();
    private final Matrix baseMatrix = new Matrix(); //the matrix for fitting base bitmap to view

    private int backgroundColor = Color.BLACK;

    ParallaxEngine()
    {
        paintPreviewText.setColor(Color.WHITE);
        paintPreviewText.setTextAlign(Paint.Align.CENTER);
    }

    public final int QUALITY_IGNORE = 0;
    public final int QUALITY_MEDIUM = 1;
    public final int QUALITY_BEST = 2;

    /**
     * Anti-aliasing only, without the bitmap filtering that the best paint adds.
     */
    private final Paint paintQualityMedium = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintQualityBest = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final ArrayList<Layer> tempList = new ArrayList<>();

    public void addLayer(
            Bitmap bitmap,
            float imagePivotX, float imagePivotY,
            float theaterPositionX, float theaterPositionY,
            float displacement_x, float displacement_y,
            boolean flipHorizontal, float skewDisplacement, int paintQuality
    )
    {
        Layer layer = new Layer();
        layer.bitmap = bitmap;

        //Raw values below will later be scaled in finishAddLayer()
        layer.IMAGE_PIVOT_X = imagePivotX;
        layer.IMAGE_PIVOT_Y = imagePivotY;
        layer.THEATER_POSITION_X = theaterPositionX;
        layer.THEATER_POSITION_Y = theaterPositionY;
        layer.DISPLACEMENT_X = displacement_x;
        layer.DISPLACEMENT_Y = displacement_y;
        layer.flipX = flipHorizontal;
        layer.SKEW_DISPLACEMENT = skewDisplacement;
        layer.skew = skewDisplacement != 0;
        layer.paintQuality = paintQuality;

        tempList.add(layer);
    }

    /**
     * Pivots and theater positions are scaled by displacementFactor only, displacements by
     * displacementFactor and movementFactor, and skew by movementFactor only. The new array
     * replaces any earlier one and holds only the layers added since the last call, because
     * tempList is cleared at the end.
     */
    public void finishAddLayer(float displacementFactor)
    {
        for(Layer layer: tempList)
        {
            layer.imagePivotX = layer.IMAGE_PIVOT_X * displacementFactor;
            layer.imagePivotY = layer.IMAGE_PIVOT_Y * displacementFactor;
            layer.displacementX = layer.DISPLACEMENT_X * displacementFactor * movementFactor;
            layer.displacementY = layer.DISPLACEMENT_Y * displacementFactor * movementFactor;
            layer.theaterPositionX = layer.THEATER_POSITION_X * displacementFactor;
            layer.theaterPositionY = layer.THEATER_POSITION_Y * displacementFactor;
            layer.skewDisplacement = layer.SKEW_DISPLACEMENT * movementFactor;

            d("skew.displacementX = "+layer.skewDisplacement);
        }

        layers = new Layer[tempList.size()];

        for(int i = 0; i < tempList.size(); i++)
        {
            layers[i] = tempList.get(i);
        }

        d("total layer = " + layers.length);

        tempList.clear();
    }

    public void createBufferBitmap(int baseLength)
    {
        this.baseLength = baseLength;
        bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
        canvasBase = new Canvas(bitmapBase);
        baseLengthHalf = baseLength >> 1;
    }

    //variable intensity is from 0 (light) to 2 (intense) (0.33f to 1f movement)
    public void setMovement(int intensity)
    {
        // Example: intensity 1 becomes 2 and gives 0.6666, while 7 is clamped to 2, becomes 3 and
        // gives 0.9999.
        if(intensity > 2) { intensity = 2; }

        intensity += 1; //0 + 1 results to 1, 1 + 1 results to 2, 2 + 1 results to 3, no more 0
        movementFactor = 0.3333f * intensity;

        d("movementFactor = "+movementFactor);
    }

    public void setOffset(float x, float y)
    {
        xOffset = x;
        yOffset = y;
    }

    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    public void draw(Canvas canvas)
    {
        bitmapBase.eraseColor(backgroundColor);

        for (Layer layer : layers)
        {
            float displacementX = layer.displacementX * (xOffset - .5f);
            float displacementY = layer.displacementY * (yOffset - .5f);

            // Skew follows only the horizontal offset, so it is zero at offset 0.5 and changes
            // sign between the two ends.
            float displacementSkew = layer.skewDisplacement * (xOffset - .5f);

            //the pivot
            matrix.reset();
            // The matrix first moves the pivot to the origin so that flip and skew act around it.
            // It then moves the pivot to its theater position plus the offset-driven displacement.
            matrix.postTranslate(-layer.imagePivotX, -layer.imagePivotY);

            if(layer.flipX)
            {
                matrix.postScale(-1, 1);
            }
            if(layer.skew)
            {
                matrix.postSkew(displacementSkew, 0);
            }

            matrix.postTranslate(layer.theaterPositionX + displacementX,
                    layer.theaterPositionY + displacementY);

            // Quality 0 draws with no paint, 1 with the anti-aliased paint, and any other value
            // with the anti-aliased, bitmap-filtered paint.
            canvasBase.drawBitmap(layer.bitmap, matrix,
                    layer.paintQuality == QUALITY_IGNORE ?
                            null :
                            (layer.paintQuality == QUALITY_MEDIUM ?
                                    paintQualityMedium :
                                    paintQualityBest));
        }

        canvas.drawBitmap(bitmapBase, baseMatrix, null);

        if(isPreview)
        {
            if(previewTextCountdown > 0)
            {
                previewTextCountdown --;
                canvas.drawText(previewText, previewTextX, previewTextY, paintPreviewText);
            }
        }
    }

    public void setPreviewMode(boolean isPreview)
    {
        this.isPreview = isPreview;
    }

    public void animateXOffset()
    {
        // With a step of 0.0175, a sweep from 0 to 1 takes 58 calls, after which the value is
        // clamped and the direction reversed.
        xOffsetPreview += X_OFFSET_PREVIEW_MODIFIER * xOffsetPreviewDirection;

        if(xOffsetPreview >= 1)
        {
            xOffsetPreview = 1;
            xOffsetPreviewDirection *= -1;
        }
        else if(xOffsetPreview <= 0)
        {
            xOffsetPreview = 0;
            xOffsetPreviewDirection *= -1;
        }

        // easeInOut keeps 0, 0.5 and 1 fixed and slows the motion near the ends: for example, 0.25
        // becomes 0.0625 / 0.625 = 0.1. The y offset stays 0.
        setOffset(easeInOut(xOffsetPreview), 0);
    }

    public void surfaceTouched()
    {
        previewTextCountdown = PREVIEW_TEXT_COUNTDOWN_MAX;
    }

    public void previewSurfaceChanged(int width, int height)
    {
        this.screenWidth = width;
        this.screenHeight = height;

        previewTextX = width >> 1;
        previewTextY = (int)(height * .5f);

        int length = Math.max(screenWidth, screenHeight);

        // Text size and shadow scale with the longer screen side, so a 1920 pixel side gives a
        // text size of 38.4.
        paintPreviewText.setTextSize(0.02f * length);
        paintPreviewText.setColor(Color.WHITE);
        paintPreviewText.setShadowLayer(0.005f * length,
                0.001f  * length,
                0.001f  * length,
                Color.BLACK);
    }

    public void calculateBaseMatrix()
    {
        int length = Math.max(screenWidth, screenHeight);
        // The buffer is scaled so its side equals the longer screen side and is centered, which
        // crops the shorter axis. For example, a 1080 x 1920 screen with a 1024 buffer gives a
        // factor of 1.875, and the 1920 wide image loses 420 pixels on each side.
        float factor = (float)length / (float)baseLength;
        baseMatrix.reset();
        baseMatrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
        baseMatrix.postScale(factor, factor);
        baseMatrix.postTranslate(screenWidth >> 1, screenHeight >> 1);
    }

    private void d(String message)
    {
        Log.d("MTLC", "[PAENG] "+message);
    }

    private float easeInOut(float p) { return (p * p) / ((p * p - p) * 2 + 1); }


}
