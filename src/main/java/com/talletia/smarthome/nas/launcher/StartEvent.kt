package com.talletia.smarthome.nas.launcher

/** Asks the running home screen to open the mini-app main_start at its page sub_start. */
class StartEvent(val mainStart: String?, val subStart: String?)
