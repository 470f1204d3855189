// Stand-in for the view properties that the Kotlin Android Extensions plugin generated from the layout
// activity_full_screen (Kotlin 2 no longer has that plugin): one findViewById per view the code uses.
package kotlinx.android.synthetic.main.activity_full_screen

import android.app.Activity
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.pelremex.myapplication.R

val Activity.fullScreenToolbar: Toolbar get() = findViewById<Toolbar>(R.id.fullScreenToolbar)
val Activity.fullScreenWebView: WebView get() = findViewById<WebView>(R.id.fullScreenWebView)
