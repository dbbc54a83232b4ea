/*
 * Supplies the app's localized legal pages, each as a LegalDocument built from a title and a list
 * of heading-to-body text pairs. legalDocument is the entry point. It picks a builder by exact
 * language code, sending Japanese and every unrecognized code to japaneseLegal and the four other
 * codes through translatedLegal. The Japanese builder writes its titles as literals, while
 * translatedLegal takes its titles from legalLabels by position, so the label order and the kind
 * order must stay aligned. The support address in CONTACT is embedded in the contact, terms and
 * privacy texts of every language, so changing it here updates all of them.
 */
package org.mellaza.bousai

/**
 * Kept in one private constant so the address exists in one place. String templates written as
 * "$CONTACT" embed it in the translated and Japanese texts, and the Japanese contact page uses it
 * as a whole section body.
 */
private const val CONTACT = "support@app-contact.example"
/**
 * Returns six labels in a fixed order: terms, disclaimer, privacy, sources, contact, safety
 * information. translatedLegal reads the first five by index, so reordering this list changes page
 * titles. Matching is exact, so "zh" or "en-US" gets the Japanese list. The Japanese titles in
 * japaneseLegal repeat entries 0 to 4 of the default list word for word, so a change to one should
 * be mirrored in the other.
 */
fun legalLabels(lang: String) = when (lang) {
  "en" -> listOf("Terms of Use","Disclaimer","Privacy Policy","Sources","Contact / Report incorrect information","Safety information")
  "ko" -> listOf("이용약관","면책 사항","개인정보 처리방침","정보 출처","문의·오류 정보 신고","안전 안내")
  "zh-CN" -> listOf("使用条款","免责声明","隐私政策","信息来源","联系／报告错误信息","安全须知")
  "zh-TW" -> listOf("使用條款","免責聲明","隱私權政策","資訊來源","聯絡／回報錯誤資訊","安全須知")
  else -> listOf("利用規約","免責事項","プライバシーポリシー","情報源","お問い合わせ・誤情報報告","安全に関する重要事項")
}
/**
 * Dispatches on the same exact codes as legalLabels; anything else, including an empty or regional
 * code, yields Japanese text. kind is passed through untouched, so each builder decides how
 * unknown kinds are handled, and both builders send them to the contact page. Example:
 * legalDocument("privacy", "fr") returns the Japanese privacy policy.
 */
fun legalDocument(kind: String, lang: String): LegalDocument = when (lang) {
  "en" -> englishLegal(kind); "ko" -> koreanLegal(kind)
  "zh-CN" -> simplifiedLegal(kind); "zh-TW" -> traditionalLegal(kind); else -> japaneseLegal(kind)
}
/**
 * Japanese is the full-length version: terms has fifteen sections, a numbered clause list plus a
 * closing entry, while the translations condense the same material into fewer sections, so section
 * counts differ between languages. Kinds other than terms, privacy, disclaimer and sources,
 * including "contact" and unknown values, reach the else branch and get the contact page, whose
 * first section body is the bare address.
 */
