package org.mellaza.bousai

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

private val ui = mapOf(
"ja" to listOf("防災情報","日本の災害・避難情報","現在地の災害情報","登録地の災害情報","全国の災害・警報情報","現在、緊急の災害情報はありません","現在、全国で表示対象となる災害・警報情報はありません","現在地を取得","手動で地域を選択","登録地として保存","登録地を変更","登録地を削除","近くの避難場所","災害の種類を選ぶ","検索","避難場所は災害の種類や開設状況により利用できない場合があり、経路の安全も保証されません。自治体の最新公式情報と現地の指示を確認してください。","Google Mapsで経路を見る","公式原文・詳細","情報源","通知設定","重要な災害通知","災害情報の取得に失敗しました。公式情報を確認してください","位置情報が許可されませんでした。手動選択で利用できます","GPS・ネットワーク測位には誤差があり、現在地や表示位置が実際と異なる場合があります。位置情報は防災情報と避難場所検索にのみ使用し、移動履歴として保存しません。","取得中…","閉じる","発表","対応災害","距離","地域を選択"),
"en" to listOf("Disaster Information","Disaster and evacuation information for Japan","Disaster information for current location","Disaster information for saved area","Nationwide disaster and warning information","There is currently no urgent disaster information","There is currently no nationwide disaster or warning information to display","Use current location","Select area manually","Save this area","Change saved area","Delete saved area","Nearby evacuation sites","Select disaster type","Search","A site may be closed or unsuitable for the hazard, and route safety is not guaranteed. Check current local-authority information and on-site instructions.","Open route in Google Maps","Official original / details","Sources","Notification settings","Important disaster notifications","Disaster information could not be retrieved. Check official information","Location was denied. You can select an area manually","GPS and network positioning can be inaccurate, so the displayed location may differ from your actual location. Location is used only for disaster information and shelter search and is not stored as movement history.","Loading…","Close","Issued","Hazard","Distance","Select area"),
"zh-CN" to listOf("防灾信息","日本灾害与避难信息","当前位置的灾害信息","登记地区的灾害信息","全国灾害及警报信息","目前没有紧急灾害信息","目前全国没有需要显示的灾害或警报信息","获取当前位置","手动选择地区","登记此地区","更改登记地区","删除登记地区","附近的避难场所","选择灾害类型","搜索","避难场所可能因灾害类型或开放状态而无法使用，路线安全也不受保证。请确认地方政府的最新信息和现场指示。","在Google Maps中查看路线","官方原文及详情","信息来源","通知设置","重要灾害通知","无法获取灾害信息。请查看官方信息","位置权限被拒绝。可以手动选择地区","GPS和网络定位可能存在误差，显示位置可能与实际位置不同。位置仅用于防灾信息及避难场所搜索，不作为移动历史保存。","正在获取…","关闭","发布","对应灾害","距离","选择地区"),
"zh-TW" to listOf("防災資訊","日本災害與避難資訊","目前位置的災害資訊","登記地區的災害資訊","全國災害及警報資訊","目前沒有緊急災害資訊","目前全國沒有需要顯示的災害或警報資訊","取得目前位置","手動選擇地區","登記此地區","變更登記地區","刪除登記地區","附近的避難場所","選擇災害類型","搜尋","避難場所可能因災害類型或開設狀態而無法使用，路線安全亦不受保證。請確認地方政府最新資訊與現場指示。","在Google Maps查看路線","官方原文及詳情","資訊來源","通知設定","重要災害通知","無法取得災害資訊。請查看官方資訊","位置權限遭拒。可以手動選擇地區","GPS及網路定位可能有誤差，顯示位置可能與實際位置不同。位置僅用於防災資訊及避難場所搜尋，不作為移動歷史保存。","取得中…","關閉","發布","對應災害","距離","選擇地區"),
"ko" to listOf("방재 정보","일본 재난·대피 정보","현재 위치 재해 정보","등록 지역 재해 정보","전국 재해·경보 정보","현재 긴급 재해 정보가 없습니다","현재 전국에서 표시할 재해·경보 정보가 없습니다","현재 위치 가져오기","지역 직접 선택","이 지역 등록","등록 지역 변경","등록 지역 삭제","가까운 대피 장소","재난 유형 선택","검색","대피 장소는 재난 유형이나 개설 상황에 따라 이용할 수 없으며 경로 안전도 보장되지 않습니다. 지자체 최신 정보와 현장 지시를 확인하세요.","Google 지도에서 경로 보기","공식 원문·상세","정보 출처","알림 설정","중요 재해 알림","재해 정보를 가져오지 못했습니다. 공식 정보를 확인하세요","위치 권한이 거부되었습니다. 지역을 직접 선택할 수 있습니다","GPS·네트워크 측위에는 오차가 있어 표시 위치가 실제 위치와 다를 수 있습니다. 위치는 방재 정보와 대피 장소 검색에만 사용하며 이동 이력으로 저장하지 않습니다.","가져오는 중…","닫기","발표","대응 재난","거리","지역 선택")
)
/**
 * Each language list in ui must follow this key order exactly, with one entry per key (30),
 * because a key's position here selects the string in every language.
 */
