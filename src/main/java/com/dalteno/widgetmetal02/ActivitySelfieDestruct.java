/*
 * Lets the user pick a photo from the gallery or take one with the camera app. The photo is shrunk
 * so it fits within the larger of C.displayWidth and C.displayHeight, then written as
 * unprocessed_bitmap.jpg plus a half-size unprocessed_proxy_bitmap.jpg in the app's external
 * Pictures directory. Five seek bars and two radio buttons store their values in shared
 * preferences, and each change asks SelfieDestructHelper.processBitmap(false) for a new preview.
 * updateUI pushes the stored values back into the controls and shows the controls only if a
 * preview could be built. Saving calls processBitmap(true), writes processed_bitmap.jpg, calls
 * C.LiveWallpaperSettingsChanged() and closes the activity.
 */
package com.dalteno.widgetmetal02;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivitySelfieDestruct extends AppCompatActivity {

    private Context context;
    /**
     * Opened on the same preferences file name as AniAnger; every edit setting here lives under an
     * ani_selfie_destruct_ key and is read back in updateUI.
     */
    private SharedPreferences pref;
    /**
     * App-specific external Pictures directory, set in onCreate. The camera button and both result
     * callbacks write their files here, so they depend on onCreate having run first.
     */
    private File photoDirectory;
    private SelfieDestructHelper selfieDestructHelper;
    private Button buttonSelfieDestructSave;
    private SeekBar seekBarSelfieDestructRotation, seekBarSelfieDestructContrast, seekBarSelfieDestructBrightness, seekBarSelfieDestructRedColorStrength, seekBarSelfieDestructEdgeStrength;
    private ImageView imageViewSelfieDestructPreview;
    LinearLayout containerSelfieDestructControls;
    private RadioButton radioButtonEdgeColorBlack, radioButtonEdgeColorWhite;
    private TextView textViewSelfieDestructNoImage;
    TextView textViewSelfieDestructLoading;

    /**
     * Set by updatePreview to whether processBitmap returned a bitmap; updateUI reads it right
     * after that call to show or hide the controls container.
     */
    private boolean previewBitmapExists = false;

    /**
     * Registered as a field initializer because activity result launchers have to be registered
     * before the activity is started. Only RESULT_OK is handled: any other result writes nothing
     * and leaves the UI as it was.
     */
    private final ActivityResultLauncher<Intent> launcherOpenGallery = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        if(result.getResultCode() == Activity.RESULT_OK){

            try{
                Intent returnIntent = result.getData();
                // A missing result intent is turned into an exception so it lands in the same
                // catch as decode and file errors, which only logs; updateUI still runs
                // afterwards.
                if(returnIntent == null) throw new Exception("Data is null");

                Uri uri = returnIntent.getData();
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                Bitmap bitmapCaptured = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                int bitmapWidth = bitmapCaptured.getWidth();
                int bitmapHeight = bitmapCaptured.getHeight();

                int maxCanvasSize = Math.max(C.displayWidth, C.displayHeight);
                int maxCapturedBitmapSize = Math.max(bitmapWidth, bitmapHeight);

                // Scales so the longer image side becomes at most the larger screen value, and
                // never enlarges. With a limit of 2400, a 4000x3000 photo gets 0.6, while a
                // 2000x1500 photo keeps 1.0.
                float fitToScreenScale = (float) maxCanvasSize / maxCapturedBitmapSize;
                if(fitToScreenScale > 1f) fitToScreenScale = 1f;

                // Truncating casts give the output size: 2400x1800 in the 4000x3000 example.
                int canvasWidth = (int)(bitmapWidth * fitToScreenScale);
                int canvasHeight = (int)(bitmapHeight * fitToScreenScale);

                Bitmap bitmapFullSize = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                Canvas canvasFullSize = new Canvas(bitmapFullSize);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                Matrix matrix = new Matrix();
                // The matrix moves the image centre to the origin, scales it, then moves it to the
                // canvas centre, so the scaled image exactly fills the new bitmap. The paint flags
                // smooth the downscale.
                matrix.postTranslate(-(bitmapWidth >> 1), -(bitmapHeight >> 1));
                matrix.postScale(fitToScreenScale, fitToScreenScale);
                matrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                canvasFullSize.drawBitmap(bitmapCaptured, matrix, paint);

                // The file name is fixed, so each new photo overwrites the previous unprocessed
                // image.
                File unprocessedBitmapFile = new File(photoDirectory, "unprocessed_bitmap.jpg");
                OutputStream unprocessedBitmapOutputStream = new FileOutputStream(unprocessedBitmapFile);
                bitmapFullSize.compress(Bitmap.CompressFormat.JPEG, 85, unprocessedBitmapOutputStream);
                unprocessedBitmapOutputStream.close();

                // Shifting by proxyBitmapScale - 1 bits halves each side when the value is 2, so
                // the 2400x1800 example yields a 1200x900 proxy; a value of 3 would quarter it.
                int proxyBitmapScale = 2;
                Bitmap bitmapProxy = Bitmap.createScaledBitmap(bitmapFullSize, canvasWidth >> (proxyBitmapScale - 1), canvasHeight >> (proxyBitmapScale - 1), true);
                File unprocessedProxyBitmapFile = new File(photoDirectory, "unprocessed_proxy_bitmap.jpg");
                OutputStream unprocessedProxyBitmapOutputStream = new FileOutputStream(unprocessedProxyBitmapFile);
                bitmapProxy.compress(Bitmap.CompressFormat.JPEG, 85, unprocessedProxyBitmapOutputStream);
                unprocessedProxyBitmapOutputStream.close();

            }catch(Exception e){
                logDebug("error after open gallery: " + e.getMessage());
            }

            updateUI();
        }

    });

    /**
     * Same pipeline as the gallery launcher, but the camera app writes its photo to the file
     * passed as EXTRA_OUTPUT. The image is therefore read from the path stored in preferences
     * before launching, not from the result intent.
     */
    private final ActivityResultLauncher<Intent> launcherCameraApp = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        logDebug("here");
        if(result.getResultCode() == Activity.RESULT_OK){
            logDebug("and here");

            try{
                String lastPhotoPath = pref.getString("ani_selfie_destruct_last_photo_path", "");
                logDebug("last photo path = " + lastPhotoPath);
                File lastPhotoFile = new File(lastPhotoPath);
                FileInputStream inputStream = new FileInputStream(lastPhotoFile);
                Bitmap bitmapCaptured = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                int bitmapWidth = bitmapCaptured.getWidth();
                int bitmapHeight = bitmapCaptured.getHeight();

                int maxCanvasSize = Math.max(C.displayWidth, C.displayHeight);
                int maxCapturedBitmapSize = Math.max(bitmapWidth, bitmapHeight);

                float fitToScreenScale = (float) maxCanvasSize / maxCapturedBitmapSize;
                if(fitToScreenScale > 1f) fitToScreenScale = 1f;

                int canvasWidth = (int)(bitmapWidth * fitToScreenScale);
                int canvasHeight = (int)(bitmapHeight * fitToScreenScale);

                Bitmap bitmapFullSize = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                Canvas canvasFullSize = new Canvas(bitmapFullSize);

                Matrix matrix = new Matrix();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                matrix.postTranslate(-(bitmapWidth >> 1), -(bitmapHeight >> 1));
                matrix.postScale(fitToScreenScale, fitToScreenScale);
                matrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                canvasFullSize.drawBitmap(bitmapCaptured, matrix, paint);

                File unprocessedBitmapFile = new File(photoDirectory, "unprocessed_bitmap.jpg");
                OutputStream unprocessedBitmapOutputStream = new FileOutputStream(unprocessedBitmapFile);
                bitmapFullSize.compress(Bitmap.CompressFormat.JPEG, 85, unprocessedBitmapOutputStream);
                unprocessedBitmapOutputStream.close();

                int proxyBitmapScale = 2;
                Bitmap bitmapProxy = Bitmap.createScaledBitmap(bitmapFullSize, canvasWidth >> (proxyBitmapScale - 1), canvasHeight >> (proxyBitmapScale - 1), true);
                File unprocessedProxyBitmapFile = new File(photoDirectory, "unprocessed_proxy_bitmap.jpg");
                OutputStream unprocessedProxyBitmapOutputStream = new FileOutputStream(unprocessedProxyBitmapFile);
                bitmapProxy.compress(Bitmap.CompressFormat.JPEG, 85, unprocessedProxyBitmapOutputStream);
                unprocessedProxyBitmapOutputStream.close();

            }catch(Exception e){
                logDebug("error after photo taken: " + e.getMessage());
            }

            updateUI();
        }

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_destruct);

        context = getApplicationContext();
        // Same preferences file name as AniAnger opens.
        pref = context.getSharedPreferences("metalwidget02_v2.9", MODE_PRIVATE);
        photoDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // The helper receives this activity; its processBitmap result drives both the on-screen
        // preview and the saved file.
        selfieDestructHelper = new SelfieDestructHelper(this);

        containerSelfieDestructControls = findViewById(R.id.containerSelfieDestructControls);
        imageViewSelfieDestructPreview = findViewById(R.id.imageViewSelfieDestructPreview);
        textViewSelfieDestructNoImage = findViewById(R.id.textViewSelfieDestructNoImage);

        findViewById(R.id.buttonSelfieDestructTakePhoto).setOnClickListener(v -> {
            logDebug("opening camera app now");
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try{
                // The timestamp only forms the prefix. File.createTempFile appends its own unique
                // digits, so two taps within one second still get distinct files.
                String photoFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File imageFile = File.createTempFile(photoFileName, ".jpg", photoDirectory);
                // The path is stored in preferences before launching, so launcherCameraApp can
                // still find the file on return even if the activity was recreated while the
                // camera app was in front.
                pref.edit().putString("ani_selfie_destruct_last_photo_path", imageFile.getAbsolutePath()).apply();
                // The camera app receives a content URI from FileProvider; the authority string
                // has to match the FileProvider registered for the app.
                Uri photoUri = FileProvider.getUriForFile(context, "com.dalteno.widgetmetal02.fileprovider", imageFile);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                launcherCameraApp.launch(intentCamera);
            }catch(IOException e) {
                logDebug("error " + e.getMessage());
            }
        });

        findViewById(R.id.buttonSelfieDestructOpenGallery).setOnClickListener(v -> {
            logDebug("opening gallery now");
            Intent intentOpenGallery = new Intent(Intent.ACTION_PICK);
            intentOpenGallery.setType("image/*");
            launcherOpenGallery.launch(intentOpenGallery);
        });

        buttonSelfieDestructSave = findViewById(R.id.buttonSelfieDestructSave);
        buttonSelfieDestructSave.setOnClickListener(v -> {
            saveAndCloseActivity();
        });

        seekBarSelfieDestructRotation = findViewById(R.id.seekBarSelfieDestructRotation);
        seekBarSelfieDestructRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are stored. updateUI also calls setProgress, and without this
                // check every restore would write the value back and rebuild the preview again.
                if(fromUser){
                    pref.edit().putInt("ani_selfie_destruct_rotation", seekBar.getProgress()).apply();
                    updatePreview();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarSelfieDestructContrast = findViewById(R.id.seekBarSelfieDestructContrast);
        seekBarSelfieDestructContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    // Contrast, brightness, red strength and edge strength follow the same
                    // pattern: store the raw progress, then rebuild the preview.
                    pref.edit().putInt("ani_selfie_destruct_contrast", seekBar.getProgress()).apply();
                    updatePreview();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarSelfieDestructBrightness = findViewById(R.id.seekBarSelfieDestructBrightness);
        seekBarSelfieDestructBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    pref.edit().putInt("ani_selfie_destruct_brightness", seekBar.getProgress()).apply();
                    updatePreview();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarSelfieDestructRedColorStrength = findViewById(R.id.seekBarSelfieDestructRedColorStrength);
        seekBarSelfieDestructRedColorStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    pref.edit().putInt("ani_selfie_destruct_red_color_strength", seekBar.getProgress()).apply();
                    updatePreview();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarSelfieDestructEdgeStrength = findViewById(R.id.seekBarSelfieDestructEdgeStrength);
        seekBarSelfieDestructEdgeStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    pref.edit().putInt("ani_selfie_destruct_edge_strength", seekBar.getProgress()).apply();
                    updatePreview();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        radioButtonEdgeColorBlack = findViewById(R.id.radioButtonEdgeColorBlack);
        radioButtonEdgeColorBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edge colour is stored as 0 for black and 1 for white; updateUI maps these codes
                // back to the radio buttons.
                pref.edit().putInt("ani_selfie_destruct_edge_color", 0).apply();
                updatePreview();
            }
        });

        radioButtonEdgeColorWhite = findViewById(R.id.radioButtonEdgeColorWhite);
        radioButtonEdgeColorWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pref.edit().putInt("ani_selfie_destruct_edge_color", 1).apply();
                updatePreview();
            }
        });

        textViewSelfieDestructLoading = findViewById(R.id.textViewSelfieDestructLoading);
        textViewSelfieDestructLoading.setVisibility(View.GONE);

        // Restores the controls from preferences and tries to build a first preview.
        updateUI();
    }

    /**
     * Asks the helper for a preview result and switches between the image and the no-image text. A
     * null result also disables Save, so saveAndCloseActivity cannot be triggered again until a
     * preview succeeds.
     */
    void updatePreview(){
        Bitmap previewBitmap = selfieDestructHelper.processBitmap(false);
        if(previewBitmap != null){
            imageViewSelfieDestructPreview.setImageBitmap(previewBitmap);
            imageViewSelfieDestructPreview.setVisibility(View.VISIBLE);
            textViewSelfieDestructNoImage.setVisibility(View.GONE);
            buttonSelfieDestructSave.setEnabled(true);
            previewBitmapExists = true;
        }
        else{
            imageViewSelfieDestructPreview.setVisibility(View.GONE);
            textViewSelfieDestructNoImage.setVisibility(View.VISIBLE);
            buttonSelfieDestructSave.setEnabled(false);
            previewBitmapExists = false;
        }
    }

    void updateUI(){

        // Defaults when nothing is stored: rotation 0, contrast 2, brightness 0, red strength 0,
        // edge strength 5.
        seekBarSelfieDestructRotation.setProgress(pref.getInt("ani_selfie_destruct_rotation", 0));
        seekBarSelfieDestructContrast.setProgress(pref.getInt("ani_selfie_destruct_contrast", 2));
        seekBarSelfieDestructBrightness.setProgress(pref.getInt("ani_selfie_destruct_brightness", 0));
        seekBarSelfieDestructRedColorStrength.setProgress(pref.getInt("ani_selfie_destruct_red_color_strength", 0));
        seekBarSelfieDestructEdgeStrength.setProgress(pref.getInt("ani_selfie_destruct_edge_strength", 5));

        // A stored value other than 0 or 1 leaves both radio buttons as they were.
        int selfieDestructEdgeLevel = pref.getInt("ani_selfie_destruct_edge_color", 0);
        if(selfieDestructEdgeLevel == 0){
            radioButtonEdgeColorBlack.setChecked(true);
        }
        else if(selfieDestructEdgeLevel == 1){
            radioButtonEdgeColorWhite.setChecked(true);
        }

        // updatePreview must run before the visibility line below, because that line reads the
        // previewBitmapExists value it sets.
        updatePreview();

        containerSelfieDestructControls.setVisibility(previewBitmapExists ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the processed file first, then calls C.LiveWallpaperSettingsChanged, then finishes.
     * The activity closes even when writing failed.
     */
    void saveAndCloseActivity(){
        copyUnprocessedToProcessedFile();
        C.LiveWallpaperSettingsChanged();
        finish();
    }

    /**
     * Renders the full result with processBitmap(true) and writes processed_bitmap.jpg at JPEG
     * quality 85. The output stream is opened before the null check, so a null result leaves an
     * empty file in place of any earlier one; errors are only logged.
     */
    void copyUnprocessedToProcessedFile(){
        try{
            Bitmap bitmapProcessed = selfieDestructHelper.processBitmap(true);
            File processedBitmapFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "processed_bitmap.jpg");
            FileOutputStream processedBitmapOutputStream = new FileOutputStream(processedBitmapFile);
            if(bitmapProcessed != null) bitmapProcessed.compress(Bitmap.CompressFormat.JPEG, 85, processedBitmapOutputStream);
            processedBitmapOutputStream.close();
        }
        catch(Exception e){
            logDebug("Error copying unprocessed to processed bitmap file.");
        }
    }

    /**
     * All log lines from this activity share the MTLC tag with an [SLFD] prefix.
     */
    void logDebug(String s){
        Log.d("MTLC", "[SLFD] " + s);
    }

}