private fun japaneseLegal(kind: String) = when(kind) {
 "terms" -> LegalDocument("利用規約", listOf("1. サービスの目的" to "防災情報（以下「本サービス」）は、公的機関等が提供する防災情報を利用者が確認しやすい形で案内する民間の情報提供サービスです。本サービスは公的機関ではなく、安全、災害の不発生または避難の要否を判定・保証するものではありません。","2. 利用上の基本事項" to "利用者は、このアプリだけを唯一の情報源または避難判断手段とせず、緊急時には気象庁、国・自治体、消防、警察その他の公的機関の最新情報、現地の状況および指示を確認してください。生命・身体に差し迫った危険がある場合は119番・110番等の緊急通報を利用してください。","3. 情報の性質" to "情報の正確性、完全性、最新性、即時性、継続的な提供を保証しません。情報提供元、通信、サーバー、加工・配信処理等により、遅延、欠落、重複、誤差または取得不能が生じる場合があります。表示される発表時刻・更新時刻・取得時刻は意味が異なります。","4. 通知" to "災害通知は必ず届くものではありません。通信状態、Androidの通知・省電力・バックグラウンド設定、OSや端末メーカーの仕様、サーバー・ネットワーク・外部情報源の障害や遅延等により、遅延または不達となる場合があります。通知だけに依存しないでください。","5. 位置情報" to "GPSやネットワーク測位には誤差があり、現在地や表示地域が実際と異なる場合があります。位置情報に基づく情報や避難場所の表示は参考として、公的情報と周囲の状況を確認してください。","6. 避難場所・経路" to "表示地点が必ず開設中、利用可能または当該災害に適合すること、ならびに外部地図の経路が安全・通行可能であることを保証しません。対象災害、開設状況、危険区域、経路は変化するため、自治体等の最新情報と現地の指示を優先してください。","7. 外部サービス" to "外部サイト・外部サービスには各提供者の利用条件とプライバシーポリシーが適用されます。本サービスは外部サービスの内容、可用性または安全性を保証しません。利用許可が未確認のコンテンツは転載・埋め込みを行わず、公式ページへのリンクとして案内します。","8. サービスの変更・停止" to "保守、障害、法令・提供条件の変更その他の必要がある場合、事前の通知なく本サービスの全部または一部を変更・中断・終了する場合があります。ただし、利用者への影響を考慮し、可能な範囲で案内します。","9. 禁止事項" to "法令違反、不正アクセス、過度な負荷、情報やプログラムの不正改変、第三者の権利侵害、運営妨害、本サービスを誤認させる再配布その他不適切な行為を禁止します。","10. 知的財産権" to "本サービス固有の文章、構成、プログラム等の権利は運営者または正当な権利者に帰属します。公的機関・第三者の情報、名称、データ等は各権利者に帰属し、それぞれの利用条件に従います。","11. 責任" to "運営者は合理的な範囲で安全性と情報品質の維持に努めますが、本サービスの性質上回避できない遅延、欠落、誤差、停止等について保証しません。本条は、運営者の故意または重過失による責任、消費者契約法その他の適用法令により制限できない責任を免除するものではありません。","12. 規約変更" to "法令、機能または運用の変更に応じて本規約を変更する場合があります。重要な変更は本サービス上で分かりやすく案内します。変更後の規約は掲載時または案内した日から適用します。","13. 準拠法・裁判管轄" to "本規約は日本法に準拠します。紛争については、適用法令上認められる範囲で日本の裁判所を管轄裁判所とします。消費者に認められる法定の権利を妨げません。","14. お問い合わせ" to "不具合、誤情報、リンク切れ、通知または避難場所情報の問題は $CONTACT へご連絡ください。緊急通報には使用しないでください。","制定日" to "2026年8月16日"))
 "privacy" -> LegalDocument("プライバシーポリシー", listOf("取得・利用する情報" to "利用者が現在地取得を実行した場合の緯度・経度、選択した現在地地域・登録地、言語・通知・通知音・音声案内・試聴音量等の設定、通知済み情報IDを扱います。アカウント、氏名、電話番号、連絡先一覧は取得しません。","位置情報の目的と保存" to "緯度・経度は現在地域の判定と近隣避難場所検索に使用します。移動履歴として継続的に収集・蓄積しません。Androidでは最後に取得した座標と地域を端末内に保存し、手動で地域を選ぶと座標を削除します。Webでは座標をブラウザ保存せず、その画面の処理中のみ保持します。","サーバーへの送信" to "現在地判定・避難場所検索時に緯度・経度、地域情報、災害種別が本サービスのサーバーへ送信されます。現在地判定では国土地理院リバースジオコーダへ座標を送信します。これらを位置履歴データベースとして保存しません。通常のアクセスに伴い、IPアドレス、日時、リクエストURL、端末・ブラウザ情報等がホスティング環境のアクセス／障害ログに記録される場合があります。","端末内の保存" to "Androidの現在地域、登録地、各種設定、通知済みID、選択音源の参照権限は端末内に保存します。Webの登録地と言語はブラウザのローカルストレージに保存します。選択した音声ファイルそのものを本サービスのサーバーへ送信しません。","第三者提供・外部サービス" to "法令に基づく場合を除き、運営者が保有する利用者情報を第三者へ販売・提供しません。国土地理院、Google Maps等の外部サービスへ移動した場合、各提供者の方針が適用されます。","保存期間と削除" to "端末・ブラウザ内の情報は、利用者が登録地を削除する、設定を戻す、アプリデータやブラウザデータを削除する、またはアプリをアンインストールするまで保存されます。サーバーの運用ログはセキュリティ確保・障害対応に必要な期間、ホスティング環境の設定に従って保持後削除されます。","お問い合わせ・変更" to "プライバシーに関する問い合わせは $CONTACT へお願いします。本方針を変更する場合、重要な変更は本サービス上で案内します。制定日：2026年8月16日"))
 "disclaimer" -> LegalDocument("免責事項", listOf("このアプリだけを頼りにしないでください" to "本サービスは防災情報を確認するための補助手段です。安全や避難不要を示すものではありません。緊急時は公的機関の最新情報と現地の状況・指示を優先してください。","情報・通知" to "外部情報源や通信・サーバーの障害、更新間隔等により、情報が遅れる、取得できない、欠ける場合があります。通知は通信状態、端末設定、省電力、バックグラウンド制限、OS・メーカー仕様等により遅延または届かない場合があります。","現在地・避難場所" to "測位誤差により現在地や表示地域が実際と異なる場合があります。避難場所の開設・利用可否・災害適合性や経路の安全性は変化します。自治体等の最新情報と現地表示を確認してください。","責任について" to "運営者は合理的な範囲で改善と安全対策に努めます。本免責事項は、運営者の故意または重過失による責任や、消費者契約法その他の法令上免除できない責任を排除するものではありません。"))
 "sources" -> LegalDocument("情報源", listOf("災害情報" to "気象庁 防災情報XML。発表時刻、更新時刻が提供される場合は区別して表示します。","避難場所・地域" to "国土地理院、内閣府、消防庁が公開する指定緊急避難場所・指定避難所データ、および国土地理院リバースジオコーダ。データ取得日を情報自体の更新日時と混同しません。","公式リンク" to "気象庁、国土交通省、内閣府、消防庁、自治体、防災科研、米軍JTWC等の公式ページ。強震モニタは防災科研の表示許可に基づき、公式画面をアプリ内で表示します。",))
 else -> LegalDocument("お問い合わせ・誤情報報告", listOf("連絡先" to CONTACT,"報告できる内容" to "表示情報の誤り、リンク切れ、避難場所情報、通知の問題、その他の不具合をお知らせください。確認対象の画面、地域、発生日時、端末・OS、再現手順を、個人情報を含めすぎない範囲で記載してください。","緊急時" to "この窓口は緊急対応用ではありません。生命・身体に危険がある場合は消防・救急119番、警察110番や自治体の緊急窓口を利用してください。"))
}
/**
 * Each of these four wrappers fixes one language code for translatedLegal. Because they are
 * private, those four codes are the only ones it is called with from this file, and each has its
 * own branch there.
 */
