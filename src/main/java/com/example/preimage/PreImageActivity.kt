/*
 * Runs a full-screen slideshow of the photos and videos in globalData.dataPhotos by cross-fading
 * between two SurfaceController slots, each with an ImageView, a TextureView and a MediaPlayer.
 * showPhotoView loads the current item into surfaceController2 and starts an AnimatorSet that
 * fades the two slots and fills the progress bar. The set's onAnimationEnd advances the index,
 * swaps the two controllers and calls showPhotoView again, so the show loops by itself. A shared
 * status flag pauses or resumes both media players and the animation together, and tapping the
 * screen shows the controls for a few transitions.
 */
package com.example.preimage

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.IOException

/**
 * onCreate must run before any other method here, because the controllers and progressBar are
 * lateinit and are assigned there.
 */
class PreImageActivity : AppCompatActivity() {
    // progress动画,大boss
    var animSet = AnimatorSet()
    private var handler: Handler? = null

    /**
     * Counts down once per showPhotoView call: revealControls sets 3, the next two transitions
     * lower it to 2 and then 1, and the third hides the controls and sets 0; at 0 nothing changes.
     */
    var showBtnStatus = 1 // 是否显示顶部的按钮。

    lateinit var progressBar: ProgressBar

    // 状态 1是播放 0是暂停
    private var status = 0;

    var imageBox1: FrameLayout? = null
    var imageBox2: FrameLayout? = null
    var imageView1: ImageView? = null
    var imageView2: ImageView? = null
    var textureView1: TextureView? = null
    var textureView2: TextureView? = null
    private var mediaPlayer1: MediaPlayer? = null
    private var mediaPlayer2: MediaPlayer? = null


    /*
    * 根据状态改变元素
    * */
    fun changeImageViewStatus(newStatus: Int) {
        Log.w("status", "status: ${newStatus}")
        val icon = findViewById<TextView>(R.id.icon_start)
        // Only 1 means play; any other value pauses, so togglePlayback and onPause can pass 0.
        if (1 == newStatus) {
            icon.text = resources.getString(R.string.icon_pause)
            status = 1
            switchMedia(surfaceController1!!, true)
            switchMedia(surfaceController2!!, true)
            // resume only acts on a paused set and pause only on a started set, so both calls are
            // harmless before showPhotoView has started the first animation.
            animSet.resume()
        } else {
            icon.text = resources.getString(R.string.icon_start)
            status = 0
            switchMedia(surfaceController1!!, false)
            switchMedia(surfaceController2!!, false)
            animSet.pause()
        }
    }


    /*
    根据 imageOrVideo 判断在界面上显示视频还是图片
    * */
    fun initUIData(surfaceController: SurfaceController) {
        // imageOrVideo must be set before this call; showPhotoView assigns it just before calling
        // here.
        var imageOrVideo = surfaceController.imageOrVideo!!
        if (isVideoMimeType(imageOrVideo)) { // 播放视频
            Log.w("jh", "视频:${surfaceController.textureView}")

            // 隐藏图片控件
            surfaceController.imageView?.visibility = View.INVISIBLE

            surfaceController.textureView?.alpha = 0f // 重置textureView的透明度
            surfaceController.isVideo = true

            // Both TextureView listeners play into this field, so a surface that becomes ready
            // later plays the item chosen here.
            videoSurfaceController = surfaceController
            surfaceController.textureView?.visibility = View.VISIBLE

            // 进行判断，
            if (surfaceController.played) { // 如果，它已经首次执行过播放了。。直接进行播放
                // played means this controller's surface already became available once, so its
                // surfaceTexture is used now; the !! throws if the texture view has no surface
                // yet.
                playVideo(surfaceController, surfaceController.textureView?.surfaceTexture!!)
            }
            // 否则交给 onSurfaceTextureAvailable 控制

        } else { // 显示图片
            Log.w("jh", "图片:${surfaceController.imageView}")
            // 暂停媒体播放器
            surfaceController.mediaPlayer?.pause()

            surfaceController.textureView?.visibility = View.INVISIBLE

            // The item's data field is used as a local file path for decoding.
            val photoPath = imageOrVideo["data"].toString() // 取出 Map<String, Any> 中的 data 字段
            // decodeFile returns null for an unreadable path, and the ImageView is then cleared.
            // A large photo is decoded at a sample no smaller than the screen, not at full size.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(photoPath, options)
            val screen = resources.displayMetrics.run { maxOf(widthPixels, heightPixels) }
            // Worked example with a 2400-pixel long screen side: an 8000×6000 photo gives
            // 8000/2400 = 3, and BitmapFactory rounds a sample size down to a power of two, giving
            // 2. A 2000-pixel photo gives 0, raised to 1. A failed bounds decode leaves outWidth
            // at -1, which also gives 1.
            options.apply { inJustDecodeBounds = false; inSampleSize = maxOf(1, maxOf(outWidth, outHeight) / screen) }
            val bitmap = BitmapFactory.decodeFile(photoPath, options)
            surfaceController.imageView?.setImageBitmap(bitmap)

            surfaceController.imageView?.visibility = View.VISIBLE

            surfaceController.isVideo = false
        }

    }

