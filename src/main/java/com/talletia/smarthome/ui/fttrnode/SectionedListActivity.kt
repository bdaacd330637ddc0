/*
 * Lists areas from SectionedListUpdate.areaList grouped under letter headers, and stores the
 * tapped area as the station choice before opening HomeActivity. onCreate asks SectionedListUpdate
 * for data: dataCallback shows the fetched list, while exceptionCallback first loads the saved
 * one. rows is the single list that show fills and the adapter reads, with header strings and area
 * objects mixed. A custom address comes back from AddressSettingActivity as the areaData extra and
 * goes to HomeActivity unchanged, without storing a choice.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.utils.JsonUtil
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.home.HomeActivity
import com.talletia.smarthome.util.SectionedListUpdate

/**
 * Area selection: the areas of the cloud's list (or of the saved one when the cloud can't be
 * reached) under their pinyin initial. A chosen area, or a custom address from
 * AddressSettingActivity, becomes the station choice and the app goes on to the home screen.
 */
class SectionedListActivity : BaseActivity(), SectionedListUpdate.UpdateCallback {
    /** Section letters (String) and areas (SectionListData), in display order. */
    private val rows = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sectioned_list)
        val list = findViewById<ListView>(R.id.area_list)
        // adapter is declared further down, but it is built when the activity object is
        // constructed, so it is ready here.
        list.adapter = adapter
        // Header rows are disabled through isEnabled, so clicks reach only area rows and the cast
        // holds.
        list.setOnItemClickListener { _, _, position, _ -> choose(rows[position] as SectionListData) }
        findViewById<View>(R.id.custom_address).setOnClickListener {
            startActivityForResult(Intent(this, AddressSettingActivity::class.java), REQUEST_ADDRESS)
        }
        SectionedListUpdate.dataUpdate(this)
    }

    override fun dataCallback() = show(SectionedListUpdate.areaList)

    override fun exceptionCallback() {
        // The saved list replaces areaList before show reads it.
        SectionedListUpdate.loadSaved(this)
        show(SectionedListUpdate.areaList)
    }

    private fun show(areas: List<SectionListData>) {
        rows.clear()
        // Areas are sorted by header, then pinyin, so each letter's areas sit together. Areas with
        // headers B, A, B give the rows A, its area, B, its two areas.
        for (area in areas.sortedWith(compareBy({ it.headerWord }, { it.pinyin }))) {
            // A header goes in before the first area of each letter. The row checked is always an
            // area, since each header is followed at once by one.
            if (rows.isEmpty() || (rows.last() as? SectionListData)?.headerWord != area.headerWord) {
                rows.add(area.headerWord)
            }
            rows.add(area)
        }
        adapter.notifyDataSetChanged()
        // The empty note follows the incoming list, not rows.
        findViewById<View>(R.id.area_list_empty).visibility = if (areas.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun choose(area: SectionListData) {
        // The same JSON is both stored and passed to HomeActivity as areaData.
        val choice = JsonUtil.toJson(area)
        MmkvUtils.put("choice", choice, "stationChoice")
        MmkvUtils.put("cloudPlatformAddress", area.scpDomain)
        MmkvUtils.put("areaCode", true)
        goHome(choice)
    }

    private fun goHome(areaData: String) {
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("areaData", areaData)
        // With CLEAR_TOP, any screens above an existing HomeActivity in the task are closed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // Finishing keeps Back from returning to the area list.
        finish()
    }

    @Deprecated("Activity results")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val areaData = data?.getStringExtra("areaData")
        // A cancelled result, or one without the extra, leaves the user on this screen.
        if (requestCode == REQUEST_ADDRESS && resultCode == RESULT_OK && areaData != null) {
            goHome(areaData)
        }
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        // Type 0 is a header string and type 1 an area, so ListView recycles each kind only into
        // rows of the same kind.
        override fun getViewTypeCount() = 2
        override fun getItemViewType(position: Int) = if (rows[position] is String) 0 else 1
        override fun isEnabled(position: Int) = rows[position] is SectionListData

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = rows[position]
            // Because of the two view types, a recycled view only ever held the same kind of row,
            // so a header's background never shows on an area row. New rows get their padding in
            // pixels.
            val view = convertView as? TextView ?: TextView(parent.context).apply { setPadding(32, 16, 32, 16) }
            if (row is SectionListData) {
                view.text = row.areaName
            } else {
                view.text = row as String
                view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.shell_header_bg))
            }
            return view
        }
    }

    companion object {
        const val REQUEST_ADDRESS = 1
    }
}
