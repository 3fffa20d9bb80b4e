package ru.obvenix.pydroid3.quickinstallrepo

import android.app.ProgressDialog
import android.content.Context

/** A spinner with a message, shown while the expansion file is moved or downloaded. */
@Suppress("DEPRECATION")
class MyProgressDialog(context: Context) : ProgressDialog(context)
