package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.WidgetInfo;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app engine's module base class, not the engine: it gives a module the app's
 * feature values from widget/config.xml and the app's widget info.
 */
public class UZModule {
    private final WidgetInfo widgetInfo;

    public UZModule(UZWebView webView) {
        widgetInfo = webView.widgetInfo;
    }

    /**
     * The value of &lt;param name="name"&gt; in &lt;feature name="feature"&gt; of the app's
     * config.xml, or null when there is none.
     */
    public String getFeatureValue(String feature, String name) {
        try {
            File config = new File(widgetInfo.assetDir, "widget/config.xml");
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
                    .getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element element = (Element) features.item(i);
                if (!feature.equals(element.getAttribute("name"))) continue;
                NodeList params = element.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element param = (Element) params.item(j);
                    if (name.equals(param.getAttribute("name"))) return param.getAttribute("value");
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the app's config.xml", e);
        }
    }

    public WidgetInfo getWidgetInfo() {
        return widgetInfo;
    }
}