private val keys = listOf("title","sub","current","saved","nation","none","noneNation","location","manual","save","change","delete","shelters","selectHazard","search","notice","maps","official","sources","settings","notify","failure","denied","permission","loading","close","updated","type","distance","area")

private val hazards = mapOf(
    "ja" to listOf("地震","津波","洪水","土砂災害","高潮","大規模火災","内水氾濫","火山・噴火"),
    "en" to listOf("Earthquake","Tsunami","Flood","Landslide","Storm surge","Large fire","Inland flooding","Volcano"),
    "zh-CN" to listOf("地震","海啸","洪水","泥石流及山体滑坡","风暴潮","大规模火灾","内涝","火山喷发"),
    "zh-TW" to listOf("地震","海嘯","洪水","土石流及山崩","暴潮","大規模火災","內水淹水","火山噴發"),
    "ko" to listOf("지진","쓰나미","홍수","토사 재해","폭풍 해일","대규모 화재","내수 침수","화산·분화")
)
/**
 * These ids are positional: hazardIds[i] names hazards[lang][i], so both lists must keep the same
 * order and length.
 */
private val hazardIds = listOf("earthquake","tsunami","flood","landslide","storm_surge","large_fire","inland_flood","volcano")

private val soundUi = mapOf(
    "ja" to listOf("通知音","端末の通知音を選ぶ","音声ファイルを選ぶ","デフォルトに戻す","通知音量を設定","防災情報 通知音（デフォルト）","音声案内","防災情報 音声案内（デフォルト）","▶ 試し聞き","■ 停止","試聴音量（確認用）","※試聴音量は実際の通知音量には影響しません","音声案内ファイルを選ぶ","防災情報 通知音","防災情報 音声案内"),
    "en" to listOf("Notification sound","Choose device notification sound","Choose audio file","Reset to default","Set notification volume","Disaster Information notification sound (default)","Voice guidance","Disaster Information voice guidance (default)","▶ Preview","■ Stop","Preview volume","Preview volume does not affect the actual notification volume.","Choose voice guidance file","Disaster Information notification sound","Disaster Information voice guidance"),
    "zh-CN" to listOf("通知声音","选择设备通知声音","选择音频文件","恢复默认","设置通知音量","防灾信息 通知声音（默认）","语音播报","防灾信息 语音播报（默认）","▶ 试听","■ 停止","试听音量（确认用）","※试听音量不会影响实际通知音量","选择语音播报文件","防灾信息 通知声音","防灾信息 语音播报"),
    "zh-TW" to listOf("通知聲音","選擇裝置通知聲音","選擇音訊檔案","恢復預設","設定通知音量","防災資訊 通知聲音（預設）","語音導引","防災資訊 音聲導引（預設）","▶ 試聽","■ 停止","試聽音量（確認用）","※試聽音量不會影響實際通知音量","選擇音聲導引檔案","防災資訊 通知聲音","防災資訊 音聲導引"),
    "ko" to listOf("알림음","기기 알림음 선택","오디오 파일 선택","기본값으로 재설정","알림 음량 설정","방재 정보 알림음(기본값)","음성 안내","방재 정보 음성 안내(기본값)","▶ 미리 듣기","■ 정지","미리 듣기 음량(확인용)","※미리 듣기 음량은 실제 알림 음량에 영향을 주지 않습니다","음성 안내 파일 선택","방재 정보 알림음","방재 정보 음성 안내")
)