    //判断是否为视频MIME类型
    fun isVideoMimeType(item: Map<String, Any>): Boolean {
        // Throws if the mimeType entry is missing or is not a String.
        val mimeType = item["mimeType"] as String
        // The check is case-sensitive: "video/mp4" is a video, while "image/jpeg" goes to the
        // image branch.
        return mimeType.startsWith("video/")
    }

    //播放视频
    private fun playVideo(surfaceController: SurfaceController, surface: SurfaceTexture) {
        Log.w("jh", "playVideo ${surfaceController.imageOrVideo}")
        // Each playback builds a new MediaPlayer, so a player from an earlier item on this slot is
        // dropped first.
        surfaceController.mediaPlayer?.release() // 释放旧的 MediaPlayer 资源
        surfaceController.mediaPlayer = null // a released player cannot be reused
        // 初始化 MediaPlayer
        if (surfaceController.mediaPlayer == null) {
            surfaceController.mediaPlayer = MediaPlayer()
        }
        // Throws if the data entry is missing or is not a String.
        val videoPath = surfaceController.imageOrVideo?.get("data") as String

        try {
            surfaceController.mediaPlayer?.apply {
                setDataSource(videoPath)
                // MediaPlayer draws to a Surface, so the TextureView's SurfaceTexture is wrapped
                // in one.
                setSurface(Surface(surface))
                // prepare blocks the calling thread until the file is ready, so start can follow
                // at once.
                prepare() // 准备播放
                start()   // 开始播放
                // played is set only after start succeeds, so a failed attempt leaves the slot
                // waiting for the next onSurfaceTextureAvailable.
                surfaceController.played = true
            }
        } catch (e: IOException) {
            // Only IOException is caught, and the player is left created but unprepared.
            Log.e("jh", e.toString())
        }
    }


