/*
 * Shows one key name with an editable value passed in through intent extras, checks the edited
 * value when the toolbar save item is tapped, and returns it to the caller as a JSON string.
 * onCreate copies the extras into fields, and the save listener that initToolbar sets up reads
 * them later. The toolbar, with its save item and back icon, is set up only when a "Title" extra
 * is present. A valid save sets result code 102 with the JSON under "Data" and finishes. The back
 * icon finishes without setting a result.
 */
package com.pelremex.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import kotlinx.android.synthetic.main.activity_input_box.*

import org.json.JSONObject

class InputBoxActivity : AppCompatActivity() {
    /**
     * Result code given to setResult after a valid save; the caller can tell a saved value from a
     * plain close by this code.
     */
    private val RESULT_CODE_RETURN_VALUE = 102
    private var keyName = ""
    private var keyValue = ""
    /**
     * Kept as text and read with toBoolean, so only "true" in any letter case allows an empty
     * value; any other text makes a value required.
     */
    private var allowNull = "true"
    /**
     * Maximum weighted length as decimal text, measured by lengthWithCh; an empty string turns the
     * length check off.
     */
    private var maxLong = ""
    private var maxLongErrorMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_box)
        keyName = intent.getStringExtra("KeyName").toString()
        keyValue = intent.getStringExtra("KeyValue").toString()
        allowNull = intent.getStringExtra("AllowNull").toString()
        maxLong = intent.getStringExtra("MaxLong").toString()
        maxLongErrorMsg = intent.getStringExtra("MaxLongErrorMsg").toString()
        // An empty AllowNull extra falls back to allowing empty values.
        if (allowNull.isEmpty()){
            allowNull = "true"
        }
        val title = intent.getStringExtra("Title")
        // Without a Title extra no save item or back listener is installed, so the value cannot be
        // returned.
        if (title != null) {
            initToolbar(title)
        }
        keyNameTextView.text = keyName
        keyValueEditText.setText(keyValue)
        keyValueEditText.requestFocus()
    }

    private fun initToolbar(title: String) {
        inputBoxActivityToolbar.setNavigationIcon(R.drawable.ic_back_black)
        inputBoxActivityToolbar.title = title
        inputBoxActivityToolbar.setTitleTextColor(getColor(R.color.colorBlack333))
        inputBoxActivityToolbar.setBackgroundColor(getColor(R.color.colorLightGray))
        inputBoxActivityToolbar.inflateMenu(R.menu.save_button_menu)
        inputBoxActivityToolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_save_button) {
                var canSubmit = true
                // The empty check and the length check both run, so one tap can show two toasts.
                if (!allowNull.toBoolean()) {
                    if (keyValueEditText.text.isEmpty()) {
                        canSubmit = false
                        val toast = Toast.makeText(this, "$keyName" + "不能保存空值", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                        toast.show()
                    }
                }
                // For example, with maxLong "4", the text "ab" plus two characters in
                // lengthWithCh's range weighs 1+1+2+2 = 6 and is refused.
                if (maxLong.isNotEmpty() && lengthWithCh(keyValueEditText.text.toString()) > maxLong.toInt()) {
                    canSubmit = false
                    val toast = Toast.makeText(this, maxLongErrorMsg, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                    toast.show()
                }
                if (canSubmit) {
                    val jo = JSONObject()
                    jo.put("Operation", "UpdateKeyValue")
                    jo.put("Key", keyName)
                    jo.put("Value", keyValueEditText.text)
                    val intent = Intent()
                    intent.putExtra("Data", jo.toString())
                    setResult(RESULT_CODE_RETURN_VALUE, intent)
                    finish()
                }

            }
            // Reports every menu click as handled, including clicks refused by the checks.
            return@setOnMenuItemClickListener true
        }
        inputBoxActivityToolbar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Counts each UTF-16 char as 2 when it lies in U+0391..U+FFE5 and as 1 otherwise, so "abc"
     * gives 3 and three in-range chars give 6. A surrogate pair falls inside the range and counts
     * as 4.
     */
    fun lengthWithCh (value: String):Int  {
        val regex = "[\u0391-\uFFE5]".toRegex()
        var valueLength = 0
        for (i in value.indices) {
            // Takes one char so that matches, which needs the whole input to fit the pattern,
            // tests just that char.
            val temp: String = value.substring(i, i + 1)
            valueLength += if (regex.matches(temp)) {
                2
            } else {
                1
            }
        }
        return valueLength
    }
}
