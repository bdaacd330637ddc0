package com.talletia.smarthome.ui.privacy

import android.app.Dialog
import android.content.Context

/** The privacy-consent dialog of the launch screen. */
class PrivacyDialog(context: Context) : Dialog(context)
