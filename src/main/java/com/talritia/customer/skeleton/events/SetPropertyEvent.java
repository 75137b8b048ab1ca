/*
 * Carries a name and value pair to set, both read from the arguments as strings that are empty
 * when absent.
 */
package com.talritia.customer.skeleton.events;

import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class SetPropertyEvent extends WebViewEvent {

    public SetPropertyEvent(XWalkView webView, String name, JSONObject arguments) {
        super(webView, name, arguments);
    }

    /**
     * Property name.
     *
     * @return The name.
     */
    @Override
    public String getName() {
        // Overrides the base name, so callers get the property name from the arguments rather than
        // the event name given to the constructor.
        return mArguments.optString("name");
    }

    /**
     * Value.
     *
     * @return The value.
     */
    public String getValue() {
        return mArguments.optString("value");
    }


}
