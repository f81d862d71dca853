// Replacement for Kotlin Android Extensions (removed from Kotlin): the views of
// R.layout.dialog_tv_fullscreen, looked up by id in a view of that layout.
package kotlinx.android.synthetic.main.dialog_tv_fullscreen.view

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import tv.vhx.R

val View.header: TextView get() = findViewById(R.id.header)
val View.title: TextView get() = findViewById(R.id.title)
val View.footerText: TextView get() = findViewById(R.id.footerText)
val View.errorCodeText: TextView get() = findViewById(R.id.errorCodeText)
val View.negativeButton: Button get() = findViewById(R.id.negativeButton)
val View.positiveButton: Button get() = findViewById(R.id.positiveButton)
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
