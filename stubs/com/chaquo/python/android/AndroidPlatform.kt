// Stand-in for Chaquopy (not served for Maven). See README, "Stand-ins".
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

/** The app as the interpreter's platform. */
class AndroidPlatform(val context: Context) : Python.Platform()