    // 当前显示视频的控制器，供 onSurfaceTextureAvailable 使用
    var videoSurfaceController: SurfaceController? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) // 锁屏时显示
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) // 解除锁屏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) // 全屏显示

        setContentView(R.layout.activity_pre_iamge)

        // 查询到初始化的数据
        globalData.queryImages(this, globalData.dataSource);


        val font = Typeface.createFromAsset(this.assets, "iconfont.ttf")
        val btnIconStart = findViewById<TextView>(R.id.icon_start)
        val btnIconClose = findViewById<TextView>(R.id.icon_close)
        val btnIconCollect = findViewById<TextView>(R.id.icon_collect);

        val main = findViewById<ConstraintLayout>(R.id.main)
        val headerBox = findViewById<LinearLayout>(R.id.headerBox)
        val switchBtn = findViewById<FrameLayout>(R.id.switch_btn)

        progressBar = findViewById<ProgressBar>(R.id.progressBar)

        imageBox1 = findViewById<FrameLayout>(R.id.imageBox1);
        imageBox2 = findViewById<FrameLayout>(R.id.imageBox2);

        imageView1 = findViewById<ImageView>(R.id.imageView1)
        imageView2 = findViewById<ImageView>(R.id.imageView2)
        textureView1 = findViewById<TextureView>(R.id.textureView1)
        textureView2 = findViewById<TextureView>(R.id.textureView2)

        // Both slots begin with no player and no item; showPhotoView supplies the item and
        // playVideo creates the player.
        surfaceController1 = SurfaceController(imageView1, textureView1, mediaPlayer1, null)
        surfaceController2 = SurfaceController(imageView2, textureView2, mediaPlayer2, null)

        // 在 onCreate 或其他初始化代码中，监听 textureView 的 surfaceTexture 状态
        textureView1!!.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Called once this view's surface exists; it plays whatever controller
            // videoSurfaceController holds at that moment.
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture, width: Int, height: Int
            ) {
                // surfaceTexture 已准备好，可以在这里调用 playVideo()
                Log.w("jh", "开始准备播放视频-1");
                Log.w("jh", surfaceTexture.toString());

                // 确保在 surfaceTexture 可用时再开始播放视频
                videoSurfaceController?.let { playVideo(it, surfaceTexture) }
            }

            // Calls releasePlayer on the controller in videoSurfaceController when this view's
            // surface goes away.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                // 处理 surfaceTexture 销毁事件
                if (videoSurfaceController != null) {
                    videoSurfaceController!!.releasePlayer()
                }
                return true // 返回 true 表示由 TextureView 释放 surfaceTexture
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture, width: Int, height: Int
            ) {
                // 处理尺寸变化事件

                Log.w("jh", "改变的情况-1");
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                // 处理每帧更新事件（通常不需要处理）
            }
        }
        // Mirrors the first listener for the second slot, sharing the same videoSurfaceController
        // field.
        textureView2!!.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture, width: Int, height: Int
            ) {
                // surfaceTexture 已准备好，可以在这里调用 playVideo()
                Log.w("jh", "开始准备播放视频-2");
                // 确保在 surfaceTexture 可用时再开始播放视频
                videoSurfaceController?.let { playVideo(it, surfaceTexture) }
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                // 处理 surfaceTexture 销毁事件
                if (videoSurfaceController != null) {
                    videoSurfaceController!!.releasePlayer()
                }
                return true // 返回 true 表示由 TextureView 释放 surfaceTexture
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture, width: Int, height: Int
            ) {
                // 处理尺寸变化事件
                Log.w("jh", "改变的情况-2");
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                // 处理每帧更新事件（通常不需要处理）
            }
        }


        // The icon buttons show glyphs from the bundled icon font, so their text needs this
        // typeface.
        btnIconStart.typeface = font
        btnIconClose.typeface = font
        btnIconCollect.typeface = font

        // 关闭当前页面
        btnIconClose.setOnClickListener { closeActivity() }

        // 主体部分点击事后，显示遮罩层
        main.setOnClickListener { revealControls(headerBox, switchBtn) }

        // 播放暂停按钮
        switchBtn.setOnClickListener { togglePlayback() }
        // 搜集图片
        btnIconCollect.setOnClickListener { openPhotoList() }


        // Registered once here; showPhotoView copies this listener onto every new AnimatorSet it
        // creates.
        animSet.addListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationCancel(animation: android.animation.Animator) {
            }

            override fun onAnimationRepeat(animation: android.animation.Animator) {
            }

            override fun onAnimationStart(animation: android.animation.Animator) {
                Log.w("Timer", "Animation start")

            }

            // Drives the slideshow loop: each completed transition advances the index and starts
            // the next one. animSet.end() in onResume also lands here.
            override fun onAnimationEnd(animation: android.animation.Animator) {
                Log.i("jh", "动画结束时的操作")

                Log.w("Timer", "Animation ended")

                // May move past the last item; showPhotoView wraps an out-of-range index back to
                // 0.
                globalData.setNextIndex()

                // 这里得注意先后顺序。。

                // 交换两个控制器
                videoSurfaceController = surfaceController1
                // Order matters here. videoSurfaceController must take the old surfaceController1
                // before it is overwritten. After the swap, surfaceController1 holds the item that
                // just faded in, and surfaceController2 holds the one that faded out, which the
                // next showPhotoView reloads.
                surfaceController1 = surfaceController2
                surfaceController2 = videoSurfaceController!!

                // 排除
                surfaceController2.releasePlayer()

                // Starts the next transition, so the loop continues until the list is empty or the
                // activity stops it.
                showPhotoView()
            }
        })

        // Pads the root layout by the system bar insets so content is not drawn under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            applySystemBarInsets(v, insets)
        }
    }

    override fun onPause() {
        // Pauses both players and the animation whenever the activity leaves the foreground.
        super.onPause()
        // 在 onPause 中暂停视频播放
        changeImageViewStatus(0)
    }

    /**
     * On first launch the set is idle and the show starts from the current index. After returning
     * from the photo list the set is paused, so end() fires onAnimationEnd, which advances and
     * starts the next transition.
     */
    override fun onResume() {
        super.onResume()

        // 如果动画未启动，从当前索引开始显示；否则结束当前动画
        if (!animSet.isStarted && !animSet.isRunning && !animSet.isPaused) {
            // animationSet 未启动或未运行，从ShowIndex开始
            if (globalData.clickImageItem) globalData.setNextIndex() // the list stores a picked item one before it
            // Loads the item at the current index into surfaceController2 and begins its fade-in.
            showPhotoView()
        } else {
            // end jumps every animation to its final value and fires onAnimationEnd once.
            animSet.end()

        }
    }

    // 显示当前索引的图片或视频
    fun showPhotoView() {
        val imgName = findViewById<TextView>(R.id.img_name);
        val headerBox = findViewById<LinearLayout>(R.id.headerBox)
        val switchBtn = findViewById<FrameLayout>(R.id.switch_btn)
        // Created before the empty-list check, so on an empty list it is simply never started.
        val progressBarAnim = ObjectAnimator.ofInt(progressBar, "progress", 0, 100)

        // Applies the showBtnStatus countdown described at its field once per transition.
        if (this.showBtnStatus == 1) { // 是否显示最上面的按钮------
            headerBox.visibility = View.INVISIBLE
            switchBtn.visibility = View.INVISIBLE
            this.showBtnStatus = 0
        } else if (this.showBtnStatus > 1) {
            this.showBtnStatus -= 1
        }

        var index = globalData.showPhotosIndex;

        // With no items, no animation starts and status is not changed, so the loop stops here.
        if (globalData.dataPhotos.isEmpty()) {
            return
        }

        // Wraps the index, for example 5 with five items becomes 0, and stores the wrapped value
        // back.
        if (index >= globalData.dataPhotos.size) {
            index = 0
            globalData.showPhotosIndex = 0
        }

        val imageData = globalData.dataPhotos[index]
        imgName.text = imageData["name"].toString()

        Log.w("jh", "播放---" + index + " " + imgName.text)

        // 改变状态
        this.changeImageViewStatus(1)

        // 重置点击列表项的标记
        if (globalData.clickImageItem) {
            // The flag only matters for the first showPhotoView after a pick, so it is cleared
            // once used.
            globalData.clickImageItem = false
        }


        // surfaceController1，surfaceController2 在动画结束时交替
        surfaceController2.imageOrVideo = imageData
        // The incoming item always goes into surfaceController2; surfaceController1 holds the item
        // being faded out.
        initUIData(surfaceController2)// 根据imageOrVideo，对imageView及textureView，显示

        // The incoming box fades in while the outgoing one fades out, and the progress bar fills
        // from 0 to 100, all over animTime. As one set, the three end together, so onAnimationEnd
        // fires once per transition. A fresh set, keeping the listener, runs only this transition's three.
        animSet = AnimatorSet().also { set -> animSet.listeners?.forEach { set.addListener(it) } }
        // Fades in the box of the incoming slot.
        val anim1 = ObjectAnimator.ofFloat(surfaceController2.showHideBox(), "alpha", 0f, 1f)
        // Fades out the box of the outgoing slot.
        val anim2 = ObjectAnimator.ofFloat(surfaceController1.showHideBox(), "alpha", 1f, 0f)
        animSet.playTogether(anim1, anim2, progressBarAnim)
        // animTime is in milliseconds and applies to all three animations.
        animSet.duration = globalData.animTime;
        animSet.start()
    }

    // 播放或暂停视频
    fun switchMedia(surfaceController: SurfaceController, play: Boolean) {
        // Image slots are ignored, and a slot with no player yet does nothing.
        if (play) {
            if (surfaceController.isVideo) {
                surfaceController.mediaPlayer?.start()
            }
        } else {
            if (surfaceController.isVideo) {
                surfaceController.mediaPlayer?.pause()
            }
        }
    }

    // 关闭当前activity
    private fun closeActivity() {
        // 关闭当前Activity
        finish()
    }

    // 点击了主体区域
    private fun revealControls(
        headerBox: LinearLayout, switchBtn: FrameLayout
    ) {
        // Shows the controls and sets the countdown that hides them after later transitions.
        Log.w("msg", "imageBox")
        headerBox.visibility = View.VISIBLE
        switchBtn.visibility = View.VISIBLE

        // 按钮保持显示，经过几次切换后再隐藏
        showBtnStatus = 3
    }

    // 是否播放动画
    private fun togglePlayback() {
        // 目前是播放的状态，那么点击后改成 0
        changeImageViewStatus(if (status == 0) 1 else 0)
    }

    // 显示全部列表
    private fun openPhotoList() {
        // Pausing first keeps the animation from ending while the list is open; onResume ends it
        // on return.
        changeImageViewStatus(0) // 暂停播放
        Log.w("msg", "go->iconCollect")
        val intent = Intent(this, PhotoListActivity::class.java)
        startActivityForResult(intent, 1)
    }


    /**
     * Applies the system bar insets as padding and returns them unconsumed.
     */
    private fun applySystemBarInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return insets
    }

    /*
    * 这是展示图片所用的内容数据,它们其中所包含的属性为：surfaceController
    * 它包含了ImageView,TextureView,MediaPlayer控件,及是否为视频及imageOrVideo额外字段(可为：Image | Video数据 data, title... 等字段)
    * 两种相互切换,而不是直接修改，保持两个固定不动
    * */
    lateinit var surfaceController1: SurfaceController
    /**
     * The two slots trade places in onAnimationEnd rather than being rebuilt, so these references
     * change each transition.
     */
    lateinit var surfaceController2: SurfaceController

}
