/*
 * Suspending wrapper that passes every language, status, region, event-list and detail state
 * holder unchanged to MainActivity.refresh.
 */
package org.mellaza.bousai

import androidx.compose.runtime.MutableState

private suspend fun refreshAll(
    lang: MutableState<String>,
    status: MutableState<String>,
    activity: MainActivity,
    current: MutableState<Region?>,
    saved: MutableState<Region?>,
    all: MutableState<List<Event>>,
    ce: MutableState<List<Event>>,
    se: MutableState<List<Event>>,
    detail: MutableState<Event?>,
) {
    MainActivity.refresh(lang, status, activity, current, saved, all, ce, se, detail)
}
