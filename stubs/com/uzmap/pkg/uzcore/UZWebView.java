package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;

/**
 * Stand-in for the app engine's web view, not the engine: it only names the app that a module
 * runs in, by the asset folder that holds the app's widget folder (widget/config.xml). One app
 * runs per process, as on a phone.
 */
public class UZWebView {
    public final WidgetInfo widgetInfo;

    public UZWebView(File assetDir) {
        widgetInfo = new WidgetInfo(assetDir);
        UZUtility.assetDir = assetDir;
    }
}