private val safetyNotice = mapOf(
    "ja" to "このアプリは防災情報を提供するもので、安全を保証するものではありません。緊急時は気象庁・自治体など公的機関の最新情報を必ずご確認ください。",
    "en" to "This app provides disaster information but does not guarantee safety. In an emergency, always check the latest information from JMA, local authorities and other public agencies.",
    "zh-CN" to "本应用提供防灾信息，但不保证安全。紧急情况下，请务必确认日本气象厅、地方政府等公共机构的最新信息。",
    "zh-TW" to "本應用程式提供防災資訊，但不保證安全。緊急情況下，請務必確認日本氣象廳、地方政府等公共機關的最新資訊。",
    "ko" to "이 앱은 방재 정보를 제공하지만 안전을 보장하지 않습니다. 긴급 시에는 일본 기상청·지자체 등 공공기관의 최신 정보를 반드시 확인하세요."
)

private val referenceUi = mapOf(
    "ja" to listOf("参考リンク","米軍 JTWC 台風情報（公式）","JTWCの Z 表記はUTC（協定世界時）。日本時間は表示時刻に9時間を加えてください。","00Z → 日本時間 09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 翌日03:00","日本国内の警報・避難判断については、気象庁および自治体の最新公式情報を優先してください。"),
    "en" to listOf("Reference links","U.S. JTWC typhoon information (official)","JTWC times marked Z are UTC. Add 9 hours for Japan Standard Time.","00Z → 09:00 JST / 06Z → 15:00 / 12Z → 21:00 / 18Z → 03:00 next day","For warnings and evacuation decisions in Japan, prioritize the latest official information from JMA and local authorities."),
    "zh-CN" to listOf("参考链接","美军 JTWC 台风信息（官方）","JTWC 的 Z 表示 UTC（协调世界时）。日本时间需加9小时。","00Z → 日本时间09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 次日03:00","在日本国内判断警报及避难行动时，请优先参考日本气象厅和地方政府的最新官方信息。"),
    "zh-TW" to listOf("參考連結","美軍 JTWC 颱風資訊（官方）","JTWC 的 Z 表示 UTC（協定世界時）。日本時間須加9小時。","00Z → 日本時間09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 次日03:00","在日本國內判斷警報及避難行動時，請優先參考日本氣象廳與地方政府的最新官方資訊。"),
    "ko" to listOf("참고 링크","미군 JTWC 태풍 정보(공식)","JTWC의 Z 표기는 UTC(협정 세계시)입니다. 일본 시간은 표시 시각에 9시간을 더하세요.","00Z → 일본 시간 09:00 / 06Z → 15:00 / 12Z → 21:00 / 18Z → 다음 날 03:00","일본 국내의 경보 및 대피 판단은 일본 기상청과 지자체의 최신 공식 정보를 우선하세요.")
)

/**
 * Lookup order is the provider's display name, then the last path segment, then a fixed label, so
 * the result is never blank.
 */
