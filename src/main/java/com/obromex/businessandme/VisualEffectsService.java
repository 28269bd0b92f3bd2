package com.obromex.businessandme;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides general helper functions for conversion etc.
 */
public class VisualEffectsService {

    public static final int INVALID_WIDTH = 0;

    /**
     * This pattern has no fractional seconds, so string_to_date cuts them off before it parses.
     */
    private static SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private static SimpleDateFormat display_date_format = new SimpleDateFormat("dd.MM.yyyy");

    private static SimpleDateFormat gr_date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private static SimpleDateFormat display_date_time_format = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private static int display_width = 0;


    public static synchronized String date_to_string(Date date) {
        return (date == null ? "" : date_format.format(date));
    }

    public static String date_time_to_gym_realm_string(Date date) {
        return (date == null ? "" : gr_date_format.format(date));
    }

    public static String date_time_to_display_string(Date date) {
        return (date == null ? "" : display_date_time_format.format(date));
    }

    public static String date_to_display_string(Date date) {
        return (date == null ? "" : display_date_format.format(date));
    }

    public static synchronized Date string_to_date(String date_string) throws ParseException {
        // Null input gets a fixed fallback Date instead of a ParseException.
        if (date_string == null) return new Date(2000 - 1900, 0, 1);

        // Everything from the first dot onward is dropped, including fractional seconds and
        // anything after them.
        if (date_string.contains(".")) {
            date_string = date_string.substring(0, date_string.indexOf("."));
        }

        // strip a leading quote
        if (date_string.startsWith("\"")) {
            date_string = date_string.substring(1);
        }

        // DateFormat.parse stops once the pattern is matched, so trailing text such as a closing
        // quote is ignored. A ParseException is thrown only when the start of the string does not
        // match.
        return date_format.parse(date_string);
    }


    /**
     * Convert the bitmap into a byte stream
     */
    public static byte[] bitmap_to_bytes(Bitmap bitmap) {
        byte[] bytes = null;

        // Null in gives null out, never an empty array.
        if (bitmap == null) return bytes;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // discards alpha not supported by jpeg
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        bytes = stream.toByteArray();
        return bytes;
    }

    /**
     * Returns a scaled bitmap to given width. Bitmap is automatically scaled maintaining aspect ratio for height.
     *
     * @param bitmap Bitmap to be scaled
     * @param width Base width for scaling
     * @return scaled Bitmap; final height is derived from original aspect ratio
     */
    public static Bitmap scale_bitmap_to_width(Bitmap bitmap, int width) {
        float f_width = width;
        float f_height = 0.0f;

        float w  = bitmap.getWidth();
        float h  = bitmap.getHeight();

        // Example: an 800x600 bitmap scaled to width 400 gives a ratio of 2.0 and a height of 300.
        // The cast truncates, and createScaledBitmap needs both sizes to be positive.
        float ratio = w / f_width;
        f_height = h / ratio;

        // Filter off means nearest-neighbour sampling.
        Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bitmap, (int)f_width, (int)f_height, false);

