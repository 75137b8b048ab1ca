/*
 * Marker event with no accessors of its own; handlers act on its type and base fields alone.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class QrCodeScannerEvent extends WebViewEvent {

    public QrCodeScannerEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

}
