// Stand-in for the view properties that the Kotlin Android Extensions plugin generated from the layout
// activity_input_box (Kotlin 2 no longer has that plugin): one findViewById per view the code uses.
package kotlinx.android.synthetic.main.activity_input_box

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pelremex.myapplication.R

val Activity.inputBoxActivityToolbar: Toolbar get() = findViewById<Toolbar>(R.id.inputBoxActivityToolbar)
val Activity.keyNameTextView: TextView get() = findViewById<TextView>(R.id.keyNameTextView)
val Activity.keyValueEditText: EditText get() = findViewById<EditText>(R.id.keyValueEditText)