        return scaled_bitmap;
    }

    public static Bitmap scale_bitmap_to_height(Bitmap bitmap, int height) {
        float f_height = height;
        float f_width = 0.0f;

        float w  = bitmap.getWidth();
        float h  = bitmap.getHeight();

        // This mirrors scale_bitmap_to_width with the axes swapped: 600x800 to height 400 gives a
        // width of 300.
        float ratio = h / f_height;
        f_width = w / ratio;

        Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bitmap, (int)f_width, (int)f_height, false);

        return scaled_bitmap;
    }

    // Not implemented; always returns null
    public static Bitmap crop_bitmap_to_square(Bitmap original) {


        return null;
    }

    /**
     * Get height of bitmap when scaled to the width of the current display
     * @param original original image
     * @return scaled height, or 0 if no image is given
     */
    public static int get_height_of_bitmap(Bitmap original) {
        if (original == null) return 0;

        // With no activity this is 0, so the ratio is Infinity and the result is 0. Example: a
        // 1000x500 image on a 720-wide display gives a ratio of about 1.39 and a height of 360.
        double display_width = VisualEffectsService.get_display_width();
        double display_height;

        double image_width = original.getWidth();
        double image_height = original.getHeight();

        double ratio = image_width / display_width;
        display_height = image_height / ratio;

        return (int) display_height;

    }

    /**
     * Get height of bitmap with limit to given width and resource info
     * @param resource The resource id of the image
     * @param r Resource object containing image
     * @param limit_to_width Limit for scaling width
     * @return scaled height
     */
    public static int get_height_of_bitmap(int resource, Resources r, int limit_to_width) {

        double display_width = get_display_width();
        // The floor of 320 is applied first and the limit after it, so a limit below 320 still
        // wins. A 1080 display with a limit of 600 uses 600.
        display_width = Math.min(limit_to_width, display_width >= 320 ? display_width : 320);
        double display_height;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated for this measurement.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, resource, options);

        double image_width = options.outWidth;
        double image_height = options.outHeight;

        double ratio = image_width / display_width;
        display_height = image_height / ratio;

        return (int) display_height;
    }


    public static int get_height_of_bitmap(byte[] bytes) {
        int display_width;
        double display_height = 0;

        if (bytes != null) {
            int REQUIRED_SIZE = 320;

            // decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // default width is 320px for image to fit width of portrait screen
            display_width = VisualEffectsService.get_display_width();
            // This also covers the 0 returned before the activity exists.
            display_width = display_width >= REQUIRED_SIZE ? display_width : REQUIRED_SIZE;

            double image_width = options.outWidth;
            double image_height = options.outHeight;

            double ratio = image_width / display_width;
            display_height = image_height / ratio;
        }

        // Null bytes give 0.
        return (int) display_height;
    }

    /**
     * Convert a given byte stream to a bitmap
     * Scale down
     */
    public static Bitmap bytes_to_bitmap(byte[] bytes) {
        Bitmap decoded_bitmap = null;

        // decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // default width is 320px for image to fit width of portrait screen
        int REQUIRED_SIZE = 320;
        int new_width = REQUIRED_SIZE;

        int display_width = VisualEffectsService.get_display_width();
        if (display_width >= REQUIRED_SIZE) new_width = display_width;

        // Find the correct scale value. It should be the power of 2.
        float scale = 1.0f;
        int  orig_width = options.outWidth;
        // Example: an original width of 2000 against 720 goes through 1, 2 and 4, and stops at 4
        // because 500 <= 720. The decoded width is never above new_width.
        while(orig_width / scale > new_width) {
            scale *= 2;
        }

        // Decode bitmap with inSampleSize set to perform subsampling during decode
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = (int)scale;

        decoded_bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options2);

        return decoded_bitmap;
    }

    /**
     * Convert a resource image to a Bitmap scaled to max_width
     * @param resource The resource id of the image to load
     * @param resources Resource object containing image
     * @param max_width Limit for scaling width
     * @return Down-sampled bitmap based on max width
     */
    public static Bitmap resource_to_bitmap(int resource, Resources resources, int max_width) {
        Bitmap decoded_bitmap;

        // decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resource, options);

        int display_width = VisualEffectsService.get_display_width();

        // default width is 320px (QVGA) for image to fit width of portrait screen
        int REQUIRED_SIZE = 320;

        // if the display is larger, use this instead
        int new_width = display_width >= REQUIRED_SIZE ? display_width : REQUIRED_SIZE;

        // if the limit is lower than display width, use this instead
        new_width = Math.min(max_width, new_width);

        // scale value from integer division of original width by target width
        int  orig_width = options.outWidth;
        // Example: 2000 / 720 gives 2, so the decoded width is 1000. A result of 0 or 1 decodes at
        // full size. BitmapFactory rounds other values down to a power of two.
        float scale = orig_width / new_width;

        // Decode bitmap with inSampleSize set to perform subsampling during decode
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = (int)scale;

        decoded_bitmap = BitmapFactory.decodeResource(resources, resource, options2);

        return decoded_bitmap;
    }


    public static int get_display_width() {
        // Returns 0 until the activity instance is set. The 0 is not cached, so later calls look
        // again.
        if (BusinessAndMeActivity.instance == null) return 0;

        // After the first nonzero read the width stays fixed for the life of the process, even if
        // the display changes.
        if (display_width != 0) return display_width;

        Display display = BusinessAndMeActivity.instance.getWindowManager().getDefaultDisplay();
        display_width = display.getWidth();
        return display_width;
    }

    public static boolean is_null_or_empty(String string) {
        // The literal text "null" counts as empty only when it is untrimmed and exactly that
        // string.
        return (string == null || string.trim().length() == 0 || "null".equals(string));
    }

    /**
     * Show given message as toast, posted to the main UI thread
     * @param activity context for the toast
     * @param message text to show
     */
    public static void show_toast_message(final Activity activity, final String message){

        // Posting to the main looper lets background threads call this. The toast appears after
        // this method returns.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                t.show();
            }
        });

    }

    public static Bitmap darken_bitmap(Bitmap original) {
        Bitmap bmp = null;

        if (original == null) return bmp;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        int h = original.getHeight();
        // Drawing onto a new ARGB_8888 copy leaves the original untouched and gives the canvas a
        // mutable target.
        bmp = Bitmap.createBitmap(original.getWidth(), h, conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(original, 0, 0, null); // left, top

        Rect r = new Rect(0, 0, original.getWidth(), h);
        Paint paint = new Paint();
        // semi-transparent black
        int color = Color.argb(106, 0, 0, 0);
        paint.setColor(color);
        // paint rectangle based on alpha value from above
        canvas.drawRect(r, paint);

        return bmp;
    }


}
