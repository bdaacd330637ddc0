/*
 * Binds each entry of a list of string-keyed maps to a square thumbnail cell in a RecyclerView.
 * For each position it reads the entry's id, data and mimeType strings. It then gets a Base64
 * thumbnail from globalData.nasDataImageMap when globalData.dataSource is "nas", or from
 * MediaManager.getThumbnail otherwise, and decodes it to a bitmap. A tap on the cell calls back
 * into the owning PhotoListActivity's onImageClick with that position.
 */
package com.example.preimage

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.example.media.MediaManager

class PhotoItemAdapter(private val dataSet: List<Map<String, Any>>,
                       private val activity: PhotoListActivity ) : RecyclerView.Adapter<PhotoItemAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageViewItem: ImageView = view.findViewById(R.id.imageViewItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.photo_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val screenWidth = holder.itemView.resources.displayMetrics.widthPixels
        // Cells are one fifth of the screen width, matching the five-column grid PhotoListActivity
        // sets; for example, a 1080 px wide screen gives 216 px squares.
        val itemSize = screenWidth / 5
        holder.itemView.layoutParams.width = itemSize
        holder.itemView.layoutParams.height = itemSize

        val dataItem = dataSet[position]
        // Each entry must hold String values under id, data and mimeType; a missing key or a
        // non-String value makes the cast throw here.
        val dataItemId = dataItem["id"] as String
        val dataItemData = dataItem["data"] as String
        val mimeType = dataItem["mimeType"] as String


        var base64 = ""
        if (globalData.dataSource == "nas") {
            // A data key with no map entry gives an empty string, which decodes to no bytes, so
            // the cell gets no bitmap.
            base64 = globalData.nasDataImageMap[dataItemData].orEmpty()
        } else {
            // Anything whose MIME type does not start with video/ is requested as an image.
            val kind = if (mimeType.startsWith("video/")) "VIDEO" else "IMAGE"
            val params = mutableMapOf<String, Any>("kind" to 3)
            val thumbnailResp = MediaManager.getThumbnail(kind,dataItemId, params)
            // toString on a missing base64 key yields the text "null", not a Kotlin null.
            base64 = thumbnailResp["base64"].toString()
        }

        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        holder.imageViewItem.setImageBitmap(bitmap)
        // The position is captured when the cell is bound and passed as is to onImageClick.
        holder.imageViewItem.setOnClickListener { activity.onImageClick(position) }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
