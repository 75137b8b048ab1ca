/*
 * When an XWalk page finishes loading, runs the base handling and then sends a "load" event with
 * empty data into the page's JavaScript through the UI client's fireEvent.
 */
package com.talritia.customer.skeleton.web;

import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class BrownieXWalkResourceClient extends XWalkResourceClient {
    private BrownieXWalkUIClient mUIClient;

    public BrownieXWalkResourceClient(XWalkView view, BrownieXWalkUIClient uiClient) {
        super(view);
        mUIClient = uiClient;
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        super.onLoadFinished(view, url);
        mUIClient.fireEvent("load", new JSONObject());
    }
}
