/*
 * Posts fire-and-forget analytics events, one JSON object per call, each on a new background
 * thread. The visitor id persists in shared preferences across launches. The session id and start
 * time are fixed once per process, so events from one run share them. Any failure, network errors
 * included, is swallowed by runCatching.
 */
package com.taldemex.cabinet

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

internal object NativeAppAnalytics {
  private const val prefsName = "native_app_analytics"
  private const val endpoint = "https://app-portal.example/api/v1/site-analytics/events"
  /**
   * Created when the object first loads, so it lasts until the process ends.
   */
  private val processSessionId = "app-session-${UUID.randomUUID()}"
  private val startedAtMs = System.currentTimeMillis()

  fun track(context: Context, eventType: String) {
    val app = context.applicationContext
    Thread {
      runCatching {
        val prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A blank or missing stored id is replaced by a new one, which apply saves asynchronously.
        val visitorId = prefs.getString("visitor_id", null)?.takeIf { it.isNotBlank() }
          ?: "app-${UUID.randomUUID()}".also {
            prefs.edit().putString("visitor_id", it).apply()
          }
        // An empty brand key falls back to cabinet, which also names the path and title.
        val appKey = BuildConfig.BRAND_KEY.takeIf { it.isNotBlank() } ?: "cabinet"
        val payload = JSONObject()
          .put("event_type", eventType)
          .put("source_type", "app")
          .put("source_app", "android:$appKey")
          .put("host", "app-portal.example")
          .put("path", "/android/$appKey")
          .put("page_title", appTitle(appKey))
          .put("visitor_id", visitorId)
          .put("session_id", processSessionId)
          .put("device_type", "mobile")
          .put("os_name", "Android ${Build.VERSION.RELEASE}".trim())
          .put("browser_name", "native")
          .put("duration_ms", (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0).coerceAtMost(86_400_000L))
          .put(
            "payload",
            JSONObject()
              .put("brand_key", appKey)
              .put("package", app.packageName)
              .put("sdk", Build.VERSION.SDK_INT)
          )
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 6_000
          readTimeout = 8_000
          setRequestProperty("Accept", "application/json")
          setRequestProperty("Content-Type", "application/json; charset=utf-8")
          setRequestProperty("User-Agent", "ExampleAndroid/$appKey")
          doInput = true
          doOutput = true
        }
        try {
          OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(payload.toString())
          }
          // Opening the input stream reads the response; an error status throws here and
          // runCatching discards it.
          connection.inputStream?.close()
        } finally {
          connection.disconnect()
        }
      }
    }.start()
  }

  /**
   * Maps known brand keys to display titles; unknown keys get a generic title.
   */
  private fun appTitle(key: String): String = when (key) {
    "clientsiptv" -> "Клиенты + IPTV"
    "clientsvpn" -> "Клиенты + VPN"
    "clientsservices" -> "Клиенты + услуги"
    "clientsusers" -> "Клиенты + пользователи"
    "mobicombphones" -> "RU Mobile Store"
    "rumobileadmin" -> "RU Mobile Admin"
    "bgwmoderation" -> "PTL модерация"
    "adminhub" -> "Example Admin"
    else -> "Portal app"
  }
}