private fun documentName(context:Context, uri:Uri):String =
    runCatching { context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull()?.takeIf{it.isNotBlank()}
        ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf{it.isNotBlank()} ?: "選択した音源"

/**
 * Uses the ringtone title when it is available and not blank, otherwise the document name.
 */
private fun ringtoneName(context:Context, uri:Uri):String =
    runCatching { RingtoneManager.getRingtone(context, uri)?.getTitle(context) }.getOrNull()?.takeIf{it.isNotBlank()} ?: documentName(context, uri)

private fun persistUri(context:Context, newUri:Uri, oldUri:String) {
    // The old grant is dropped before the new one is taken, so the app never keeps stale grants. A
    // failure to persist the new URI is ignored.
    releasePersisted(context, oldUri)
    runCatching {
        context.contentResolver.takePersistableUriPermission(newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

private fun releasePersisted(context:Context, value:String?) {
    // "app_v5" and "tts_default" mark built-in sounds rather than content URIs, so there is no
    // grant to release.
    if (value.isNullOrBlank() || value == "app_v5" || value == "tts_default") return
    val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return
    // Releasing a permission that is not held throws, so only a URI that is currently persisted is
    // released.
    val granted = context.contentResolver.persistedUriPermissions.any { it.uri == uri }
    if (granted) runCatching {
        context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * org.json rejects NaN and infinite doubles, so non-finite coordinates are stored as 0.0 to keep
 * the save from throwing.
 */
fun regionJson(r: Region) = JSONObject()
    .put("code",r.code).put("pc",r.prefectureCode).put("p",r.prefecture).put("n",r.name)
    .put("lat", r.lat.takeIf { it.isFinite() } ?: 0.0)
    .put("lon", r.lon.takeIf { it.isFinite() } ?: 0.0).toString()
/**
 * Null, malformed or non-object input yields null instead of throwing. Missing lat or lon reads
 * back as NaN.
 */
fun loadRegion(s:String?) = runCatching{ val o=JSONObject(s!!); Region(o.optString("code"),o.optString("pc"),o.optString("p"),o.optString("n"),o.optDouble("lat"),o.optDouble("lon")) }.getOrNull()

fun hazardName(lang:String, type:String): String {
    // Unknown types fall back to index 0, so they are shown with the earthquake label rather than
    // failing.
    val i = hazardIds.indexOf(type).takeIf { it >= 0 } ?: 0
    // A lang missing from hazards throws here; callers must pass one of the five keys.
    return hazards[lang]!![i]
}

/**
 * The first matching pair wins, so order matters: text mentioning both 地震 and 津波 becomes
 * "earthquake". Text with no match becomes "inland_flood", and this never returns storm_surge or
 * large_fire.
 */
private fun inferType(s:String): String = listOf(
    "earthquake" to listOf("earthquake","地震"), "tsunami" to listOf("tsunami","津波"),
    "volcano" to listOf("volcano","噴火","火山"), "flood" to listOf("flood","洪水"),
    "landslide" to listOf("landslide","土砂")
).firstOrNull { pair -> pair.second.any { s.contains(it, ignoreCase = true) } }?.first ?: "inland_flood"

/**
 * Japanese shows the event's own title. Other languages show only the localized hazard name,
 * inferred from title plus summary when the stored type is not a known id.
 */
private fun eventTitle(e:Event, lang:String): String =
    if (lang=="ja") e.title else hazardName(lang, e.type.takeIf { it in hazardIds } ?: inferType(e.title + e.summary))
/**
 * Non-Japanese users get a fixed generic sentence instead of the Japanese summary. A lang outside
 * these four keys throws on !!.
 */
private fun eventSummary(e:Event, lang:String): String = if (lang=="ja") e.summary else mapOf(
    "en" to "Official disaster information has been issued.",
    "zh-CN" to "已发布官方灾害信息。",
    "zh-TW" to "已發布官方災害資訊。",
    "ko" to "공식 재해 정보가 발표되었습니다."
)[lang]!!
/**
 * If the value is not a JSON array of objects, the raw string is returned unchanged. Each item
 * becomes one line, for example "area：震度" followed by the intensity label.
 */
private fun formatIntensities(value:String): String = runCatching {
    val array = JSONArray(value)
    (0 until array.length()).joinToString("\n") { index ->
        val item = array.getJSONObject(index)
        "${item.optString("area")}：震度${intensityLabel(item.optInt("intensity_code"))}"
    }
}.getOrDefault(value)

@Composable private fun Section(title:String, body:@Composable ColumnScope.()->Unit) =
    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(title, style=MaterialTheme.typography.titleLarge); body() } }

@Composable private fun RegionCard(title:String, r:Region?, events:List<Event>, lang:String, t:(String)->String, onEvent:(Event)->Unit, buttons:@Composable ()->Unit) = Section(title) {
    Text(r?.let{"${it.prefecture} ${it.name}"} ?: "—", style=MaterialTheme.typography.titleMedium)
    // Events and the empty-state text appear only once a region is set. With no region, the card
    // shows "—" and the buttons.
    if (r != null) {
        if (events.isEmpty()) Text(t("none")) else events.forEach { EventRow(it, lang, t) { onEvent(it) } }
    }
    buttons()
}

@Composable private fun EventRow(e:Event, lang:String, t:(String)->String, compact:Boolean=false, onClick:()->Unit) = OutlinedCard {
    if (compact) {
        Column(Modifier.padding(horizontal=8.dp, vertical=6.dp), verticalArrangement=Arrangement.spacedBy(2.dp)) {
            Text(eventTitle(e, lang), style=MaterialTheme.typography.titleSmall.copy(fontSize=14.sp), maxLines=2, overflow=TextOverflow.Ellipsis)
            Text(eventSummary(e, lang), style=MaterialTheme.typography.bodySmall.copy(fontSize=12.sp), maxLines=2, overflow=TextOverflow.Ellipsis)
            // In compact mode, titles and summaries are capped at two lines, and the button uses a
            // short fixed label so it fits on one line.
            TextButton(contentPadding=PaddingValues(horizontal=4.dp, vertical=0.dp), onClick=onClick){ Text("公式", style=MaterialTheme.typography.labelSmall.copy(fontSize=11.sp), maxLines=1, softWrap=false) }
        }
    } else Column(Modifier.padding(10.dp)) {
        Text(eventTitle(e, lang), style=MaterialTheme.typography.titleMedium)
        Text(eventSummary(e, lang))
        Text("${t("updated")}: ${e.published}", style=MaterialTheme.typography.bodySmall)
        // The update time appears only when the event carries one.
        if (e.updated.isNotBlank()) Text("情報更新: ${e.updated}", style=MaterialTheme.typography.bodySmall)
        Text("${t("sources")}: ${e.source}", style=MaterialTheme.typography.bodySmall)
        TextButton(onClick=onClick){ Text(t("official")) }
    }
}

@Composable private fun RegionPicker(t:(String)->String, items:List<Region>, load:()->Unit, choose:(Region)->Unit, close:()->Unit) {
    // Keyed on Unit, so the region list is requested once per dialog opening, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    var pref by remember { mutableStateOf("") }
    var pm by remember { mutableStateOf(false) }
    var mm by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Region?>(null) }
    // A newer selection cancels the pending one, so only the last pick within the delay reaches
    // choose. Picking the same region again does not restart the effect.
    LaunchedEffect(selected) {
        selected?.let { region ->
            // Short pause before passing the chosen region on
            delay(150)
            choose(region)
        }
    }
    // ps keeps the first region for each prefecture code and supplies the prefecture name. cs
    // stays empty until a prefecture is picked.
    val ps = items.distinctBy{it.prefectureCode}; val cs = items.filter{it.prefectureCode==pref}
    // The dialog has no confirm button. Choosing an entry from the area menu is what completes the
    // selection.
    AlertDialog(onDismissRequest=close, confirmButton={}, title={Text(t("area"))}, text={ Column {
        Box { OutlinedButton(onClick={pm=true}){Text(ps.firstOrNull{it.prefectureCode==pref}?.prefecture ?: t("area"))}
            DropdownMenu(expanded=pm, onDismissRequest={pm=false}){ ps.forEach{r-> DropdownMenuItem(text={Text(r.prefecture)}, onClick={pref=r.prefectureCode;pm=false})} } }
        // Disabled until a prefecture is set, so the area menu never opens empty.
        Box { OutlinedButton(enabled=pref.isNotBlank(), onClick={mm=true}){Text(t("area"))}
            DropdownMenu(expanded=mm, onDismissRequest={mm=false}){ cs.forEach{r-> DropdownMenuItem(text={Text(r.name)}, onClick={mm=false; selected=r})} } }
        TextButton(onClick=close){Text(t("close"))}
    } })
}
