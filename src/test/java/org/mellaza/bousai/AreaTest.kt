/*
 * Drives MainActivity through Screen.launch and checks three ways the area is set: from a location
 * fix, from the manual area picker, and from the saved area. It also checks that a refused
 * permission stores nothing. Each test reads the "bousai" preferences through Screen.prefs to
 * confirm what was written. The alert rows it waits for come from the stub server that
 * Screen.launch starts.
 */
package org.mellaza.bousai

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 5 and 6: current location, the manual area picker and the saved area. */
@RunWith(AndroidJUnit4::class)
class AreaTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun locationFixIsReverseGeocodedStoredAndRefreshed() {
        Screen.launch()
        // Permissions are granted and the network provider is enabled before the button is
        // pressed. The Robolectric location manager then delivers a fix only when simulateLocation
        // is called.
        shadowOf(Screen.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = Screen.context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        compose.click("現在地を取得")
        compose.waitForIdle()
        // The fix is sent after waitForIdle, so the app's listener is registered first. Reverse
        // geocoding of these coordinates is expected to give 東京都 新宿区 with code 13104.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 35.6925; longitude = 139.7; time = System.currentTimeMillis() })
        compose.waitForText("東京都 新宿区")
        compose.waitForText("洪水注意報 東京都")
        assertTrue(Screen.prefs.getString("current", "")!!.contains("13104"))
        // gps_lat keeps all four decimals, 35.6925, stored as a string.
        assertEquals("35.6925", Screen.prefs.getString("gps_lat", null))
    }

    @Test
    fun refusedLocationShowsDeniedAndStoresNothing() {
        val scenario = Screen.launch()
        compose.click("現在地を取得")
        // The permission answer is given by calling onRequestPermissionsResult directly. It uses
        // the last request's code and a DENIED entry for each requested permission.
        scenario.onActivity { a ->
            val request = shadowOf(a).lastRequestedPermission
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        compose.waitForText("位置情報が許可されませんでした")
        assertNull(Screen.prefs.getString("current", null))
    }

    @Test
    fun manualPickReplacesTheFixAndAFailedLoadKeepsThePickerOpen() {
        // Keeps the bousai.api value that is set once the stub server starts, so it can be put
        // back after the failing load.
        val api = StubServer.start().let { System.getProperty("bousai.api") }
        // A stored GPS fix is seeded so the test can check that a manual pick removes gps_lat.
        Screen.launch("gps_lat" to "35.0", "gps_lon" to "135.0")
        // Points the API at an address the test expects to be unreachable, so opening the picker
        // shows the load error.
        System.setProperty("bousai.api", "http://127.0.0.1:9")
        compose.click("手動で地域を選択")
        compose.waitForText("災害情報の取得に失敗しました")
        // After the error the picker stays open, because its close button is still found inside a
        // dialog.
        compose.onNode(hasText("閉じる") and hasAnyAncestor(isDialog())).assertExists()
        compose.click("閉じる")
        System.setProperty("bousai.api", api)
        compose.click("手動で地域を選択")
        compose.pickArea("ja", "東京都", "新宿区")
        compose.waitForText("東京都 新宿区")
        compose.waitForText("洪水注意報 東京都")
        assertTrue(Screen.prefs.getString("current", "")!!.contains("13104"))
        // A manual pick clears the stored fix, so gps_lat is gone.
        assertNull(Screen.prefs.getString("gps_lat", null))
    }

    @Test
    fun savedAreaIsSavedKeptOnRestartAndDeleted() {
        // use closes the first scenario before the second launch, so the restart has to read the
        // area back from preferences.
        Screen.launch().use {
            compose.click("登録地として保存")
            compose.pickArea("ja", "大阪府", "堺市")
            compose.waitForText("大阪府 堺市")
            compose.waitForText("土砂災害警戒情報 大阪府 堺市")
        }
        Screen.launch().use {
            // A stored area alone is refreshed at the start.
            compose.waitForText("土砂災害警戒情報 大阪府 堺市")
            compose.click("登録地を変更")
            compose.click("閉じる")
            compose.click("登録地を削除")
            // Deletion is checked by waiting up to five seconds until no node shows the area name.
            // Then the "saved" key must be absent.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("大阪府 堺市")).fetchSemanticsNodes().isEmpty() }
            assertNull(Screen.prefs.getString("saved", null))
        }
    }
}
