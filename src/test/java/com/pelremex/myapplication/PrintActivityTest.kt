/*
 * Runs PrintActivity end to end against a shadowed Bluetooth printer: one bonded device at a fixed
 * address, a socket whose output a background thread copies into rx, and replies written into its
 * input stream. Each test opens a SingleWebViewActivity, sends a PrintActivity bridge call
 * carrying a PrinterSetting JSON and other fields, then builds PrintActivity from the intent it
 * started. answer waits for a given query at the end of the received bytes, replies and returns
 * the bytes since the previous mark, so its calls must follow the order in which the printer
 * receives data. until polls while idling the main looper, letting UI and background work both
 * advance.
 */
package com.pelremex.myapplication

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.Activity.RESULT_OK
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.pelremex.myapplication.gpsdk.BluetoothDeviceList
import com.pelremex.myapplication.servers.StoreServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PrintActivityTest {
    /**
     * The address shared by the bonded device, the socket and the saved printer settings.
     */
    private val mac = "00:11:22:33:44:55"
    /**
     * A saved printer setting with CompanyName "Gprinter"; tests that use "Zp" instead expect a
     * different byte output and no query after connecting.
     */
    private val gp = """{"CompanyName":"Gprinter","Name":"GP","MacAddress":"$mac"}"""
    /**
     * The query answer waits for by default, both after connecting and after each copy.
     */
    private val esc = bytes(0x10, 4, 1)
    /**
     * Chinese text in the expected output is compared as GBK bytes.
     */
    private val gbk = Charset.forName("GBK")
    private lateinit var web: SingleWebViewActivity
    private lateinit var page: Page
    private lateinit var a: PrintActivity
    /**
     * Set by socket() before each test and again when a test needs a fresh connection.
     */
    private lateinit var sock: BluetoothSocket
    /**
     * Guarded by synchronized on itself, because the reader thread writes while tests read.
     */
    private val rx = ByteArrayOutputStream()
    /**
     * Count of rx bytes already returned by answer; the next answer slices from here.
     */
    private var mark = 0

    /**
     * Each Int is cut to a byte, so values above 127 can be written plainly: 0xB0 becomes -80.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Before
    fun printer() {
        // The permission is granted and the device bonded under the name "GP" before any activity
        // starts.
        grant(BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The single bonded device is what the paired list shows as "GP", a newline and the
        // address.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac).also { shadowOf(it).setName("GP") }))
        socket()
    }

    /** The socket every connection gets; a thread collects what the printer receives. */
    private fun socket() {
        sock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(sock).outputStreamSink
        // A daemon thread, so a blocked read cannot keep the JVM alive; an exception ends the loop
        // inside runCatching, and a read of -1 at end of stream makes write throw, which ends it
        // as well.
        thread(isDaemon = true) {
            val b = ByteArray(8192)
            runCatching { while (true) sink.read(b).let { n -> synchronized(rx) { rx.write(b, 0, n) } } }
        }
    }

    /**
     * Always sends PrintType "Sale"; kv must come in key and value pairs, since index i + 1 is
     * read for each even i.
     */
    private fun call(vararg kv: String): Page {
        val j = JSONObject().put("Operation", "PrintActivity").put("PrintType", "Sale")
        for (i in kv.indices step 2) j.put(kv[i], kv[i + 1])
        return page.call(j.toString())
    }

    /**
     * Each call makes a new web activity and page, so every open starts from a fresh request.
     */
    private fun web() {
        web = singleWebView().get()
        page = web.page(R.id.singleWebView)
    }

    /**
     * setting goes in as PrinterSetting ahead of the extra pairs; returns the intent PrintActivity
     * was built from.
     */
    private fun open(setting: String, vararg kv: String): Intent {
        web()
        call("PrinterSetting", setting, *kv)
        return start()
    }

    /**
     * The web activity must start its child for a result with request code 1; that intent is then
     * used to set up a.
     */
    private fun start(): Intent {
        val s = shadowOf(web).nextStartedActivityForResult
        assertEquals(1, s.requestCode)
        a = Robolectric.buildActivity(PrintActivity::class.java, s.intent).setup().get()
        return s.intent
    }

    /**
     * Polls for up to 20 seconds, idling the main looper between checks so posted work runs; check
     * throws IllegalStateException on timeout.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!ok()) {
            check(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Waits for the query q at the end of what the printer got, answers it, returns the bytes before it. */
    private fun answer(q: ByteArray = esc, reply: Boolean = true): ByteArray {
        var b = ByteArray(0)
        // rx is copied afresh each round, and at least mark + q.size bytes are required, so a
        // query returned by an earlier call is not matched again.
        until { b = synchronized(rx) { rx.toByteArray() }; b.size >= mark + q.size && b.copyOfRange(b.size - q.size, b.size).contentEquals(q) }
        // The reply is the single byte 0x12 written to the stream the app reads.
        if (reply) shadowOf(sock).inputStreamFeeder.run { write(0x12); flush() }
        // With mark 0 and 40 received bytes ending in a 3-byte query, it returns bytes 0 to 36 and
        // sets mark to 40.
        return b.copyOfRange(mark, b.size - q.size).also { mark = b.size }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * In layoutPrintSetting child 0 lowers the copies and child 2 raises them; in
     * layoutPrintButton child 0 prints, 1 prints a label and 2 disconnects.
     */
    private fun click(row: Int, i: Int) = a.findViewById<LinearLayout>(row).getChildAt(i).performClick()
    private val state get() = a.findViewById<TextView>(R.id.tv_connState).text.toString()
    /**
     * Connection is judged from the UI: the print buttons and the settings row must both be shown.
     */
    private fun connected() = until { shown(R.id.layoutPrintButton) && shown(R.id.layoutPrintSetting) }

    /**
     * Waits for PrintActivity to finish, expects result code 102 and parses its Data extra as
     * JSON.
     */
    private fun result(): JSONObject {
        until { a.isFinishing }
        assertEquals(102, shadowOf(a).resultCode)
        return JSONObject(shadowOf(a).resultIntent.getStringExtra("Data")!!)
    }

    @Test
    fun firstUseShowsTheStepsAndConnectsThePrinterChosenInThePairedList() {
        // An empty setting means no saved printer, so only the manual connect button and the
        // first-use text are shown.
        open("")
        assertTrue(state.startsWith("第一次打印订单"))
        assertTrue(shown(R.id.btnBluetoothConnect))
        assertFalse(shown(R.id.btnBluetoothConnectAuto) || shown(R.id.layoutPrintButton))
        a.findViewById<View>(R.id.btnBluetoothConnect).performClick()
        // Manual connect opens BluetoothDeviceList for a result, which the test then runs as an
        // activity of its own.
        val s = shadowOf(a).nextStartedActivityForResult
        assertEquals(BluetoothDeviceList::class.java.name, s.intent.component!!.className)
        val list = Robolectric.buildActivity(BluetoothDeviceList::class.java, s.intent).setup().get()
        val lv = list.findViewById<ListView>(R.id.lvPairedDevices)
        assertEquals("GP\n$mac", lv.adapter.getItem(0))
        // Tapping row 0 returns RESULT_OK with the device's name and address.
        lv.performItemClick(null, 0, 0)
        val r = shadowOf(list)
        assertEquals(listOf(RESULT_OK, "GP", mac), listOf(r.resultCode, r.resultIntent.getStringExtra("name"), r.resultIntent.getStringExtra("address")))
        // Feeding that result back starts the connection on the socket.
        shadowOf(a).receiveResult(s.intent, RESULT_OK, r.resultIntent)
        connected()
        assertTrue(sock.isConnected)
    }

    @Test
    fun savedGprinterConnectsOnStartAndAFailedConnectionShowsTheConnectButtons() {
        open(gp)
        // A saved Gprinter connects on start and sends the default query, which must be answered
        // before it shows as connected.
        answer()
        connected()
        assertFalse(shown(R.id.btnBluetoothConnect) || shown(R.id.btnBluetoothConnectAuto))
        // Resetting the device shadows and making a socket whose connect blocks prepares a
        // connection that will fail.
        ShadowBluetoothDevice.reset()
        socket()
        shadowOf(sock).blockConnect()
        open(gp)
        // Closing the socket ends the blocked connect with a failure, after which both connect
        // buttons come back.
        sock.close()
        until { shown(R.id.btnBluetoothConnect) && shown(R.id.btnBluetoothConnectAuto) }
        assertTrue(state.contains("连接失败"))
        assertFalse(shown(R.id.layoutPrintButton))
    }

    @Test
    fun copiesChangeByOneAndNotBelowOne() {
        open("")
        val n = a.findViewById<TextView>(R.id.tv_printNumber)
        // Starting from 1, child 0 keeps 1; two clicks of child 2 make 3 and one more click of
        // child 0 makes 2.
        click(R.id.layoutPrintSetting, 0)
        assertEquals("1", n.text.toString())
        repeat(2) { click(R.id.layoutPrintSetting, 2) }
        click(R.id.layoutPrintSetting, 0)
        assertEquals("2", n.text.toString())
    }

    @Test
    fun oldSlipAsksBluetoothFirstPrintsEachCopyAndItsSettingReachesThePage() {
        web()
        // Without BLUETOOTH_CONNECT the call asks under 85 and starts nothing.
        deny(BLUETOOTH_CONNECT)
        assertEquals(85, call("PrinterSetting", gp).last("RequestPermission").getInt("PermissionCode"))
        assertEquals(null, shadowOf(web).nextStartedActivity)
        grant(BLUETOOTH_CONNECT)
        // Data "[]" with no Model field gives Model "Old" in the started intent.
        call("PrinterSetting", gp, "Data", "[]")
        val s = start()
        assertEquals(listOf("[]", "Sale", "Old", gp), listOf("Data", "PrintType", "Model", "PrinterSetting").map { s.getStringExtra(it) })
        answer()
        connected()
        // One raise makes two copies; each copy ends with the query and is answered on its own, so
        // the same slip bytes must arrive twice.
        click(R.id.layoutPrintSetting, 2)
        click(R.id.layoutPrintButton, 0)
        repeat(2) { assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x61, 0) + "请将示例APP升级到最新版本".toByteArray(gbk), answer()) }
        val r = result()
        assertEquals(listOf("Sale", "GP", mac), listOf(r["Operation"], r["Name"], r["MacAddress"]))
        // The printer connection is closed once the job returns its result.
        assertFalse(sock.isConnected)
        // Passing the child's result back to the web activity as 102 sends the same JSON on to the
        // page.
        shadowOf(web).receiveResult(s, 102, shadowOf(a).resultIntent)
        assertEquals(r.toString(), page.drain().messages.last())
    }

    @Test
    fun receiptDataPrintsEscPosOncePerCopyThenReturnsTheSetting() {
        val data = """[{"Command":"printWidth","Value":"80"},{"Command":"addSelectJustification","Value":"center"},
            {"Command":"addText","Value":"合计 9.50"},{"Command":"addPrintAndLineFeed","Value":""},
            {"Command":"addPrintQRCode","Value":"https://q.example/1"},{"Command":"addPrintAndFeedLines","Value":"2"}]"""
        open(gp, "Model", "New", "Data", data)
        answer()
        connected()
        click(R.id.layoutPrintSetting, 2)
        click(R.id.layoutPrintButton, 0)
        // first holds the first copy; only its first 11 bytes and its tail are compared, not the
        // bytes between them.
        val first = answer()
        val qr = "https://q.example/1".toByteArray()
        // The tail depends on the URL length through qr.size, 19 bytes here, so another URL
        // changes the byte computed from it as well as the data.
        val tail = bytes(0x1D, 0x50, 44, 0, 0x1D, 0x57, 144, 0, 0x1B, 0x61, 1) + "合计 9.50".toByteArray(gbk) + bytes(0x0A,
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30, 0x1B, 0x61, 1, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6,
            0x1D, 0x28, 0x6B, qr.size + 3, 0, 0x31, 0x50, 0x30) + qr + bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x1B, 0x64, 2, 0x1B, 0x64, 4)
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 13, 0), first.copyOf(11))
        assertArrayEquals(tail, first.copyOfRange(first.size - tail.size, first.size))
        // The second copy must match the first byte for byte.
        assertArrayEquals(first, answer())
        assertEquals("GP", result()["Name"])
    }

    @Test
    fun anotherPrinterPrintsTheDataThroughTheZpPrinter() {
        val data = """[{"Command":"printWidth","Value":"80"},{"Command":"addSetAbsolutePrintPosition","Value":"70"},{"Command":"addPrintAndFeedLines","Value":"2"}]"""
        open("""{"CompanyName":"Zp","Name":"ZP","MacAddress":"$mac"}""", "Model", "New", "Data", data)
        // With CompanyName "Zp" no query is answered before the activity shows as connected.
        connected()
        // The copies are not raised here, so one copy prints.
        click(R.id.layoutPrintButton, 0)
        assertEquals("ZP", result()["Name"])
        // reply false: the last bytes are only collected and not answered, since the activity has
        // already returned.
        val b = answer(bytes(0x1D, 0x57, 0x40, 2, 0x1B, 0x24, 0x18, 1, 0x1B, 0x64, 2, 0x1B, 0x64, 4), false)
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 13, 0), b.copyOf(6))
        assertFalse(sock.isConnected)
    }

    /**
     * Serves a 16x8 black PNG over HTTPS at images.example/receipt.jpg for the Image model to
     * fetch.
     */
    private fun receipt() = StoreServer.https().put("images.example", "/receipt.jpg", ByteArrayOutputStream().also {
        Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())

    @Test
    fun imageModelPrintsTheDownloadedReceiptAsARasterImageEachCopy() {
        receipt()
        open(gp, "Model", "Image")
        answer()
        connected()
        click(R.id.layoutPrintSetting, 2)
        click(R.id.layoutPrintButton, 0)
        val job = answer()
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 108, 0, 0xB0, 1), job.copyOf(13))
        // The size splits into the 13 bytes compared above, 108 * 432 = 46656 more and 3 at the
        // end, 46672 in all.
        assertEquals(13 + 108 * 432 + 3, job.size)
        assertArrayEquals(job, answer())
        assertEquals("GP", result()["Name"])
    }

    @Test
    fun imageModelOnAnotherPrinterPrintsEachCopyAsACpclPageThenDisconnects() {
        receipt()
        open("""{"CompanyName":"Zp","Name":"ZP","MacAddress":"$mac"}""", "Model", "Image")
        connected()
        click(R.id.layoutPrintSetting, 2)
        click(R.id.layoutPrintButton, 0)
        assertEquals("ZP", result()["Name"])
        // Each copy starts with this text, so splitting the output on it gives three parts for two
        // copies.
        val page = "! 0 200 200 8 1\r\nPAGE-WIDTH 16\r\nCG 2 8 0 0 "
        // ISO-8859-1 maps each byte to one char, so the binary image data survives the conversion
        // to a String.
        until { String(synchronized(rx) { rx.toByteArray() }, Charsets.ISO_8859_1).run { split(page).size == 3 && endsWith("PRINT\r\n") } && !sock.isConnected }
    }

    @Test
    fun labelPrintSendsTsplToATscPrinterAndDisconnectClosesIt() {
        open(gp)
        // This path expects 0x1B 0x21 0x3F as its query, both after connecting and after the label
        // job.
        answer(bytes(0x1B, 0x21, 0x3F))
        connected()
        click(R.id.layoutPrintButton, 1)
        // The TSPL text is decoded as GBK and checked at its start and its end; the middle is not
        // compared.
        val tspl = String(answer(bytes(0x1B, 0x21, 0x3F)), gbk)
        assertTrue(tspl, tspl.startsWith("SIZE 80 mm,96 mm\r\nGAP 0 mm,0 mm\r\nDIRECTION 0,0\r\nSET RESPONSE ON\r\nREFERENCE 0,0\r\n" +
            "SET TEAR ON\r\nCLS\r\nTEXT 10,0,\"TSS24.BF2\",0,1,1,\"打印几行文字试试，行间距30。010203040506070809\"\r\n"))
        assertTrue(tspl, tspl.endsWith("QRCODE 240,210,L,7,A,0,\"\"\r\nTEXT 10,450,\"TSS24.BF2\",0,1,1,\"--------------------------\"\r\n" +
            "TEXT 10,480,\"TSS24.BF2\",0,1,1,\"打印一个数字条码\"\r\nBARCODE 10,510,\"128\",100,1,0,2,2,\"\"\r\nPRINT 1,1\r\nSOUND 2,100\r\n"))
        // Child 2 of the button row disconnects the printer.
        click(R.id.layoutPrintButton, 2)
        until { !sock.isConnected }
    }
}
