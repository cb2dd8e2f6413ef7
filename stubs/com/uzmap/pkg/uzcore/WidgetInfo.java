package com.uzmap.pkg.uzcore;

import java.io.File;

/**
 * Stand-in for the app engine's widget info, not the engine: where the app's files lie.
 */
public class WidgetInfo {
    /** The folder that holds the widget folder. */
    public final File assetDir;
    /** The app's storage folder, which fs:// paths name. */
    public final File fsDir;

    WidgetInfo(File assetDir) {
        this.assetDir = assetDir;
        this.fsDir = new File(assetDir, "fs");
    }
}
