/*
 * Cleans up when a Compose disposable effect ends: it detaches the lifecycle observer from its
 * owner and then stops the audio preview.
 */
package org.mellaza.bousai

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class DisposePreviewObserver(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver, private val preview: AudioPreviewController) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        preview.stop()
    }

}