private fun englishLegal(kind:String)=translatedLegal(kind,"en")
private fun simplifiedLegal(kind:String)=translatedLegal(kind,"zh-CN")
private fun traditionalLegal(kind:String)=translatedLegal(kind,"zh-TW")
private fun koreanLegal(kind:String)=translatedLegal(kind,"ko")
/**
 * Builds a translated page in two lookups: t holds the labels for lang, and d maps each of the
 * five kinds to that language's sections. Only the branch matching lang is evaluated, so just one
 * language's map is constructed per call. The else branch reuses English sections by calling
 * englishLegal, which comes back here with "en" and hits its own branch, so the recursion stops
 * after one level. Every map defines all five keys, which is what lets d[key]!! below succeed.
 */
private fun translatedLegal(kind:String,lang:String):LegalDocument{val t=legalLabels(lang);val d=when(lang){
"en"->mapOf("terms" to listOf("Purpose and status" to "This private service makes official disaster information easier to check. It is not a government agency and does not guarantee safety or decide whether evacuation is unnecessary.","Information and notifications" to "Accuracy, completeness, immediacy and continuous availability are not guaranteed. Information and notifications may be delayed, missing or unavailable because of source, network, server, OS, power-saving, background or device settings. Never rely on this service as your only basis for evacuation.","Location and evacuation sites" to "GPS and network positioning can be inaccurate. A displayed site may be closed, unsuitable for the current hazard, or reached only by an unsafe route. Follow current official information and on-site instructions.","External services and changes" to "External providers' terms and privacy policies apply. The service may be changed, interrupted or ended for maintenance, failures, legal or provider requirements.","Prohibited conduct and rights" to "Illegal access, excessive load, interference, unauthorized modification, rights infringement and misleading redistribution are prohibited. Service-specific works and third-party data remain the property of their respective rights holders.","Liability, law and changes" to "The operator takes reasonable care but cannot eliminate inherent delay, error or interruption. Nothing excludes liability for intent or gross negligence or liability that cannot be limited under the Consumer Contract Act or other applicable law. Japanese law applies. Important changes will be announced in the service.","Contact" to "$CONTACT (not for emergencies; call 119 or 110 in Japan). Effective: 16 August 2026."),"disclaimer" to listOf("Do not rely on this app alone" to "Information can be delayed, unavailable or incomplete, and notifications can be late or never arrive. Location may be inaccurate and evacuation-site status or routes may differ from reality. Check the latest official information and local instructions. This notice does not exclude liability that cannot lawfully be excluded."),"privacy" to listOf("Data used" to "The service handles coordinates when requested, current/saved areas, language and notification settings, selected audio references, and notified event IDs. It does not collect an account, name, phone number or contacts.","Purpose, transmission and storage" to "Coordinates are sent to this service for area identification and shelter search, and to the GSI reverse geocoder for area identification. They are not accumulated as location history. Android stores only the latest coordinates locally; the Web keeps coordinates only for the current page session. Selected audio files are not uploaded.","Logs and external services" to "Hosting access/error logs may contain IP address, time, request URL and device/browser information. They are retained only as required for security and operations under hosting settings. External providers apply their own policies.","Deletion and contact" to "Local data remains until removed in the app/browser, app data is cleared, or the app is uninstalled. Contact $CONTACT for privacy questions. Effective: 16 August 2026."),"sources" to listOf("Official sources" to "JMA Disaster Information XML; GSI, Cabinet Office and FDMA evacuation-site data; GSI reverse geocoder; and official links from JMA, MLIT, Cabinet Office, FDMA, local authorities, NIED and JTWC. The official Strong-motion Monitor page is displayed in the app with NIED's permission."),"contact" to listOf("Contact" to "$CONTACT. Report incorrect displays, broken links, evacuation-site issues, notification problems or other defects. This is not an emergency service; use 119 or 110 in Japan.",))
"ko"->mapOf("terms" to listOf("서비스 목적과 성격" to "본 서비스는 공식 방재 정보를 확인하기 쉽게 안내하는 민간 보조 서비스이며 정부기관이 아닙니다. 안전을 보장하거나 대피가 불필요하다고 판단하지 않습니다.","정보·알림·위치" to "정보는 늦거나 누락되거나 취득되지 않을 수 있고, 알림은 네트워크, 서버, OS, 절전, 백그라운드 또는 기기 설정으로 늦거나 오지 않을 수 있습니다. 측위 오차가 있으며 대피 장소가 미개설이거나 현재 재난에 부적합할 수 있습니다. 이 서비스에만 의존해 대피를 판단하지 마세요.","외부 서비스·권리·책임" to "외부 서비스에는 각 약관이 적용됩니다. 불법 접근, 운영 방해, 권리 침해 및 오인성 재배포를 금지합니다. 운영자는 합리적 조치를 취하지만 고의·중과실 또는 법률상 면제할 수 없는 책임은 배제하지 않습니다. 일본법을 적용하며 중요한 변경은 서비스에서 알립니다.","문의" to "$CONTACT(긴급 신고용이 아닙니다. 일본에서는 119 또는 110). 제정일: 2026년 8월 16일."),
"disclaimer" to listOf("이 앱에만 의존하지 마세요" to "정보가 늦거나 취득되지 않거나 누락될 수 있고, 알림이 늦거나 오지 않을 수 있습니다. 현재 위치가 어긋나고 대피 장소 상태나 경로가 실제와 다를 수 있습니다. 공공기관 최신 정보와 현장 지시를 확인하세요. 법률상 면제할 수 없는 책임은 배제하지 않습니다."),
"privacy" to listOf("처리 정보" to "사용자 조작에 따라 좌표, 현재·등록 지역, 언어·알림 설정, 음원 참조 및 알림 완료 정보 ID를 처리합니다. 계정, 이름, 전화번호 또는 연락처 목록은 수집하지 않습니다.","목적·전송·보관" to "좌표는 지역 판정과 대피 장소 검색을 위해 본 서비스로 전송되며 지역 판정 시 국토지리원 역지오코딩 서비스로 전송됩니다. 이동 이력으로 축적하지 않습니다. Android는 마지막 좌표만 기기에 저장하고 Web은 현재 페이지 처리 중에만 보유합니다. 음성 파일은 업로드하지 않습니다.","로그·삭제·문의" to "호스팅 접근·오류 로그에는 IP, 시간, 요청 URL 및 기기·브라우저 정보가 기록될 수 있으며 보안과 운영에 필요한 기간 및 호스팅 설정에 따라 보관됩니다. 등록 지역, 설정, 앱·브라우저 데이터를 삭제하거나 앱을 제거해 로컬 데이터를 삭제할 수 있습니다. 개인정보 문의: $CONTACT."),
"sources" to listOf("공식 정보 출처" to "일본 기상청 방재정보 XML, 국토지리원·내각부·소방청 대피 장소 데이터, 국토지리원 역지오코더와 기상청·국토교통성·지자체·방재과학기술연구소·JTWC 공식 링크입니다. 강진 모니터는 방재과학기술연구소의 표시 허가에 따라 앱 안에서 공식 페이지를 표시합니다."),
"contact" to listOf("문의" to "$CONTACT. 잘못된 정보, 링크 오류, 대피 장소, 알림 또는 기타 문제를 신고할 수 있습니다. 긴급 신고 창구가 아닙니다."))
"zh-CN"->mapOf("terms" to listOf("服务目的与性质" to "本服务是便于查看官方防灾信息的民间辅助服务，不是政府机构，不保证安全，也不判断无需避难。","信息、通知与位置" to "信息可能延迟、缺失或无法获取；通知可能因网络、服务器、系统、省电、后台或设备设置而延迟或未送达。定位可能存在误差，避难场所可能未开放或不适用于当前灾害。请勿仅依赖本服务作出避难决定。","外部服务、权利与责任" to "外部服务适用各自条款。禁止违法访问、妨碍运行、侵权及误导性转载。运营方将采取合理措施，但本条款不排除故意、重大过失或消费者合同法等不得排除的责任。适用日本法，重要变更将在服务中通知。","联系" to "$CONTACT（不受理紧急求助；在日本请拨119或110）。制定日：2026年8月16日。"),
"disclaimer" to listOf("请勿只依赖本应用" to "信息可能延迟、无法获取或缺失；通知可能延迟或未送达；当前位置可能偏移；避难场所状态和路线可能与现实不同。请确认公共机构的最新信息及现场指示。本声明不排除依法不能免除的责任。"),
"privacy" to listOf("处理的信息" to "按用户操作处理坐标、当前／登记地区、语言和通知设置、音频引用及已通知信息ID。不收集账户、姓名、电话号码或通讯录。","用途、发送与保存" to "坐标会发送至本服务用于地区判断和避难场所搜索，并在地区判断时发送至国土地理院反向地理编码服务。不作为位置历史积累。Android仅在设备内保存最后坐标；Web仅在当前页面处理期间保留。音频文件不会上传。","日志、删除与联系" to "托管访问／错误日志可能记录IP、时间、请求URL和设备／浏览器信息，并按安全和运行所需期限及托管设置保存。可通过删除登记地、设置、应用／浏览器数据或卸载删除本地数据。隐私咨询：$CONTACT。"),
"sources" to listOf("官方信息来源" to "日本气象厅防灾信息XML；国土地理院、内阁府、消防厅的避难场所数据；国土地理院反向地理编码；以及气象厅、国土交通省、地方政府、防灾科研、JTWC等官方链接。强震监测依据防灾科研的显示许可，在应用内显示官方页面。"),
"contact" to listOf("联系" to "$CONTACT。可报告错误信息、链接失效、避难场所、通知或其他问题。本窗口不用于紧急求助。"))
"zh-TW"->mapOf("terms" to listOf("服務目的與性質" to "本服務是便於查看官方防災資訊的民間輔助服務，不是政府機關，不保證安全，也不判斷無需避難。","資訊、通知與位置" to "資訊可能延遲、缺失或無法取得；通知可能因網路、伺服器、系統、省電、背景或裝置設定而延遲或未送達。定位可能有誤差，避難場所可能未開設或不適用目前災害。請勿僅依賴本服務作出避難決定。","外部服務、權利與責任" to "外部服務適用各自條款。禁止非法存取、妨礙運作、侵權及誤導性轉載。營運方採取合理措施，但不排除故意、重大過失或依法不得免除的責任。適用日本法，重要變更將於服務中通知。","聯絡" to "$CONTACT（不受理緊急求助；在日本請撥119或110）。制定日：2026年8月16日。"),
"disclaimer" to listOf("請勿只依賴本應用程式" to "資訊可能延遲、無法取得或缺失；通知可能延遲或未送達；目前位置可能偏移；避難場所狀態與路線可能和現實不同。請確認公共機關最新資訊及現場指示。本聲明不排除依法不得免除的責任。"),
"privacy" to listOf("處理的資訊" to "依使用者操作處理座標、目前／登記地區、語言與通知設定、音訊引用及已通知資訊ID。不收集帳戶、姓名、電話號碼或通訊錄。","用途、傳送與保存" to "座標會傳送至本服務用於地區判定及避難場所搜尋，地區判定時亦傳送至國土地理院反向地理編碼服務。不作為位置歷史累積。Android僅在裝置內保存最後座標；Web僅於目前頁面處理期間保留。音訊檔案不會上傳。","日誌、刪除與聯絡" to "託管存取／錯誤日誌可能記錄IP、時間、請求URL及裝置／瀏覽器資訊，並依安全與營運所需期間及託管設定保存。可透過刪除登記地、設定、應用程式／瀏覽器資料或解除安裝刪除本機資料。隱私詢問：$CONTACT。"),
"sources" to listOf("官方資訊來源" to "日本氣象廳防災資訊XML；國土地理院、內閣府、消防廳避難場所資料；國土地理院反向地理編碼；以及氣象廳、國土交通省、地方政府、防災科研、JTWC等官方連結。強震監測依據防災科研的顯示許可，於應用程式內顯示官方頁面。"),
"contact" to listOf("聯絡" to "$CONTACT。可回報錯誤資訊、連結失效、避難場所、通知或其他問題。本窗口不用於緊急求助。"))
else->mapOf("terms" to englishLegal("terms").sections,"disclaimer" to englishLegal("disclaimer").sections,"privacy" to englishLegal("privacy").sections,"sources" to englishLegal("sources").sections,"contact" to englishLegal("contact").sections)}
// Unknown kinds fall back to the contact page.
val key=if(kind in listOf("terms","disclaimer","privacy","sources"))kind else "contact"
// The kind list doubles as an index into t: terms is 0, disclaimer 1, privacy 2, sources 3,
// contact 4. Worked example: kind "faq" with lang "ko" becomes key "contact", index 4, giving the
// title 문의·오류 정보 신고 and the Korean contact section. Adding a kind needs a label at the matching
// position in legalLabels, an entry in every d map and a name in both kind lists. If the key check
// admits a kind that this list lacks, indexOf returns -1 and the lookup in t throws.
return LegalDocument(t[listOf("terms","disclaimer","privacy","sources","contact").indexOf(key)],d[key]!!)}
