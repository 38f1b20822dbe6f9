/*
 * Renders the clock widget image as one bitmap, built from stored settings and the current time.
 * draw reads the shared preferences and picks one of three sprite-sheet layouts: makeAngerDigits,
 * makeReLoadDigits, or make3DDigits followed by arrange3DDigits. It colours or textures each digit
 * layer with bitmapToColor and bitmapToTexture, then optionally adds an outline, a fitted date
 * line and a blurred drop shadow made by bitmapBlur. The helpers share the scratch rectangles,
 * matrix, paints and the bitmapTemp/canvasTemp fields, so one instance should render one image at
 * a time. Decoded sprites are mutable because the constructor sets opt.inMutable, and
 * bitmapToColor depends on that when it paints into them.
 */
package com.dalteno.widgetmetal02;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Extending BitmapFactory lets decodeResource be called without qualification. The constructor
 * builds the paints, rectangles and blur kernel once, and draw is the only non-private method.
 */
class ClockWidgetDraw extends BitmapFactory {

    /**
     * Passed to SimpleDateFormat, so weekday and month names follow the first entry of the
     * device's configured locale list.
     */
    private final Locale locale;
    private final Resources resources;
    /**
     * Every style setting is read from here at the start of each draw call, so a changed
     * preference shows up on the next draw.
     */
    private final SharedPreferences pref;
    /**
     * Shared by every decodeResource call. The constructor sets inMutable on it so decoded sprites
     * can be recoloured in place.
     */
    private final BitmapFactory.Options opt;
    private final Calendar calendar;
    /**
     * Created once in the constructor and reused by bitmapBlur for every shadow.
     */
    private final RenderScript renderScript;
    private final ScriptIntrinsicBlur scriptIntrinsicBlur;

    /**
     * DST_IN keeps destination pixels only where the drawn source is opaque. bitmapToTexture uses
     * it to cut a texture to the digit shapes.
     */
    private final Paint paintCrop;

    /**
     * SRC_ATOP paints only over pixels that already exist, so a full-size rectangle repaints a
     * sprite in one colour while keeping its alpha.
     */
    private final Paint paintToColor;

    /**
     * Its alpha is reset on each draw from the outline opacity setting, and it is used only when
     * compositing outline layers.
     */
    private final Paint paintOutline;
    /**
     * Centre alignment makes the x passed to drawText the middle of the date string.
     */
    private final Paint paintDate;
    /**
     * Reused by every sprite copy. Each copy sets both rectangles right before its drawBitmap, so
     * no copy depends on values left by an earlier one.
     */
    private final Rect rectSource, rectTarget;
    /**
     * Scratch target reassigned by makeGlitched, arrange3DDigits, bitmapToTexture and the shadow
     * step. Each assignment points at a freshly created bitmap, so bitmaps returned earlier are
     * not overwritten.
     */
    private Bitmap bitmapTemp;
    private Canvas canvasTemp;
    /**
     * Reset and reused by bitmapToTexture to centre a texture over its source.
     */
    Matrix matrix;

    /**
     * DATE_TEXT_SIZE_MAX caps the text-fitting loop in draw. DATE_HEIGHT_MAX is the extra height
     * added under the digits when the date is shown.
     */
    private static final int DATE_TEXT_SIZE_MAX = 50, DATE_HEIGHT_MAX = 50;

    /**
     * MARGIN is the 20 px border left around the 240 px digit rows on each side. DATE_MARGIN
     * places the date baseline 50 px above the bottom edge.
     */
    private static final int MARGIN = 20, MARGIN_BOTH = MARGIN*2, DATE_MARGIN = DATE_HEIGHT_MAX;

    ClockWidgetDraw(Context context) {
        super();
        resources = context.getResources();
        pref = context.getSharedPreferences("metalwidget02_v2.9", Context.MODE_PRIVATE);

        opt = new BitmapFactory.Options();

        matrix = new Matrix();
        calendar = Calendar.getInstance();

        locale = resources.getConfiguration().getLocales().get(0);

        paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintToColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);

        rectSource = new Rect();
        rectTarget = new Rect();

        renderScript = RenderScript.create(context);
        // U8_4 matches the four 8-bit channels of the ARGB_8888 bitmaps that bitmapBlur receives.
        scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        paintDate.setTextAlign(Paint.Align.CENTER);

        paintCrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paintToColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        // Without this, decoded sprites would be immutable, and new Canvas(bitmap) in
        // bitmapToColor would throw IllegalStateException.
        opt.inMutable = true;
    }

    /**
     * Returns a new bitmap on each call. Its width depends on the font: 450 for font 5, 484 for
     * font 4, and 640 otherwise. Fonts 4 and 5 are 280 px tall plus 50 when the date is on; other
     * fonts are always 280 because arrange3DDigits fixes the height. With the shadow on, the
     * returned bitmap has the same size.
     */
    Bitmap draw() {
        calendar.setTime(new Date());

        //Load settings from shared preference file
        final boolean clockOutline = pref.getBoolean("clock_outline", false);
        final boolean clockDate = pref.getBoolean("clock_date", true);
        final boolean clockShadow = pref.getBoolean("clock_shadow", true);
        final boolean clockTimeStyle24Hour = pref.getBoolean("clock_time_style_24_hour", false);

        // Hour and minute both come from this single snapshot, so the digits cannot straddle a
        // minute change.
        final int calendarHour = calendar.get(Calendar.HOUR_OF_DAY), calendarMinute = calendar.get(Calendar.MINUTE);

        final int clockFont = pref.getInt("clock_font", 1);

        final int clockFace = pref.getInt("clock_face", 1);

        final int clockFaceColor = pref.getInt("clock_face_color", Color.WHITE);
        final int clockFaceTexture = pref.getInt("clock_face_texture", 3);

        final int clockBevel = pref.getInt("clock_bevel", 1);
        final int clockBevelColor = pref.getInt("clock_bevel_color", Color.GRAY);
        final int clockBevelTexture = pref.getInt("clock_bevel_texture", 3);

        final int clockOutlineOpacity = pref.getInt("clock_outline_opacity", 3);

        final int clockOutlineColor = pref.getInt("clock_outline_color", Color.WHITE);

        final int clockDateOrder = pref.getInt("clock_date_order", 0);
        final int clockDateDayOfWeek = pref.getInt("clock_date_day_of_week", 2);
        final int clockDateMonth = pref.getInt("clock_date_month", 0);
        final int clockDateYear = pref.getInt("clock_date_year", 1);
        final int clockDateFontScale = pref.getInt("clock_date_font_scale", 0);

        final int clockDateColor = pref.getInt("clock_date_color", Color.WHITE);
        final int clockDatePosition = pref.getInt("clock_date_position", 0);

        final int clockShadowOpacity = pref.getInt("clock_shadow_opacity", 2);
        final int clockShadowBlur = pref.getInt("clock_shadow_blur", 3);
        final int clockShadowDirection = pref.getInt("clock_shadow_direction", 4);
        final int clockShadowDistance = pref.getInt("clock_shadow_distance", 2);
        final int clockShadowColor = pref.getInt("clock_shadow_color", Color.BLACK);

        // Opacity steps 0 to 4 map to alpha 51, 102, 153, 204 and 255. The default of 3 gives 204.
        paintOutline.setAlpha((clockOutlineOpacity + 1) * 51);

        int hours = calendarHour;

        // 12-hour conversion turns hour 0 into 12, 13 into 1 and 23 into 11, and leaves 1 to 12 as
        // they are. No AM/PM marker is drawn.
        if (!clockTimeStyle24Hour) {
            if (hours < 1) {
                hours += 12;
            } else if (hours > 12) {
                hours -= 12;
            }
        }

        // Extra height is reserved only when the date line is drawn. The branches below use it
        // only for the canvas size, not for digit placement.
        final int sourcePaddingY = clockDate ? DATE_HEIGHT_MAX : 0;

        Bitmap bitmapDigits;

        Canvas canvasDigits;

        // The font 5 canvas is 450 wide. The 450x280 digit image is drawn at the origin, so any
        // date padding stays empty below the digits.
        if (clockFont == 5) {
            final int sourceHeight = 240 + MARGIN_BOTH + sourcePaddingY;

            bitmapDigits = Bitmap.createBitmap(450, sourceHeight, Bitmap.Config.ARGB_8888);
            canvasDigits = new Canvas(bitmapDigits);

            Bitmap bitmapDigitsBase = makeAngerDigits(R.drawable.digits_anger_base, hours, calendarMinute);

            // Face mode 0 tints the sprite in place with a solid colour. Any other mode replaces
            // it with a textured copy.
            if (clockFace == 0) {
                bitmapToColor(bitmapDigitsBase, clockFaceColor);
            } else {
                // The texture index picks the face texture. Case order does not matter, and any
                // value not listed, including 0 and 1, falls to the metal face default.
                switch (clockFaceTexture) {
                    default:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_metal_face, opt));
                        break;
                    case 3:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_marble, opt));
                        break;
                    case 2:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_rust, opt));
                        break;
                    case 5:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_sand, opt));
                        break;
                    case 6:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_rough, opt));
                        break;
                    case 7:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_metal_corrugated_face, opt));
                        break;
                    case 4:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_ember_face, opt));
                        break;
                    case 8:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_lava_face, opt));
                        break;
                    case 9:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_wood_face, opt));
                        break;
                    case 10:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_bronze_face, opt));
                        break;
                    case 11:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_soil_face, opt));
                        break;
                    case 12:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_marble2_face, opt));
                        break;
                    case 13:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_ride_the_lightning_face, opt));
                        break;
                    case 14:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_metal_perforated_face, opt));
                        break;
                    case 15:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_magnetic_face, opt));
                        break;
                }
            }

            canvasDigits.drawBitmap(bitmapDigitsBase, 0, 0, null);
            if (clockOutline) {
                // The outline uses the same layout from its own sheet. It is tinted, then drawn
                // through paintOutline so the outline opacity setting applies.
                Bitmap bitmapOutline = makeAngerDigits(R.drawable.digits_anger_outline, hours, calendarMinute);
                bitmapToColor(bitmapOutline, clockOutlineColor);
                canvasDigits.drawBitmap(bitmapOutline, 0, 0, paintOutline);
            }
        } else if (clockFont == 4) {
            // Font 4 uses a canvas 444 + 40 = 484 px wide, matching the output of
            // makeReLoadDigits.
            final int sourceHeight = 240 + MARGIN_BOTH + sourcePaddingY;

            bitmapDigits = Bitmap.createBitmap(444 + MARGIN_BOTH, sourceHeight, Bitmap.Config.ARGB_8888);
            canvasDigits = new Canvas(bitmapDigits);

            Bitmap bitmapDigitsBase = makeReLoadDigits(R.drawable.digits_reload_base, hours, calendarMinute);

            if (clockFace == 0) {
                bitmapToColor(bitmapDigitsBase, clockFaceColor);
            } else {
                // Same texture mapping as the font 5 face switch. Unlisted indices fall to the
                // metal face.
                switch (clockFaceTexture) {
                    default:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_metal_face, opt));
                        break;
                    case 3:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_marble, opt));
                        break;
                    case 2:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_rust, opt));
                        break;
                    case 5:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_sand, opt));
                        break;
                    case 6:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_rough, opt));
                        break;
                    case 7:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_metal_corrugated_face, opt));
                        break;
                    case 4:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_ember_face, opt));
                        break;
                    case 8:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_lava_face, opt));
                        break;
                    case 9:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_wood_face, opt));
                        break;
                    case 10:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_bronze_face, opt));
                        break;
                    case 11:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_soil_face, opt));
                        break;
                    case 12:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_marble2_face, opt));
                        break;
                    case 13:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_ride_the_lightning_face, opt));
                        break;
                    case 14:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_metal_perforated_face, opt));
                        break;
                    case 15:
                        bitmapDigitsBase = bitmapToTexture(bitmapDigitsBase, decodeResource(resources, R.drawable.texture_magnetic_face, opt));
                        break;
                }
            }

            canvasDigits.drawBitmap(bitmapDigitsBase, 0, 0, null);
            if (clockOutline) {
                // Outline from the matching sheet, drawn semi-transparent over the face just as in
                // the font 5 branch.
                Bitmap bitmapOutline = makeReLoadDigits(R.drawable.digits_reload_outline, hours, calendarMinute);
                bitmapToColor(bitmapOutline, clockOutlineColor);
                canvasDigits.drawBitmap(bitmapOutline, 0, 0, paintOutline);
            }
        } else {
            // Remaining fonts draw a 720x240 strip from make3DDigits at the origin of a 760-wide
            // canvas. The strip is condensed later by arrange3DDigits.
            final int sourceHeight = 240 + MARGIN_BOTH + sourcePaddingY;

            bitmapDigits = Bitmap.createBitmap(720 + MARGIN_BOTH, sourceHeight, Bitmap.Config.ARGB_8888);
            canvasDigits = new Canvas(bitmapDigits);

            // Only font 1 adds the bevel and depth layers under the face. Other fonts in this
            // branch start directly with the face.
            if (clockFont == 1) {
                Bitmap bitmapDigitsBevel = make3DDigits(R.drawable.digits_3d_base, hours, calendarMinute);

                if (clockBevel == 0) {
                    bitmapToColor(bitmapDigitsBevel, clockBevelColor);
                } else {
                    // Same index meaning as the face switch, but with bevel variants of most
                    // textures. Unlisted values use the metal bevel.
                    switch (clockBevelTexture) {
                        default:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_metal_bevel, opt));
                            break;
                        case 3:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_marble, opt));
                            break;
                        case 2:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_rust2, opt));
                            break;
                        case 5:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_sand, opt));
                            break;
                        case 6:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_rough, opt));
                            break;
                        case 7:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_metal_corrugated_bevel, opt));
                            break;
                        case 4:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_ember_bevel, opt));
                            break;
                        case 8:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_lava_bevel, opt));
                            break;
                        case 9:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_wood_bevel, opt));
                            break;
                        case 10:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_bronze_bevel, opt));
                            break;
                        case 11:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_soil_bevel, opt));
                            break;
                        case 12:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_marble2_bevel, opt));
                            break;
                        case 13:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_ride_the_lightning_bevel, opt));
                            break;
                        case 14:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_metal_perforated_bevel, opt));
                            break;
                        case 15:
                            bitmapDigitsBevel = bitmapToTexture(bitmapDigitsBevel, decodeResource(resources, R.drawable.texture_magnetic_bevel, opt));
                            break;
                    }
                }

                canvasDigits.drawBitmap(bitmapDigitsBevel, 0, 0, null);


                // The depth layer is drawn after the bevel and before the face, so the face covers
                // it where they overlap.
                Bitmap bitmapDigitsDepth = make3DDigits(R.drawable.digits_3d_depth, hours, calendarMinute);

                bitmapToColor(bitmapDigitsDepth, C.BEVEL_SHADE_COLOR[clockBevelTexture]);

                canvasDigits.drawBitmap(bitmapDigitsDepth, 0, 0, null);
            }

            // The face is drawn after any bevel and depth layers so it sits on top of them.
            Bitmap bitmapDigitsFace = make3DDigits(R.drawable.digits_3d_face, hours, calendarMinute);

            // Unlike the other branches, the texture case comes first here. Mode 0 still means a
            // solid colour.
            if (clockFace != 0) {
                switch (clockFaceTexture) {
                    default:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_metal_face, opt));
                        break;
                    case 3:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_marble, opt));
                        break;
                    case 2:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_rust, opt));
                        break;
                    case 5:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_sand, opt));
                        break;
                    case 6:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_rough, opt));
                        break;
                    case 7:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_metal_corrugated_face, opt));
                        break;
                    case 4:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_ember_face, opt));
                        break;
                    case 8:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_lava_face, opt));
                        break;
                    case 9:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_wood_face, opt));
                        break;
                    case 10:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_bronze_face, opt));
                        break;
                    case 11:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_soil_face, opt));
                        break;
                    case 12:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_marble2_face, opt));
                        break;
                    case 13:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_ride_the_lightning_face, opt));
                        break;
                    case 14:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_metal_perforated_face, opt));
                        break;
                    case 15:
                        bitmapDigitsFace = bitmapToTexture(bitmapDigitsFace, decodeResource(resources, R.drawable.texture_magnetic_face, opt));
                        break;
                }
            } else {
                bitmapToColor(bitmapDigitsFace, clockFaceColor);
            }

            canvasDigits.drawBitmap(bitmapDigitsFace, 0, 0, null);

            // The outline goes on last, so it overlays the face and, for font 1, the bevel.
            if (clockOutline) {
                Bitmap bitmapOutline = make3DDigits(R.drawable.digits_3d_outline, hours, calendarMinute);
                bitmapToColor(bitmapOutline, clockOutlineColor);
                canvasDigits.drawBitmap(bitmapOutline, 0, 0, paintOutline);
            }

            // Glitching runs before arrangement, so its band offsets apply to the 720-wide strip
            // coordinates.
            if (clockFont == 3) {
                bitmapDigits = makeGlitched(bitmapDigits);
            }

            // The arranged 640x280 image replaces the strip. A new canvas is required so the date
            // text lands on the new bitmap and not on the discarded strip.
            bitmapDigits = arrange3DDigits(bitmapDigits);
            canvasDigits = new Canvas(bitmapDigits);
        }


        if (clockDate) {
            String pattern;

            String year;

            // Year style 0 omits the year. Style 1 gives a two-digit year after a literal
            // apostrophe ('' is an escaped quote in SimpleDateFormat). Any other value gives four
            // digits.
            if (clockDateYear == 0) {
                year = "";
            } else if (clockDateYear == 1) {
                year = "''yy";
            } else {
                year = "yyyy";
            }

            String month;

            if (clockDateMonth == 0) {
                month = "MMM";
            } else {
                month = "MMMM";
            }

            String dayOfWeek;
            if (clockDateDayOfWeek == 0) {
                dayOfWeek = "";
            } else {
                if (clockDateDayOfWeek == 1) {
                    dayOfWeek = "EEE";
                } else {
                    dayOfWeek = "EEEE";
                }
            }

            // With the defaults (long weekday, short month, two-digit year), order 0 gives "EEEE,
            // d MMM ''yy", order 1 "EEEE, MMM d, ''yy" and order 2 "EEEE, ''yy MMM d". trim drops
            // the trailing space left in order 0 when the year is omitted.
            pattern = switch (clockDateOrder) {
                case 1 -> (dayOfWeek + (dayOfWeek.isEmpty() ? "" : ", ") + month + " d" + (year.isEmpty() ? "" : ", ") + year).trim();
                case 2 -> (dayOfWeek + (dayOfWeek.isEmpty() ? "" : ", ") + (year.isEmpty() ? "" : year+" ") + month + " d").trim();
                default -> (dayOfWeek + (dayOfWeek.isEmpty() ? "" : ", ") + "d " + month + " " + year).trim();
            };

            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);

            String dayDate = format.format(new Date());

            // The text may use the bitmap width minus 20 px on each side; for a 3D font, 640 − 40
            // = 600.
            float textWidth = bitmapDigits.getWidth() - MARGIN_BOTH;

            int minimumTextSize = 4;

            int textSize = minimumTextSize;

            Rect textBounds = new Rect();

            // Grow the text until it fills the available width or reaches the maximum size.
            do {
                // Starting from 4, the size grows until the measured width reaches textWidth or
                // the size reaches 50. The increment follows the measurement, so the final
                // textSize is one larger than the last size measured: if 31 first fills the width,
                // the loop ends at 32.
                paintDate.setTextSize(textSize);

                paintDate.getTextBounds(dayDate, 0, dayDate.length(), textBounds);

                textSize ++;
            } while (textBounds.width() < textWidth && textSize < DATE_TEXT_SIZE_MAX);

            // The factor is 1 − (4 − fontScale) × 0.1, so scale 0 gives 0.6 and scale 4 gives 1.0.
            // For example, a loop result of 50 with the default scale 0 becomes 30 px.
            paintDate.setTextSize((textSize) * (1f-((4 - clockDateFontScale)*0.1f)));

            paintDate.setColor(clockDateColor);

            // Baseline position, moved up 10 px per position step. For font 4 with the date,
            // height 330 gives 280 at position 0 and 260 at position 2. For 3D fonts the height is
            // 280, giving 230.
            float textY = bitmapDigits.getHeight() - DATE_MARGIN - (clockDatePosition * 10);

            // width >> 1 halves the width. With centre alignment, this centres the string
            // horizontally.
            canvasDigits.drawText(dayDate, bitmapDigits.getWidth() >> 1, textY, paintDate);
        }

        // Now apply the shadow.
        if (clockShadow) {

            // Eight unit-length directions, starting with straight up and turning
            // counter-clockwise on screen: up, up-left, left, down-left, down, down-right, right,
            // up-right. A direction setting outside 0 to 7 throws ArrayIndexOutOfBoundsException.
            float[][] shadowDirectionOffsets = {
                    {0,-1},{-0.7f,-0.7f},{-1,0},{-0.7f,0.7f},{0,1},{0.7f,0.7f},{1,0},{0.7f,-0.7f}
            };

            int shadowOffset = 5;

            int shadowBlurRadius = 6;

            // Offset = direction × 5 × distance. The defaults (direction 4, distance 2) give (0,
            // 10), a shadow 10 px straight down.
            float shadowOffsetOneX = shadowDirectionOffsets[clockShadowDirection][0] * shadowOffset;
            float shadowOffsetOneY = shadowDirectionOffsets[clockShadowDirection][1] * shadowOffset;

            shadowOffsetOneX *= clockShadowDistance;
            shadowOffsetOneY *= clockShadowDistance;

            // The radius is 6 per blur step, so the default 3 gives 18. Step 0 gives 0, which
            // skips blurring below. bitmapBlur clamps large values to 25.
            shadowBlurRadius *= clockShadowBlur;

            Paint paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintShadow.setColor(clockShadowColor);

            // Same opacity steps as the outline. The default 2 gives alpha 153.
            paintShadow.setAlpha((clockShadowOpacity + 1) * 51);

            Bitmap bitmapShadow = Bitmap.createBitmap(bitmapDigits.getWidth(), bitmapDigits.getHeight(), Bitmap.Config.ARGB_8888);
            canvasTemp = new Canvas(bitmapShadow);

            // Drawing a bitmap uses only the paint's alpha, not its colour. The shifted silhouette
            // therefore gets digit alpha scaled by the shadow opacity.
            canvasTemp.drawBitmap(bitmapDigits,shadowOffsetOneX,shadowOffsetOneY, paintShadow);

            // Recolouring keeps those alpha values and turns the silhouette into the solid shadow
            // colour.
            bitmapToColor(bitmapShadow, clockShadowColor);

            if (shadowBlurRadius > 0) {
                bitmapShadow = bitmapBlur(bitmapShadow, shadowBlurRadius);
            }

            // bitmapBlur returns a different bitmap, so a fresh canvas is needed to draw onto the
            // blurred result.
            canvasTemp = new Canvas(bitmapShadow);

            // The digits go on top, unshifted, so the shadow shows only around their edges.
            canvasTemp.drawBitmap(bitmapDigits, 0, 0, null);

            return bitmapShadow;
        }

        return bitmapDigits;
    }


    /**
     * Slices rows 0 to 240 into horizontal bands and redraws each band with a shift or stretch of
     * up to 10 px. Rows 0–50 are squeezed 10 px in from both sides, 50–55 widened 5 px each side,
     * and 55–80 stretched 10 px to the left. Rows 80–85 are squeezed 5 px on the right and 165–170
     * shifted 10 px left; the rest are copied unchanged. Rows below 240 are not copied, which does
     * not matter because arrange3DDigits reads only rows 0 to 240.
     */
    private Bitmap makeGlitched(Bitmap bitmapDigits) {
        int offset = 10;

        final int width = bitmapDigits.getWidth(),
                height = bitmapDigits.getHeight();

        bitmapTemp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasTemp = new Canvas(bitmapTemp);

        final int widthOffset = width;
        int y, h;

        rectSource.set(0,0,width,50);
        // The target is narrower than the source, so this band is horizontally compressed toward
        // the centre, not cut off.
        rectTarget.set(offset,0,width-offset,50);
        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        y = 50;
        rectSource.set(0,y,width,y+5);
        // offset/2 is 5 in integer division, so this band extends 5 px past each side and its
        // edges are clipped by the canvas.
        rectTarget.set(-offset/2,y,widthOffset+offset/2,y+5);
        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        y = 55;
        h = 80-55;
        rectSource.set(0,y,width,y+h);
        rectTarget.set(-offset,y,widthOffset,y+h);
        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        y = 80;
        h = 85-80;
        rectSource.set(0,y,width,y+h);
        rectTarget.set(0,y,widthOffset-offset/2,y+h);
        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        y = 85;
        h = 165-85;
        rectSource.set(0,y,width,y+h);
        rectTarget.set(0,y,widthOffset,y+h);
        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        y = 165;
        h = 170-165;
        rectSource.set(0,y,width,y+h);
        rectTarget.set(-offset,y,widthOffset-offset,y+h);
        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        y = 170;
        h = 240-170;
        rectSource.set(0,y,width,y+h);
        rectTarget.set(0,y,widthOffset,y+h);
        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        return bitmapTemp;
    }

    private Bitmap makeAngerDigits(int drawableID, int hours, int minutes) {

        // The sheet holds 240 px tall digit cells in columns 0–190 and 220–410, plus a strip of 90
        // px tall small digits starting at y 720.
        Bitmap bitmapDigits = decodeResource(resources, drawableID, opt);

        //Arrange the bitmap sources to represent separate components of the clock.
        int hoursDec = (int)(Math.floor((float)hours / 10));
        int hoursDigit = hours % 10;
        int minutesDec = (int)(Math.floor((float)minutes / 10));
        int minutesDigit = minutes % 10;
        int yYT;
        int w = 240, h = 240;

        // The result is 450x280. The 20 px top and bottom margins match the MARGIN layout used by
        // draw.
        Bitmap bitmapResult = Bitmap.createBitmap(450, h + MARGIN_BOTH, Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);

        yYT = 55;
        // Copies a 20x50 separator piece from (195, 55) to x 215–235, y 75–125, between the two
        // large digits.
        rectSource.set(195,yYT,215,yYT+50);
        rectTarget.set(215,yYT+20,235,yYT+20+50);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        // Hours tens come from the left column; row n spans y 240n to 240n+240. The hours tens go
        // to x 20–210.
        rectSource.set(0,w*hoursDec,190,w*(hoursDec+1));
        rectTarget.set(20,20,20+190,20+240);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        // Minutes units come from the right column and go to x 240–430. Minute 47 reads rows 1680
        // to 1920.
        rectSource.set(220,h*minutesDigit,410,h*(minutesDigit+1));
        rectTarget.set(20+220,20,20+220+190,20+240);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        yYT = h*3;

        // Hours units use the small 90 px cells below y 720 and land at x 140–200, y 55–145, drawn
        // over the large hours tens. Hour 9 reads y 1530 to 1620.
        rectSource.set(0,yYT+90*hoursDigit,60,yYT+90*(hoursDigit+1));
        rectTarget.set(20+120,20+35,20+120+60,20+35+90);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        rectSource.set(0,yYT+90*minutesDec,60,yYT+90*(minutesDec+1));
        // Minutes tens also use the small cells and land at x 250–310, drawn over the large
        // minutes units.
        rectTarget.set(20+50+120+60,20+35,20+50+120+60+60,20+35+90);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        return bitmapResult;
    }

    private Bitmap makeReLoadDigits(int drawableID, int hours, int minutes) {
        Bitmap bitmapDigits = decodeResource(resources, drawableID, opt);

        Bitmap bitmapResult;

        Canvas canvasResult;

        int hoursDec = (int)(Math.floor((float)hours / 10));
        int hoursDigit = hours % 10;
        int minutesDec = (int)(Math.floor((float)minutes / 10));
        int minutesDigit = minutes % 10;

        int w = 240;
        int h= 240;

        // The result is 484x280: the 444 px sheet width plus the 20 px margin on each side.
        bitmapResult = Bitmap.createBitmap(444 + MARGIN_BOTH, w + MARGIN_BOTH, Bitmap.Config.ARGB_8888);
        canvasResult = new Canvas(bitmapResult);

        // Row 10 (y 2400 to 2640) across all 444 columns is drawn first as a backdrop under every
        // digit. It stays visible in the 200–244 gap between hours and minutes.
        rectSource.set(0,w*10,444,w*11);
        rectTarget.set(20,20,20+444,20+240);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        // Each digit comes from its own column strip and is placed at the same x plus the margin.
        // The strips are hours tens 0–110, hours units 110–200, minutes tens 244–334 and minutes
        // units 334–444.
        rectSource.set(0,h*(hoursDec),110,h*(hoursDec+1));
        rectTarget.set(20,20,20+110,20+240);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        rectSource.set(110,h*hoursDigit,200,h*(hoursDigit+1));
        rectTarget.set(20+110,20,20+110+90,20+240);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        rectSource.set(244,h*minutesDec,334,h*(minutesDec+1));
        rectTarget.set(20+244,20,20+244+90,20+240);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        rectSource.set(334,h*minutesDigit,444,h*(minutesDigit+1));
        rectTarget.set(20+334,20,20+334+110,20+240);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        return bitmapResult;
    }

    /**
     * Builds a 720x240 strip with no margin by copying each time component from its own column of
     * the sheet into the same columns of the result.
     */
    private Bitmap make3DDigits(int drawableID, int hours, int minutes) {

        Bitmap bitmapDigits = decodeResource(resources, drawableID, opt);

        //Arrange the bitmap sources to represent separate components of the clock.
        int hoursDec = (int)(Math.floor((float)hours / 10));
        int hoursDigit = hours % 10;
        int minutesDec = (int)(Math.floor((float)minutes / 10));
        int minutesDigit = minutes % 10;
        int xXT;

        int w = 240, h = 240;

        Bitmap bitmapResult = Bitmap.createBitmap(3 * w, h, Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);

        // Rows are shifted by one: digit n reads y 240(n+1) to 240(n+2). Row 0 therefore never
        // serves as a digit and supplies only the separator.
        rectSource.set(0,w*(hoursDec+1),w,w*(hoursDec+2));
        rectTarget.set(0,0,w,h);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        h = 240;
        // Minutes units use the 240 px column at x 480–720. Minute 53 reads y 960 to 1200.
        rectSource.set(480,h*(minutesDigit+1),720,h*(minutesDigit+2));
        rectTarget.set(480,0,720,h);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        w = 78;  xXT = 240;
        // Hours units use the 78 px column at x 240–318.
        rectSource.set(xXT,h*(hoursDigit+1),xXT+w,h*(hoursDigit+2));
        rectTarget.set(xXT,0,xXT+w,h);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        xXT = 402;
        // Minutes tens use the 78 px column at x 402–480.
        rectSource.set(xXT,h*(minutesDec+1),xXT+w,h*(minutesDec+2));
        rectTarget.set(xXT,0,xXT+w,h);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        w = 84;  xXT = 318;
        // The separator is copied from row 0 at x 318–402, which does not depend on the time.
        rectSource.set(xXT,0,xXT+w,h);
        rectTarget.set(xXT,0,xXT+w,h);

        canvasResult.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        return bitmapResult;
    }

    /**
     * Condenses the 720-wide strip into a 640x280 image with 20 px margins. Hours tens go to x
     * 20–260, hours units 230–308, separator 278–362, minutes tens 332–410 and minutes units
     * 380–620. Pieces drawn later overlap earlier ones, so changing the draw order changes what
     * shows. Only rows 0 to 240 of the input are read.
     */
    private Bitmap arrange3DDigits(Bitmap bitmapDigits) {
        final int height = 280;
        //Arrange the bitmap sources to represent separate components of the clock.
        int xXT;

        int w = 240, h = w;

        bitmapTemp = Bitmap.createBitmap(640, height, Bitmap.Config.ARGB_8888);
        canvasTemp = new Canvas(bitmapTemp);

        int x = 20, y = 20;

        rectSource.set(0,0,w,h);
        rectTarget.set(x,y, x+w, y+h);

        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        // Minutes units are placed before the narrow pieces, so the minutes tens drawn afterwards
        // cover its left edge.
        x = 380;
        rectSource.set(480,0,720,h);
        rectTarget.set(x, y, x+w, y+h);

        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        w = 78;  xXT = 240;
        x = 230;
        rectSource.set(xXT,0,xXT+w,h);
        rectTarget.set(x,y,x+w,y+h);

        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        xXT = 402;
        x = 332;
        rectSource.set(xXT,0,xXT+w,h);
        rectTarget.set(x,y,x+w,y+h);

        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        w = 84;  xXT = 318;
        x = 278;
        rectSource.set(xXT,0,xXT+w,h);
        rectTarget.set(x,y,x+w,y+h);

        canvasTemp.drawBitmap(bitmapDigits, rectSource, rectTarget, null);

        return bitmapTemp;
    }

    /**
     * Repaints the given bitmap in place and returns nothing, so the bitmap must be mutable. The
     * paint alpha is forced to 255, so each pixel keeps its own alpha: a pixel at alpha 128
     * becomes the colour at alpha 128, whatever alpha the colour argument carries.
     */
    private void bitmapToColor(Bitmap bitmap, int color) {
        paintToColor.setColor(color);
        paintToColor.setAlpha(255);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paintToColor);
    }

    /**
     * Returns a new bitmap and leaves the source unchanged. The texture is centred over the
     * source: a 1000x800 texture over a 484x280 source is shifted by (−258, −260). Drawing the
     * source with DST_IN then keeps texture only where the digits are opaque. Areas the texture
     * does not reach stay transparent.
     */
    private Bitmap bitmapToTexture(Bitmap source, Bitmap texture) {
        final int width = source.getWidth(), height = source.getHeight();

        bitmapTemp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasTemp = new Canvas(bitmapTemp);

        matrix.reset();
        matrix.postTranslate(-(texture.getWidth()>>1)+(width>>1),-(texture.getHeight()>>1)+(height>>1));

        canvasTemp.drawBitmap(texture, matrix, null);
        canvasTemp.drawBitmap(source,0,0,paintCrop);

        return bitmapTemp;
    }

    /**
     * The input keeps its pixels; the blurred pixels are copied into bitmapOutput and returned.
     * Both allocations are destroyed afterwards so their memory is released on every call.
     */
    private Bitmap bitmapBlur(Bitmap bitmapInput, float radius) {

        Bitmap bitmapOutput = Bitmap.createBitmap(bitmapInput);

        Allocation allocationInput = Allocation.createFromBitmap(renderScript, bitmapInput),
            allocationOutput = Allocation.createFromBitmap(renderScript, bitmapOutput);


        //Clamp to the largest radius the blur script accepts.
        radius = radius > 25 ? 25 : radius;

        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.setInput(allocationInput);
        scriptIntrinsicBlur.forEach(allocationOutput);

        allocationOutput.copyTo(bitmapOutput);
        allocationInput.destroy();
        allocationOutput.destroy();

        return bitmapOutput;
    }

    /**
     * Writes debug output under a fixed tag with a [CDRAW] prefix.
     */
    private void logDebug(String msg) {
        Log.d("MTLC", "[CDRAW] " + msg);
    }

}
