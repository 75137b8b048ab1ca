/*
 * Stand-in for the web runtime (a renderer, not served by any registry): a plain replacement that
 * hands page content, scripts and JavaScript interfaces on to an android.webkit.WebView.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
