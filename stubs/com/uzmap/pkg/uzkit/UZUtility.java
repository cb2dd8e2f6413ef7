package com.uzmap.pkg.uzkit;

import com.uzmap.pkg.uzcore.WidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the app engine's path and file helpers, not the engine.
 */
public class UZUtility {
    private static final String ASSET = "file:///android_asset/";
    /** The running app's asset folder, set when the engine opens the app. */
    public static File assetDir;

    /**
     * widget://x becomes file:///android_asset/widget/x, fs://x a file in the app's storage
     * folder; other paths stay as given.
     */
    public static String makeRealPath(String path, WidgetInfo widgetInfo) {
        if (path.startsWith("widget://")) return ASSET + "widget/" + path.substring("widget://".length());
        if (path.startsWith("fs://")) return new File(widgetInfo.fsDir, path.substring("fs://".length())).getPath();
        return path;
    }

    /** Opens an asset that makeRealPath named, from the app's asset folder. */
    public static InputStream guessInputStream(String realUrl) throws IOException {
        return new FileInputStream(new File(assetDir, realUrl.substring(ASSET.length())));
    }

    /** An existing folder for cache files, ending in a separator. */
    public static String getExternalCacheDir() {
        return new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator;
    }
}
