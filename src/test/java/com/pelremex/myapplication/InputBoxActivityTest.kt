/*
 * Drives InputBoxActivity under Robolectric with a key name, value, title, null rule and length
 * limit passed as Intent extras, then saves several values through the toolbar's save menu item.
 * It checks the texts shown on start, that a refused value leaves the activity open with a toast,
 * and the result code and JSON Data sent back for an accepted value.
 */
package com.pelremex.myapplication

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InputBoxActivityTest {
    @Test // shows its values; an empty value and one over MaxLong (Chinese counts 2) stay with a toast; Save returns 102
    fun saveChecksAndReturnsTheValue() {
        val a = Robolectric.buildActivity(InputBoxActivity::class.java, Intent().putExtra("KeyName", "Name")
            .putExtra("KeyValue", "Tom").putExtra("Title", "Edit").putExtra("AllowNull", "false").putExtra("MaxLong", "4").putExtra("MaxLongErrorMsg", "too long")).setup().get()
        val bar = a.findViewById<Toolbar>(R.id.inputBoxActivityToolbar)
        val edit = a.findViewById<EditText>(R.id.keyValueEditText)
        assertEquals(listOf("Edit", "Name", "Tom"), listOf(bar.title, a.findViewById<TextView>(R.id.keyNameTextView).text, edit.text).map { it.toString() })
        // Each call replaces the text and runs the save menu action directly, so the assertions
        // after it read the toast and finishing state that this save left.
        fun save(v: String) { edit.setText(v); bar.menu.performIdentifierAction(R.id.menu_save_button, 0) }
        save("")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Name"))
        assertFalse(a.isFinishing)
        // With MaxLong "4", "中文a" weighs 2 + 2 + 1 = 5 and is refused, while "中文" below weighs
        // exactly 4 and is accepted.
        save("中文a")
        assertEquals("too long", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        save("中文")
        assertEquals(102, shadowOf(a).resultCode)
        assertEquals("""{"Operation":"UpdateKeyValue","Key":"Name","Value":"中文"}""", shadowOf(a).resultIntent.getStringExtra("Data"))
        assertTrue(a.isFinishing)
    }
}
