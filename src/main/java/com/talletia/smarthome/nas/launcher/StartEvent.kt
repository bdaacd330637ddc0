package com.talletia.smarthome.nas.launcher

/** Asks the running home screen to open the page named by mainStart (and subStart within it). */
class StartEvent(val mainStart: String?, val subStart: String?)
