package b4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class BitmapUtil {
    /**
     * Gives null when the content is no image, as BitmapFactory does; read errors come out as
     * UncheckedIOException.
     */
    public static Bitmap decode(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Any other type, null included, counts as jpg.
     */
    public static String getImageType(Context context, Uri uri) {
        return "image/png".equals(context.getContentResolver().getType(uri)) ? "png" : "jpg";
    }
}
