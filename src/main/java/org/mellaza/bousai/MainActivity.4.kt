package org.mellaza.bousai

import androidx.activity.ComponentActivity
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    // Top app bar with the translated title and a menu to switch the language.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun appBarContent(langDelegate: MutableState<String>) {
        // menuOpen is remembered only while this bar stays composed and starts closed again after
        // that.
        TopAppBar(
            title = {
                Text(`App$t`(langDelegate, "title"))
            },
            actions = {
                var menuOpen by remember { mutableStateOf(false) }
                TextButton(onClick = { menuOpen = true }) {
                    // Shows the stored code, not the label, so it stays short for any chosen
                    // language.
                    Text(langDelegate.value)
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false }
                ) {
                    // Each code here becomes langDelegate's value, and the button shows that raw
                    // code, so "zh-CN" appears rather than its label. Picking the current language
                    // stores an equal string, which by default triggers no recomposition.
                    listOf(
                        "ja" to "日本語",
                        "en" to "English",
                        "zh-CN" to "简体中文",
                        "zh-TW" to "繁體中文",
                        "ko" to "한국어"
                    ).forEach { (code, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                langDelegate.value = code
                                menuOpen = false
                            }
                        )
                    }
                }
            }
        )
    }
}
