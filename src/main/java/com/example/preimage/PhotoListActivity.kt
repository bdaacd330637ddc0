/*
 * Shows a five-column grid of photos and videos from either the local source or the NAS source,
 * picked from a menu that opens under the title. onCreate looks up the views and then calls
 * changeSourceView. That call sets the source icons and the title, asks globalData.queryImages to
 * load data, and rebuilds the grid from globalData.dataPhotos through showDataView. Tapping a cell
 * writes the chosen index and a click flag into globalData and finishes with RESULT_OK. globalData
 * is state shared with PhotoItemAdapter, which reads its dataSource and NAS image map.
 */
package com.example.preimage

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PhotoListActivity : AppCompatActivity() {
    lateinit var titleView: TextView  //图片来源控制选择
    // 点击图片
    @SuppressLint("MissingInflatedId")
    fun onImageClick(index:Int){
        // Stores the tapped position minus one; for example, tapping the first cell (position 0)
        // stores -1.
        globalData.showPhotosIndex = index - 1
        globalData.clickImageItem = true
        // 创建一个新的Intent
        val resultIntent = Intent()
        // 可以向Intent添加数据，这里示例添加一个简单的String数据
        resultIntent.putExtra("refreshIndex", "0")
        // 设置结果码和Intent
        setResult(Activity.RESULT_OK, resultIntent)
        // 结束Activity
        finish()
    }
    /**
     * Toggles only between VISIBLE and INVISIBLE, so a menu that is GONE becomes INVISIBLE on the
     * first call.
     */
    fun changeShowMenu(menu:LinearLayout){
        if (menu.visibility == View.INVISIBLE){
            menu.visibility = View.VISIBLE
        }else{
            menu.visibility = View.INVISIBLE
        }
    }
    /**
     * Any type other than "local" is treated as the NAS source for both the icons and the title.
     * showDataView then reads whatever globalData.dataPhotos holds once queryImages has returned.
     */
    fun changeSourceView(type:String){
        val local: TextView = findViewById(R.id.icon_data_local)
        val nas: TextView = findViewById(R.id.icon_data_nas)
        if (type == "local"){
            local.visibility = View.VISIBLE
            nas.visibility =View.INVISIBLE
        } else{
            local.visibility = View.INVISIBLE
            nas.visibility =View.VISIBLE
        }
        updateTitle(type)
        globalData.queryImages(this,type)
        showDataView()
    }
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_list)
        //设置图标的字体资源
        val iconfont = Typeface.createFromAsset(assets, "iconfont.ttf")
        val iconBack:TextView = findViewById(R.id.icon_back)
        val iconDown:TextView = findViewById(R.id.icon_down)
        val iconSourceLocal:TextView = findViewById(R.id.icon_data_local)
        val iconSourceNas:TextView = findViewById(R.id.icon_data_nas)

        val menuView:LinearLayout = findViewById(R.id.menu)
        val selectNas: LinearLayout = findViewById(R.id.select_nas)
        val selectLocal:LinearLayout = findViewById(R.id.select_local)
        titleView  = findViewById(R.id.title)

        // titleView must be assigned above first, because updateTitle reads this lateinit
        // property.
        changeSourceView(globalData.dataSource)

        iconBack.typeface = iconfont
        iconDown.typeface = iconfont
        iconSourceLocal.typeface = iconfont
        iconSourceNas.typeface = iconfont

        //监听iconBack的 OnClick事件，执行finish()
        iconBack.setOnClickListener{
            finish()
        }
        //title 的点击事件
        titleView.setOnClickListener{
            changeShowMenu(menuView)
        }
        // Choosing a source reloads the data and then toggles the menu, which hides it again when
        // it is open.
        selectNas.setOnClickListener{
            Log.w("jh-queryImages", "select_nas")
            changeSourceView("nas")
            changeShowMenu(menuView)
        }
        selectLocal.setOnClickListener{
            Log.w("jh-queryImages", "select_local")
            changeSourceView("local")
            changeShowMenu(menuView)
        }
        // Rebuilds the grid a second time, after changeSourceView has already done so once.
        showDataView()
        // Pads the root view by the system bar insets so content is not drawn under the bars, and
        // passes the same insets on.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }
    /**
     * Builds a new adapter over the current globalData.dataPhotos on every call instead of
     * updating the existing one; an empty list also shows the no-data text.
     */
    fun showDataView(){
        val noData: TextView = findViewById(R.id.noDataText)
        val dataImages = globalData.dataPhotos
        if(dataImages.size == 0)
            noData.visibility = View.VISIBLE
        else
            noData.visibility = View.INVISIBLE
        // Any exception while building the grid is only logged, so the grid can be left with its
        // previous adapter.
        try {
            // 创建适配器
            val adapter = PhotoItemAdapter(dataImages,this)
            // 设置 RecyclerView 的布局管理器和适配器
            val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
            // Five columns, which match the one-fifth cell width that PhotoItemAdapter sets.
            recyclerView.layoutManager = GridLayoutManager(this,5 )
            recyclerView.adapter = adapter
        }catch (e:Exception){
            Log.w("jh-err-showDataView", "$e")
        }
    }
    /**
     * Any type other than "local" gets the family-storage title.
     */
    fun updateTitle(type:String){
        if (type == "local"){
            titleView.text = "本地照片和视频"
        }else{
            titleView.text = "家庭存储照片和视频"
        }
    }
}
