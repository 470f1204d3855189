package androidx.core.util

import android.graphics.Rect
import android.view.View
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelHelperTest {
    @Test // API 35 drops a repeated locale; a listener of another type throws, null gives null
    fun buildsPlatformObjects() {
        val l = ApiModelHelper.createLocaleList(arrayOf(Locale.CHINA, Locale.US, Locale.CHINA))
        assertEquals(listOf(Locale.CHINA, Locale.US), (0 until l.size()).map { l[it] })
        val c = ApiModelHelper.createDisplayCutout(Rect(0, 80, 0, 0), listOf(Rect(400, 0, 680, 80)))
        assertEquals(80, c.safeInsetTop)
        assertEquals(listOf(Rect(400, 0, 680, 80)), c.boundingRects)
        val k = View.OnUnhandledKeyEventListener { _, _ -> true }
        assertSame(k, ApiModelHelper.toUnhandledKeyEventListener(k))
        assertNull(ApiModelHelper.toUnhandledKeyEventListener(null))
        assertThrows(ClassCastException::class.java) { ApiModelHelper.toUnhandledKeyEventListener("x") }
    }
}
