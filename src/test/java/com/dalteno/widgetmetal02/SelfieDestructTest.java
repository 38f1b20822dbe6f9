/*
 * Robolectric tests of ActivitySelfieDestruct, opened with the intent that the live wallpaper
 * page's button starts, and of SelfieDestructHelper, which it uses. A synthetic landscape JPEG is
 * fed in either as a gallery pick, through a content URI registered with the content resolver, or
 * as a camera capture written to the file whose path the editor stored in preferences. The tests
 * then check the saved full and proxy copies, the processed preview, the slider and radio values
 * stored in preferences, the saved result, and how each setting changes the helper's output. The
 * editor's controls only appear after a photo result is delivered, so every test that uses them
 * first delivers one.
 */
package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The selfie destruct editor, opened from the live wallpaper page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieDestructTest {
    /**
     * The preferences in which the editor stores slider values and the last camera file path; the
     * tests read and write them directly.
     */
    private final SharedPreferences pref = Host.pref();
    /**
     * The directory in which every JPEG named in these tests is written and looked for.
     */
    private final File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    /** A 1600x1200 photo: grey, with a white left half. */
    private static byte[] photo() {
        // The white half covers x 0 to 799 and the grey half x 800 to 1599, so the later samples
        // at x 1200 or three quarters of the width fall in grey.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        new android.graphics.Canvas(bitmap).drawRect(0, 0, 800, 1200, new android.graphics.Paint() {{ setColor(Color.WHITE); }});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so the decoded colours are only close to the drawn ones; most checks
        // compare pixels with each other or use a margin.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Opens the editor as the live wallpaper page's button does. */
    private static ActivitySelfieDestruct openEditor() {
        ActivityMain main = Host.launch();
        // Page 2 is the live wallpaper page, and its change button starts the editor for a result.
        Host.page(main, 2).getView().findViewById(R.id.buttonSelfieDestructChange).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The editor is built from the exact intent that the main activity started, so it gets
        // whatever extras the button put in, and setup() runs it to the resumed state.
        return Robolectric.buildActivity(ActivitySelfieDestruct.class, intent).setup().get();
    }

    private static Bitmap preview(Activity editor) {
        // Reads the drawable each time it is called, so a redraw shows up as a different bitmap.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageViewSelfieDestructPreview)).getDrawable()).getBitmap();
    }

    /** The photo's sides once its long side fits the display's long side. */
    private static int[] fitted() {
        // Worked example: with display sides 480 and 800, scale = 800 / 1600 = 0.5, which gives
        // 800x600; the (int) casts truncate any fraction.
        float scale = (float) Math.max(C.displayWidth, C.displayHeight) / 1600;
        return new int[]{(int) (1600 * scale), (int) (1200 * scale)};
    }

    private void assertCopiesSaved() {
        Bitmap full = BitmapFactory.decodeFile(new File(pictures, "unprocessed_bitmap.jpg").getPath());
        assertEquals(fitted()[0], full.getWidth());
        assertEquals(fitted()[1], full.getHeight());
        Bitmap proxy = BitmapFactory.decodeFile(new File(pictures, "unprocessed_proxy_bitmap.jpg").getPath());
        // The proxy is half of each fitted side by integer division, so 800x600 gives 400x300 and
        // an odd side rounds down.
        assertEquals(fitted()[0] / 2, proxy.getWidth());
        assertEquals(fitted()[1] / 2, proxy.getHeight());
    }

    private static void assertReady(Activity editor) {
        // These four checks are the opposite of the no-photo state that the first test asserts.
        assertEquals(View.GONE, editor.findViewById(R.id.textViewSelfieDestructNoImage).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imageViewSelfieDestructPreview).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.containerSelfieDestructControls).getVisibility());
        assertTrue(editor.findViewById(R.id.buttonSelfieDestructSave).isEnabled());
    }

    @Test
    public void withoutAPhotoTheNoImageTextShowsAndSaveIsDisabled() {
        ActivitySelfieDestruct editor = openEditor();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.textViewSelfieDestructNoImage).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.imageViewSelfieDestructPreview).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.containerSelfieDestructControls).getVisibility());
        assertFalse(editor.findViewById(R.id.buttonSelfieDestructSave).isEnabled());
    }

    @Test
    public void aGalleryPhotoIsSavedInTwoSizesAndShownProcessed() {
        ActivitySelfieDestruct editor = openEditor();
        editor.findViewById(R.id.buttonSelfieDestructOpenGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo()));
        // Delivers the pick as the gallery would; the editor must read the URI, save both copies
        // and show a processed preview.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        assertCopiesSaved();
        assertReady(editor);
        // processed: the red tint turns the grey half reddish
        int pixel = preview(editor).getPixel(preview(editor).getWidth() * 3 / 4, preview(editor).getHeight() / 2);
        // Grey has equal channels, so red exceeding green by more than 40 can only come from the
        // tint; the hex value is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.green(pixel) + 40);
    }

    @Test
    public void theCameraWritesToAFileProviderUriThatIsTakenUpTheSameWay() throws Exception {
        ActivitySelfieDestruct editor = openEditor();
        editor.findViewById(R.id.buttonSelfieDestructTakePhoto).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a FileProvider URI under the app's own authority.
        assertEquals("com.dalteno.widgetmetal02.fileprovider", output.getAuthority());

        // the camera app fills the file behind the URI
        File file = new File(pref.getString("ani_selfie_destruct_last_photo_path", ""));
        // The editor records the output file's path before it starts the camera; that file must be
        // in the pictures directory.
        assertEquals(pictures, file.getParentFile());
        // This ties the URI to the recorded file, so writing the file is what the camera would do.
        assertTrue(output.getPath().endsWith(file.getName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo());
        }
        // A camera result carries no data here, so the editor has to take the photo from its
        // stored path.
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertCopiesSaved();
        assertReady(editor);
    }

    @Test
    public void slidersAndEdgeColourRedrawThePreviewAndSaveWritesTheProcessedImage() {
        ActivitySelfieDestruct editor = openEditor();
        editor.findViewById(R.id.buttonSelfieDestructOpenGallery).performClick();
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo()));
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));

        // Each row gives a seek bar id, the preference key it writes and the progress to set; a
        // rotation of 1 is the quarter turn checked below.
        Object[][] sliders = {{R.id.seekBarSelfieDestructContrast, "ani_selfie_destruct_contrast", 7},
                {R.id.seekBarSelfieDestructBrightness, "ani_selfie_destruct_brightness", 8},
                {R.id.seekBarSelfieDestructRedColorStrength, "ani_selfie_destruct_red_color_strength", 5},
                {R.id.seekBarSelfieDestructEdgeStrength, "ani_selfie_destruct_edge_strength", 9},
                {R.id.seekBarSelfieDestructRotation, "ani_selfie_destruct_rotation", 1}};
        for (Object[] slider : sliders) {
            // Each slider is compared with the preview just before its own change, so every slider
            // must cause a redraw on its own.
            Bitmap before = preview(editor);
            SeekBar seekBar = editor.findViewById((Integer) slider[0]);
            seekBar.setProgress((Integer) slider[2]);
            // The listener is called with fromUser true, as a drag would call it, after
            // setProgress has moved the bar.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, (Integer) slider[2], true);
            // The -1 default makes a missing key fail instead of matching by chance.
            assertEquals(slider[2], pref.getInt((String) slider[1], -1));
            assertFalse((String) slider[1], before.sameAs(preview(editor)));
        }
        // a quarter turn stands the landscape photo upright
        assertTrue(preview(editor).getHeight() > preview(editor).getWidth());

        Bitmap before = preview(editor);
        editor.findViewById(R.id.radioButtonEdgeColorWhite).performClick();
        // White is stored as 1; the helper test below uses 0 for black edges.
        assertEquals(1, pref.getInt("ani_selfie_destruct_edge_color", 0));
        assertFalse(before.sameAs(preview(editor)));

        // The timestamp is read before saving, so saving must change it.
        long timestamp = C.getTimeLiveWallpaperSettingsChanged();
        editor.findViewById(R.id.buttonSelfieDestructSave).performClick();
        Bitmap saved = BitmapFactory.decodeFile(new File(pictures, "processed_bitmap.jpg").getPath());
        // Width and height swap because of the quarter turn: for example, a fitted 800x600 image
        // is saved 600 wide and 800 high.
        assertEquals(fitted()[0], saved.getHeight());
        assertEquals(fitted()[1], saved.getWidth());
        assertNotEquals(timestamp, C.getTimeLiveWallpaperSettingsChanged());
        // Saving closes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void helperMapsEachSettingOntoTheImage() throws Exception {
        SelfieDestructHelper helper = new SelfieDestructHelper(RuntimeEnvironment.getApplication());
        // processBitmap returns null while no proxy file exists.
        assertNull(helper.processBitmap(false));
        // The full photo is written as the proxy, so the output is 1600x1200 and the sample
        // coordinates index it directly.
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "unprocessed_proxy_bitmap.jpg"))) {
            out.write(photo());
        }
        Bitmap plain = helper.processBitmap(false);
        // The centre sample lies in the grey half and the corner is the far bottom-right pixel,
        // where the edge effect shows.
        int centre = plain.getPixel(1200, 600), corner = plain.getPixel(1599, 1199);
        // black edges darken the corners, white ones lighten them
        assertTrue(Color.red(corner) < Color.red(centre));
        // commit() writes synchronously, so the next processBitmap call reads the new value.
        pref.edit().putInt("ani_selfie_destruct_edge_color", 1).commit();
        assertTrue(Color.red(helper.processBitmap(false).getPixel(1599, 1199)) > Color.red(corner));
        // The edge colour goes back to 0, so only brightness 10 differs from the plain image.
        pref.edit().putInt("ani_selfie_destruct_edge_color", 0).putInt("ani_selfie_destruct_brightness", 10).commit();
        assertTrue(Color.red(helper.processBitmap(false).getPixel(1200, 600)) > Color.red(centre));
        // Brightness goes back to 0, so only the red strength of 5 differs from the plain image.
        pref.edit().putInt("ani_selfie_destruct_brightness", 0).putInt("ani_selfie_destruct_red_color_strength", 5).commit();
        assertTrue(Color.red(helper.processBitmap(false).getPixel(1200, 600)) > Color.red(centre));
        // a half turn keeps the sides and puts the white half on the right
        pref.edit().putInt("ani_selfie_destruct_red_color_strength", 0).putInt("ani_selfie_destruct_rotation", 2).commit();
        Bitmap turned = helper.processBitmap(false);
        assertEquals(1600, turned.getWidth());
        // A half turn maps (400, 600) to (1199, 599), next to the sample at (1200, 600), so both
        // are in the white half.
        assertEquals(plain.getPixel(400, 600), turned.getPixel(1200, 600));

        // each call closes the files it reads and writes, and the written copy is whole
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 3; i++) helper.processBitmap(false);
        // Using at most, rather than equal, lets unrelated descriptors close meanwhile; a leak in
        // any of the three calls would raise the count.
        assertTrue(new File("/proc/self/fd").list().length <= open);
        // The last copy written must decode at the full 1600 width, so it was written completely.
        assertEquals(1600, BitmapFactory.decodeFile(new File(pictures, "temporary_processed_bitmap.jpg").getPath()).getWidth());
    }
}
