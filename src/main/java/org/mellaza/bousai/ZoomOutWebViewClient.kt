/*
 * WebView client that zooms the view out two steps after each page finishes loading.
 */
package org.mellaza.bousai

import android.webkit.WebView
import android.webkit.WebViewClient

private class ZoomOutWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Posting defers both zoom steps until the current callback has returned.
        view.post {
            view.zoomOut()
            view.zoomOut()
        }
    }
}
