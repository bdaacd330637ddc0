package cn.com.talletia.framework.base.templates

import androidx.appcompat.app.AppCompatActivity

/** Base of the app's own screens. */
open class BaseActivity : AppCompatActivity()
