// Stand-in for eu.janmuller.android.simplecropimage.CropImage (simple-crop-image-lib, not served).
// No crop UI: it crops the image at IMAGE_PATH to the largest centred part with aspect
// ASPECT_X:ASPECT_Y, scales it to OUTPUT_X x OUTPUT_Y when SCALE, writes it back (JPEG) and
// returns RESULT_OK with IMAGE_PATH; an unreadable image returns RESULT_CANCELED.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra(IMAGE_PATH);
        Bitmap src = path == null ? null : BitmapFactory.decodeFile(path);
        if (src == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int w = src.getWidth(), h = src.getHeight();
        int ax = in.getIntExtra(ASPECT_X, 0), ay = in.getIntExtra(ASPECT_Y, 0);
        int cw = w, ch = h;
        if (ax > 0 && ay > 0) {
            if ((long) w * ay > (long) h * ax) {
                cw = Math.max(1, (int) ((long) h * ax / ay)); // too wide: full height
            } else {
                ch = Math.max(1, (int) ((long) w * ay / ax)); // too tall: full width
            }
        }
        Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
        int ox = in.getIntExtra(OUTPUT_X, 0), oy = in.getIntExtra(OUTPUT_Y, 0);
        if (in.getBooleanExtra(SCALE, false) && ox > 0 && oy > 0) {
            out = Bitmap.createScaledBitmap(out, ox, oy, true);
        }
        try (OutputStream os = new FileOutputStream(path)) {
            out.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        finish();
    }
}
