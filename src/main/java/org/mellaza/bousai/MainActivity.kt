package org.mellaza.bousai

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
    // Push 通知で開かれた intent を保持（Compose の再コンポーズでクリアされないように State）。
    private var pushIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // コールドスタート時は onCreate の intent を取り込む
        pushIntent = intent
        // 地震チェックを有効化
        NotificationWorker.schedule(this)
        // Firebase Cloud Messaging を同期
        FirebasePushManager.sync(this)
        // 通知チャンネルを保存された音設定で作成
        val p = getSharedPreferences("bousai", Context.MODE_PRIVATE)
        // The defaults (sound on, "app_v5") apply when nothing is stored under these keys. The
        // channel is set up before setContent.
        NotificationWorker.ensureChannel(this, p.getBoolean("sound_on", true), p.getString("sound_uri", "app_v5"))
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Color(0xFF075985),
                )
            ) { App() }
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // setIntent で intent を更新しつつ、再コンポーズトリガーの pushIntent を更新
        intent = newIntent
        // Assigning the new intent to this state value makes any composable that reads it
        // recompose. Updating `intent` alone would not do that while the activity is already
        // running.
        pushIntent = newIntent
    }

    private fun open(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun openStrongMotionMonitor() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.k01s.bosai.go.jp/seis/")))
    }

}
