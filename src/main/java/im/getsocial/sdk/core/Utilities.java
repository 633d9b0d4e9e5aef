/*
 * Provides stateless static helpers used across the SDK. The bitmap helpers decode, downsample and
 * scale images, recycling intermediates. The file and stream helpers open paths or assets, copy
 * fonts through a temporary cache file and write or read whole streams. Apart from closeQuietly,
 * each helper works alone, and each one states which streams it closes itself.
 */
package im.getsocial.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for strings, hashing, JSON maps, bitmaps, files and streams.
 */
public class Utilities {

    private static final String TAG = "Utilities";

    public static boolean isStringNullOrEmpty(String string) {
        // A string of only spaces counts as non-empty.
        return string == null || string.length() == 0;
    }

    /**
     * SHA-1 over the UTF-8 bytes, as 40 lower-case hex characters.
     */
    public static String sha1(String string) {
        try {
            // Every Java platform must provide SHA-1, so the catch is not expected to run. If it
            // does, it rethrows unchecked.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into 0–255, so each byte gives exactly two hex
                // digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Primitives are taken with getAsString, anything else as its JSON text. A null object gives
     * an empty map.
     */
    public static Map<String, String> jsonObjectToMap(JsonObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            // Primitives give their plain text: the string "a" maps to a, not "a" in quotes.
            // Nested objects, arrays and JSON null give their JSON text, such as {"b":1} or null.
            map.put(entry.getKey(), value != null && value.isJsonPrimitive() ? value.getAsString() : String.valueOf(value));
        }
        return map;
    }

    public static JsonObject mapToJsonObject(Map<String, String> map) {
        return GsonHelper.createJsonObjectFromGenericMap(map);
    }

    public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The whole compressed image is held in memory before encoding. PNG ignores the quality
        // value.
        bitmap.compress(format, quality, outputStream);
        // NO_WRAP keeps the result on a single line with no line breaks.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes data scaled to exactly width x height, or returns null. The boolean is the filter
     * flag of Bitmap.createScaledBitmap (smooth scaling); GetImage passes true for avatars.
     */
    public static Bitmap getBitmapFromBlob(byte[] data, int width, int height, boolean filter) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Data that cannot be decoded leaves the size at or below zero, so the method returns null
        // before any pixel decode.
        if (options.outWidth <= 0 || options.outHeight <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        // Subsample while the image stays at least twice the target size, to save memory.
        int sampleSize = 1;
        // For example, a 1000×800 image aimed at 200×200 gives 2 (500×400), then 4 (250×200), then
        // stops at 8 (125 < 200). It decodes at about 250×200 and scales down to 200×200.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // A fresh Options object turns inJustDecodeBounds off, so this pass decodes pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return decoded == null ? null : scale(decoded, width, height, filter);
    }

    /**
     * Decodes the stream and closes it. Width or height below 1 (callers pass -1, -1) keeps the
     * natural size. Null on failure.
     */
    public static Bitmap getBitmapFromStream(InputStream inputStream, int width, int height) {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // Without a usable size, the decoded bitmap is returned at its natural size, or null
            // if decoding failed.
            if (bitmap == null || width <= 0 || height <= 0) {
                return bitmap;
            }
            return scale(bitmap, width, height, true);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Returns the input when its size already matches. Otherwise the input is recycled, so callers
     * must not use it afterwards; here it is always a freshly decoded bitmap.
     */
    private static Bitmap scale(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        // createScaledBitmap may return its input unchanged, and recycling it then would destroy
        // the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * An existing absolute file path opens that file; anything else is opened as the app asset
     * basePath + path. Null when neither exists.
     */
    public static InputStream getFileInputStream(String path, String basePath) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        try {
            // Relative paths, missing files and directories fall through to the app's assets.
            if (file.isAbsolute() && file.isFile()) {
                return new FileInputStream(file);
            }
            Context context = GetSocial.getApplicationContext();
            if (context == null) {
                return null;
            }
            // basePath is joined directly to path, so it needs its own trailing separator: "ui/" +
            // "a.png" opens ui/a.png.
            return context.getAssets().open((basePath == null ? "" : basePath) + path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the font to a cache file and loads it from there; closes the stream. Null on failure.
     */
    public static Typeface getTypefaceFromStream(InputStream inputStream) {
        File file = null;
        try {
            // A uniquely named temporary file keeps concurrent loads apart. Any failure here,
            // including a missing application context, ends in the catch and returns null.
            file = File.createTempFile("typeface", ".ttf", GetSocial.getApplicationContext().getCacheDir());
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                outputStream.close();
            }
            return Typeface.createFromFile(file);
        } catch (Exception e) {
            Log.w(TAG, e, "Unable to load typeface");
            return null;
        } finally {
            closeQuietly(inputStream);
            // The loaded font keeps its own mapping, so the file is no longer needed.
            if (file != null) {
                file.delete();
            }
        }
    }

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /**
     * Writes the bitmap as a JPEG to the external cache (or files) dir and returns its file Uri,
     * or null.
     */
    public static Uri getUriForBitmap(Context context, Bitmap bitmap) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null || bitmap == null) {
            return null;
        }
        // The name is fixed, so each call overwrites the previous image, and an earlier Uri then
        // points to the newest image.
        File file = new File(dir, "shared_image.jpg");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // A failed compress returns null, after the stream is closed in finally.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    return null;
                }
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, e, "Unable to write image file");
            return null;
        }
        return Uri.fromFile(file);
    }

    public static String urlEncode(String string) {
        if (string == null) {
            // null becomes an empty string. Spaces encode as "+".
            return "";
        }
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the default-charset bytes of string in chunks of bufferSize, then flushes and closes.
     */
    public static void writeStream(OutputStream outputStream, String string, int bufferSize) throws IOException {
        // Uses the platform default charset, not a fixed one.
        byte[] bytes = string.getBytes();
        try {
            // For example, 10 bytes with bufferSize 4 are written as 4, 4 and 2. The stream is
            // closed even if a write fails.
            for (int offset = 0; offset < bytes.length; offset += bufferSize) {
                outputStream.write(bytes, offset, Math.min(bufferSize, bytes.length - offset));
            }
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * The stream is closed whether or not the write succeeds.
     */
    public static void writeStream(OutputStream outputStream, byte[] data) throws IOException {
        try {
            outputStream.write(data);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads until end of stream. A stream that never ends blocks here.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }

    public static float convertToPixels(Context context, float dp) {
        // Converts dp to pixels using the display density: 16 dp at density 2.0 gives 32.0f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static void closeQuietly(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            // Nothing left to do with the stream.
        }
    }
}
