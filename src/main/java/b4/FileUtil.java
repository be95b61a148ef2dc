package b4;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class FileUtil {
    /**
     * App-private Pictures folder, created if missing; camera photos are written here.
     */
    public static String getImageDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    // copies the photo into the shared Pictures folder and tells the media scanner
    public static void saveToAlbum(Context context, File file) throws FileNotFoundException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Keeps the source name, so an album file with the same name is overwritten.
        File dest = new File(dir, file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException passes on as declared; other I/O errors turn unchecked, and
            // either way the media scan is skipped.
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
    }
}
