/*
 * Copies the current float state value into the audio preview's volume.
 */
package org.mellaza.bousai

import androidx.compose.runtime.MutableFloatState

private suspend fun syncPreviewVolume(preview: AudioPreviewController, previewVolume: MutableFloatState) {
    preview.setVolume(previewVolume.floatValue)
}
