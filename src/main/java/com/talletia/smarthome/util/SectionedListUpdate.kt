/*
 * Fetches the area list over HTTP from the stored cloud address plus /area/list and parses it into
 * SectionListData entries. It keeps both the raw JSON and the parsed list in this object's shared
 * state. dataUpdate runs the request on OkHttp's thread and hands every outcome to the main
 * thread. There the two fields are written together, just before dataCallback, and any failure
 * leaves them unchanged. checkData parses listString again on demand. loadSaved first fills
 * listString from the app's files directory when it is still empty, so a list fetched in this run
 * wins over the saved file.
 */
package com.talletia.smarthome.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.talletia.smarthome.ui.fttrnode.SectionListData
import com.talletia.smarthome.utils.AppLogger
import lib.zte.homecare.okhttp.ServerAPI
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Keeps the area list: fetched from the cloud platform address the user stored
 * (`cloudPlatformAddress`; none stored: no fetch), or read back from the file `savedData` that a fetch left.
 */
object SectionedListUpdate {
    interface UpdateCallback {
        fun dataCallback()
        fun exceptionCallback()
    }

    const val AREA_LIST_PATH = "/area/list"
    const val SAVED_FILE = "savedData"

    /** The area list as the cloud sent it: a JSON array of {scpDomain, areaCode, areaName, certificateType}. */
    var listString: String = ""

    /** The entries of [listString], as [checkData] read them. */
    var areaList: List<SectionListData> = emptyList()

    /**
     * One client serves every fetch; a connection attempt times out after 10 seconds.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()

    /** Fetches the list; ends in [UpdateCallback.dataCallback] or [UpdateCallback.exceptionCallback] on the main thread. */
    fun dataUpdate(callback: UpdateCallback) {
        // Callbacks and field writes all go through this handler, so callers are always called on
        // the main thread, even when the address is invalid.
        val main = Handler(Looper.getMainLooper())
        val address = ServerAPI.getHOSTNAME().trimEnd('/')
        val request = try {
            Request.Builder().url(address + AREA_LIST_PATH).build()
        } catch (e: IllegalArgumentException) {
            main.post { callback.exceptionCallback() }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLogger.d("SectionedListUpdate", "area list fetch failed: $e")
                main.post { callback.exceptionCallback() }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; a non-2xx status or a missing body gives null, and
                // parse turns malformed JSON into null, so both end in exceptionCallback.
                val body = response.use { if (it.isSuccessful) it.body?.string() else null }
                val list = body?.let { parse(it) }
                // An empty JSON array counts as a successful fetch here, unlike in checkData.
                main.post {
                    if (list == null) {
                        callback.exceptionCallback()
                    } else {
                        // Written only on the main thread and only together, so the raw JSON and
                        // the parsed list always match.
                        listString = body
                        areaList = list
                        callback.dataCallback()
                    }
                }
            }
        })
    }

    /** Reads [listString] into [areaList]; true when it holds at least one area. */
    fun checkData(): Boolean {
        // A parse failure clears areaList; an empty array also returns false.
        areaList = parse(listString) ?: emptyList()
        return areaList.isNotEmpty()
    }

    /** Takes the list that an earlier fetch saved, when none was fetched in this run. */
    fun loadSaved(context: Context): Boolean {
        val file = File(context.filesDir, SAVED_FILE)
        // A list already held in memory is never replaced by the file.
        if (listString.isEmpty() && file.isFile) {
            listString = file.readText()
        }
        return checkData()
    }

    /**
     * Any RuntimeException, including a required field that is missing so that get returns null,
     * makes the whole list null; certificateType alone may be absent or JSON null.
     */
    private fun parse(json: String): List<SectionListData>? = try {
        JsonParser.parseString(json).asJsonArray.map {
            val o = it.asJsonObject
            SectionListData(
                o.get("scpDomain").asString, o.get("areaCode").asString, o.get("areaName").asString,
                o.get("certificateType")?.takeIf { t -> !t.isJsonNull }?.asString
            )
        }
    } catch (e: RuntimeException) {
        null
    }
}
