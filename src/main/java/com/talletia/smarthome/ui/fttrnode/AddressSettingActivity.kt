/*
 * Screen for entering the cloud platform address. It loads the stored choice from the
 * stationChoice store, or defaultChoice when none is stored, and the stored address, then tracks
 * edits in ipAddress. On a click it validates the text; a valid address is saved into the choice
 * together with the areaCode flag that SplashActivity checks, and the choice JSON is returned with
 * RESULT_OK. An invalid address only shows a toast.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.utils.JsonUtil

import com.google.gson.Gson
import com.talletia.smarthome.R

import java.util.regex.Pattern

class AddressSettingActivity : BaseActivity() {
    private var ipAddress: String? = null
    private lateinit var mChoice: SectionListData
    /**
     * Supplies the area code, name and certificate type written into every saved choice, and the
     * address shown when none is stored.
     */
    private var defaultChoice: SectionListData = SectionListData(
        "https://platform.example:443",
        "00001", "云平台地址", "0"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_platform_address_setting)
        val choiceJson = MmkvUtils.getString(
            "choice",
            JsonUtil.toJson(defaultChoice),
            "stationChoice"
        )
        mChoice = Gson().fromJson(choiceJson, SectionListData::class.java)
        // Read from the default store, unlike choice, so both keys must be written on save.
        ipAddress = MmkvUtils.getString("cloudPlatformAddress", defaultChoice.scpDomain)
        val input = findViewById<CustomClearEditText>(R.id.uiAddressEditHint)
        input.setText(ipAddress)
        // Added after setText, so ipAddress keeps the stored value until the user edits the text.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ipAddress = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        val addressButton = findViewById<FrameLayout>(R.id.address_btn)
        addressButton.setOnClickListener {
            // 地址须是合法 URL 且不含中文字符
            if (Patterns.WEB_URL.matcher(ipAddress).matches() &&
                !Pattern.compile("[\\u4E00-\\u9FA5]").matcher(ipAddress).find()
            ) {
                // Only the domain comes from the input, and it is trimmed only here, after
                // validation; the other fields are reset to the defaults.
                mChoice.scpDomain = ipAddress.toString().trim()
                mChoice.areaCode = defaultChoice.areaCode
                mChoice.areaName = defaultChoice.areaName
                mChoice.certificateType = defaultChoice.certificateType
                val choiceString = JsonUtil.toJson(mChoice)
                MmkvUtils.put("choice", choiceString, "stationChoice")
                MmkvUtils.put("cloudPlatformAddress", mChoice.scpDomain)
                // Setting this flag makes SplashActivity skip area selection on later launches.
                MmkvUtils.put("areaCode", true)
                val intent = Intent()
                // The caller receives the same JSON that was just stored under choice.
                intent.putExtra("areaData", choiceString)
                setResult(RESULT_OK, intent)
                finish()
            } else {
                Toast.makeText(this, R.string.url_format_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Finishing without setResult gives the caller RESULT_CANCELED.
     */
    fun onBackPress(view: View) {
        finish()
    }

}
