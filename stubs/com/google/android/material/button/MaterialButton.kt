// Stand-in for Material's MaterialButton (Material's resources can't be linked by Debian's aapt):
// a plain framework Button.
package com.google.android.material.button

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class MaterialButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)
