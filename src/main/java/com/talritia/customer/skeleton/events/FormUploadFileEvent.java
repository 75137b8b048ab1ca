package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class FormUploadFileEvent extends WebViewEvent {

    public FormUploadFileEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    public String getFieldName() {
        // Returns an empty string when the "name" argument is absent.
        return mArguments.optString("name");
    }

}
