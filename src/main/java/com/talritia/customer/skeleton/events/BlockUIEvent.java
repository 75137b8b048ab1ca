package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class BlockUIEvent extends WebViewEvent {

    public BlockUIEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Get whether to block UI modal or not.
     *
     * @return True if modal shall be used.
     */
    public boolean getModal() {
        // The UI block is modal unless "modal" is explicitly false. A missing key counts as true.
        return getArguments().optBoolean("modal", true);
    }

}
