package com.talletia.smarthome.nas.launcher

/** Asks the React Native pages to go back, as the back key does. */
class BackRnMessage
