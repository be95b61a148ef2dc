package b4;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.io.File;

import y3.AppPrefs;

public class CacheCleaner {
    /**
     * Also clears every stored preference, so the token and user id are lost.
     */
    public static void clearAll(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        AppPrefs.getInstance(context).clear();
    }

    /**
     * Children go first, since File.delete fails on a folder that is not empty; failed deletes are
     * ignored.
     */
    private static void delete(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
