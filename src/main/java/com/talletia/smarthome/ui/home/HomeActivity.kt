package com.talletia.smarthome.ui.home

import cn.com.talletia.framework.base.templates.BaseActivity

/** The home screen. */
class HomeActivity : BaseActivity()
