/*
 * Static helpers that build a LocaleList and a DisplayCutout from their inputs, and cast an
 * untyped object to an unhandled-key listener.
 */
package androidx.core.util

import android.graphics.Rect
import android.os.LocaleList
import android.view.DisplayCutout
import android.view.View
import java.util.Locale

object ApiModelHelper {
    @JvmStatic
    fun createLocaleList(locales: Array<Locale>): LocaleList {
        return LocaleList(*locales)
    }

    @JvmStatic
    fun createDisplayCutout(boundingRect: Rect, list: List<Rect>): DisplayCutout {
        return DisplayCutout(boundingRect, list)
    }

    @JvmStatic
    fun toUnhandledKeyEventListener(obj: Any?): View.OnUnhandledKeyEventListener? {
        // A null argument returns null, but a non-null object that isn't this listener type throws
        // ClassCastException.
        return obj as View.OnUnhandledKeyEventListener?
    }
}
