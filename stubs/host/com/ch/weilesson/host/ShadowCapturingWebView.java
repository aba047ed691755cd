/*
 * Stand-in for the WebView's page renderer, which Robolectric does not have (its capturePicture()
 * gives null): a Robolectric shadow whose capturePicture() gives an empty Picture of the view's
 * measured size (Robolectric's WebView is measured but never given a frame), so that SnapActivity
 * can save the page as the lesson's background. Named in src/test/resources/robolectric.properties,
 * for the tests and the start alike.
 */
package com.ch.weilesson.host;

import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowCapturingWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        // Records nothing, unlike a real WebView's capture of the page.
        picture.beginRecording(webView.getMeasuredWidth(), webView.getMeasuredHeight());
        picture.endRecording();
        return picture;
    }
}
