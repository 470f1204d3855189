/*
 * Connects to a Bluetooth receipt printer through one of two drivers and prints a chosen number of
 * copies of a receipt taken from intent extras: a fixed text slip, a downloaded image, or a JSON
 * list of print commands. onCreate reads a saved printer setting and either connects at once or
 * shows a manual connect button that opens a device list. Connection results come back through a
 * broadcast receiver or a main-thread handler, which swap the connect buttons for the print
 * controls. The DeviceConnFactoryManager driver sends one copy per call from a thread pool and
 * prints the next copy each time a printer-state broadcast arrives, while the zpBluetoothPrinter
 * driver prints every copy in one loop. Both paths end by returning the printer setting as the
 * activity result and finishing.
 */
package com.pelremex.myapplication;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.pelremex.myapplication.gpsdk.BluetoothDeviceList;
import com.pelremex.myapplication.gpsdk.DeviceConnFactoryManager;
import com.pelremex.myapplication.gpsdk.PrinterCommand;
import com.pelremex.myapplication.gpsdk.ThreadPool;
import com.pelremex.myapplication.gpsdk.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * Shared state links the steps: printCount and totalCounts drive the copy loop, model and
 * printerCompanyName pick the print routine, and the connected flag decides what the back button
 * must close.
 */
public class PrintActivity extends AppCompatActivity {

    private static final String TAG = "PrintActivity";
    /**
     * Handler message codes; CONN_PRINTER reports a missing or closed port, and the SUCCESS and
     * FAILED codes are posted only by the zpBluetoothPrinter connect task.
     */
    private static final int CONN_PRINTER = 18;
    private static final int CONN_PRINTER_SUCCESS = 19;
    private static final int CONN_PRINTER_FAILED = 20;

    /**
     * Posted when the connected printer is not in the command mode a print routine needs, ESC for
     * receipts or TSC for labels.
     */
    private static final int PRINTER_COMMAND_ERROR = 0x008;
    /**
     * Custom result code set by savePrinterSetting; it is not RESULT_OK, so the calling activity
     * must check for this value to read the returned setting.
     */
    private static final int RESULT_CODE_RETURN_VALUE = 102;

    /**
     * Slot index into the DeviceConnFactoryManager managers array; every build, lookup and close
     * in this activity uses slot 0.
     */
    private int id = 0;

    private ThreadPool threadPool;

    private TextView tvConnState;

    ArrayList<String> per = new ArrayList<>();

    private String printerCompanyName = "";
    private String printerName = "";
    private String macAddress = "";
    private int printerWidth = 80;
    /**
     * Copies requested by the user, never lowered below 1 by btnSubCount.
     */
    private int totalCounts = 1;
    /**
     * Copies already started; each print routine increments it before sending, so after the first
     * copy of a two-copy run it reads 1 and the next state broadcast prints the second.
     */
    private int printCount = 0;
    private String printType = "";
    private String printerSetting = "";
    private JSONObject printerObject = new JSONObject();
    private String printData = "";
    /**
     * Selects the receipt form: "Old" prints a fixed text slip, "Image" prints a downloaded
     * bitmap, and any other value interprets printData as JSON commands.
     */
    private String model = "Old";
    private String printContent = "";
    /**
     * Kept so that repeated copies on the DeviceConnFactoryManager path can reprint the same
     * bitmap without downloading it again.
     */
    private Bitmap receiptImage;

    /**
     * Driver for the non-DeviceConnFactoryManager path; it is created with the activity, and its
     * connection lives until disconnect is called on back press or after the last copy.
     */
    private zpBluetoothPrinter zpPrinter = new zpBluetoothPrinter(PrintActivity.this);
    /**
     * True once either driver reports a connection; onBackPressed closes the port only when this
     * is set.
     */
    private boolean zpEscPrinterConnected = false;

    /**
     * Handles connection-state changes and the printer-state signal that drives repeated copies;
     * it is registered only between onStart and onStop, so broadcasts arriving while the activity
     * is stopped are lost.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "action_connect_state":
                    int state = intent.getIntExtra("state", -1);
                    int deviceId = intent.getIntExtra("", -1);
                    // The state codes match the Chinese labels above them: disconnected, connect
                    // failed, connecting and connected; any other code is only logged.
                    switch (state) {
                        // 已断开
                        case 144:
                            // A disconnect is applied only when it reports this activity's slot,
                            // so a state change for another slot leaves the flag untouched.
                            if (id == deviceId) {
                                zpEscPrinterConnected = false;
                                tvConnState.append("");
                            }
                            break;
                        // 连接失败
                        case 576:
                            Utils.toast(PrintActivity.this, getString(R.string.str_conn_fail));
                            tvConnState.append("连接失败，请检查打印机是否开机。\n");
                            zpEscPrinterConnected = false;
                            showConnectButton();
                            break;
                        // 连接中
                        case 288:
                            tvConnState.setText("" + printerName + "");
                            break;
                        // 已连接
                        case 1152:
                            tvConnState.append("");
                            zpEscPrinterConnected = true;
                            showPrintButton();
                            break;
                        default:
                            Log.e(TAG, "DeviceConnFactoryManager.STATE: " + state);
                            break;
                    }
                    break;
                case "action_query_printer_state":
                    // Each state broadcast finishes one copy; while fewer copies have started than
                    // were requested, the same routine as the first copy runs again, and once
                    // printCount reaches totalCounts the setting is returned, the port closed and
                    // the screen closed.
                    if (printCount < totalCounts) {
                        // 下一份按同一种格式打印
                        if (model.equals("Old")) {
                            printOldSaleSlip();
                        } else if (model.equals("Image")) {
                            // Reprints the cached bitmap; receiptImage is set only on the
                            // DeviceConnFactoryManager branch of loadImage, which is the branch
                            // that gets these broadcasts.
                            printImageData(receiptImage);
                        } else {
                            printJsonData();
                        }
                    } else {
                        tvConnState.append("");
                        savePrinterSetting();
                        closeport();
                        finish();
                    }
                    break;
                default:
                    Log.e(TAG, "receiver action: " + action);
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRINTER_COMMAND_ERROR:
                    Utils.toast(PrintActivity.this, "");
                    break;
                case CONN_PRINTER:
                    Utils.toast(PrintActivity.this, "");
                    break;
                // 断开连接
                case 7:
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null || !DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
                        Utils.toast(PrintActivity.this, "");
                    }
                    break;
                // Sent by the zpBluetoothPrinter connect task in blueToothConnect; it mirrors the
                // connected case of the broadcast receiver for that driver.
                case CONN_PRINTER_SUCCESS:
                    zpEscPrinterConnected = true;
                    tvConnState.append("");
                    showPrintButton();
                    break;
                case CONN_PRINTER_FAILED:
                    tvConnState.append("连接失败，请检查打印机是否开机。\n");
                    showConnectButton();
                    break;
                default:
                    Log.e(TAG, "handleMessage: " + msg.what);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_print);

        tvConnState = findViewById(R.id.tv_connState);
        resetPrintNumber();

        Toolbar toolbar = findViewById(R.id.printActivityToolbar);
        toolbar.setTitleTextColor(getColor(R.color.colorBlack333));
        toolbar.setBackgroundColor(getColor(R.color.colorLightGray));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed(); // 同返回键，先断开打印机
            }
        });

        // Decides whether manual setup is needed: true when no setting was passed or the setting
        // lacks a Name or MacAddress.
        Boolean saveSetting = false;

        try {
            Intent intent = getIntent();
            printType = intent.getStringExtra("PrintType");
            model = intent.getStringExtra("Model");
            printerSetting = intent.getStringExtra("PrinterSetting");
            printData = intent.getStringExtra("Data");
            printerWidth = intent.getIntExtra("PrinterWidth", 110);
            Log.i("", printData);

            // An empty setting string means no printer was saved yet; otherwise it is parsed as
            // JSON and CompanyName must be present, or getString throws and the remaining setup is
            // skipped.
            if (printerSetting.length() == 0) {
                saveSetting = true;
            } else {
                printerObject = new JSONObject(printerSetting);
                printerCompanyName = printerObject.getString("CompanyName");
                // Both keys must be present and not JSON null for automatic connection to be
                // attempted.
                if (!printerObject.isNull("Name") && !printerObject.isNull("MacAddress")) {
                    saveSetting = false;
                } else {
                    saveSetting = true;
                }
            }

            // Blank Name and MacAddress are stored so that savePrinterSetting later overwrites
            // them with the printer picked in the device list.
            if (saveSetting) {
                printerObject.put("Name", "");
                printerObject.put("MacAddress", "");
                tvConnState.setText("第一次打印订单，请按以下步骤操作：\n");
                tvConnState.append("1，请打开您的打印机电源。\n");
                tvConnState.append("2，点击下方“手动连接”按钮，在设备列表中选择您的打印机。\n");
                Button btnBluetoothConnAuto = findViewById(R.id.btnBluetoothConnect);
                btnBluetoothConnAuto.setVisibility(View.VISIBLE);
            } else {
                // With a saved name and address the connection starts immediately, without waiting
                // for a button press.
                printerName = printerObject.getString("Name");
                macAddress = printerObject.getString("MacAddress");
                tvConnState.setText("自动连接到打印机" + printerName + "\n");

                blueToothConnect();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (zpEscPrinterConnected) {
            if (printerCompanyName.equals("Gprinter")) {
                closeport();
            } else {
                zpPrinter.disconnect();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.android.example.USB_PERMISSION");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        intentFilter.addAction("action_query_printer_state");
        intentFilter.addAction("action_connect_state");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Reconnects to the printer already held in printerName and macAddress, hiding all buttons
     * until the connection outcome shows the right ones again.
     */
    public void btnBluetoothConnAuto(View view) {
        hideAllButton();
        tvConnState.setText("自动连接到打印机" + printerName + "...\n");
        blueToothConnect();
    }

    /**
     * Opens the device list with request code 1; onActivityResult reads the chosen name and
     * address and connects.
     */
    public void btnBluetoothConn(View view) {
        Intent intent = new Intent(PrintActivity.this, BluetoothDeviceList.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Only an open connection in slot 0 is handed to the handler's disconnect case; otherwise a
     * toast is shown.
     */
    public void btnDisConn(View view) {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            mHandler.obtainMessage(7).sendToTarget();
        } else {
            Utils.toast(PrintActivity.this, "");
        }
    }

    /**
     * Builds a fixed TSC label test page on the thread pool and sends it only when slot 0 is
     * connected in TSC mode; otherwise the handler shows a toast.
     */
    public void btnLabelPrint(View view) {
        threadPool = ThreadPool.getInstantiation();
        threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                            // The label commands are added in the order the printer processes
                            // them: page size, gap, direction, status response, origin, tear mode
                            // and a buffer clear, then the drawn text, codes and barcode, then the
                            // print and the beep.
                            LabelCommand tsc = new LabelCommand();
                            // 设置标签纸尺寸
                            tsc.addSize(80, 96);
                            // 设置标签纸间隙
                            tsc.addGap(0);
                            // 设置打印方向
                            tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);
                            // 开启带Response的打印，用于连续打印
                            tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
                            // 设置原点坐标
                            tsc.addReference(0, 0);
                            // 撕纸模式开启
                            tsc.addTear(EscCommand.ENABLE.ON);
                            // 清除打印缓冲区
                            tsc.addCls();
                            // 绘制文字
                            tsc.addText(10, 0, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "打印几行文字试试，行间距30。010203040506070809");
                            tsc.addText(10, 30, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "");
                            tsc.addText(10, 60, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "");
                            tsc.addText(10, 90, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "");
                            tsc.addText(10, 120, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "");
                            tsc.addText(10, 150, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "-------------------------------------------");
                            tsc.addText(30, 180, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "");
                            // 绘制二维码
                            tsc.addQRCode(10, 210, LabelCommand.EEC.LEVEL_L, 5, LabelCommand.ROTATION.ROTATION_0, "https://mobile.abchina.com/mpay/mobileBank/zh_CN/EBusinessModule/BarcodeH5Act.aspx?chn=01&mchid=YOUR_MERCHANT_ID");
                            tsc.addQRCode(240, 210, LabelCommand.EEC.LEVEL_L, 7, LabelCommand.ROTATION.ROTATION_0, "");
                            // 绘制条形码
                            tsc.addText(10, 450, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "--------------------------");
                            tsc.addText(10, 480, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "打印一个数字条码");
                            tsc.add1DBarcode(10, 510, LabelCommand.BARCODETYPE.CODE128, 100, LabelCommand.READABEL.EANBEL, LabelCommand.ROTATION.ROTATION_0, "");
                            tsc.addPrint(1, 1);
                            // 打印标签后 蜂鸣器响
                            tsc.addSound(2, 100);
                            // The null check before sending repeats the one at the top of the
                            // task, since the slot is read again from the shared array.
                            Vector<Byte> datas = tsc.getCommand();
                            // 发送数据
                            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
                                Log.d(TAG, "");
                                return;
                            }
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
                        } else {
                            mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                        }
                    } else {
                        mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                }
            }
        });
    }

    /**
     * Hides the buttons so a second press cannot start another job, then picks the routine from
     * model and, for JSON and image jobs, from the driver.
     */
    public void btnReceiptPrint(View view) {
        hideAllButton();
        if (model.equals("Old")) {
            printOldSaleSlip();
        } else if (model.equals("Image")) {
            loadImage("https://images.example/receipt.jpg?v=3");
        } else {
            if (printerCompanyName.equals("Gprinter")) {
                printJsonData();
            } else {
                zpPrintJsonData();
            }
        }
    }

    /**
     * Downloads the receipt image on a new thread with 10 second connect and read timeouts, then
     * returns to the UI thread to print it with the matching driver.
     */
    private void loadImage(final String urlStr) {
        new Thread() {
            public void run() {
                Log.e("Tag", "" + urlStr);
                tvConnState.append("");
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setReadTimeout(10000);
                    conn.setDoInput(true);
                    conn.setConnectTimeout(10000);
                    // Only HTTP 200 leads to printing; any other status runs an empty UI task, so
                    // nothing is printed and the buttons stay hidden.
                    int code = conn.getResponseCode();
                    Log.e("Tag", "" + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        //判断请求是否成功
                        //获取返回的输入流
                        InputStream inputStream = conn.getInputStream();
                        // The stream is decoded into one bitmap; if decoding fails the result is
                        // null and the null reaches the print routine.
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Printing must run on the UI thread because both print routines
                                // update tvConnState.
                                if (printerCompanyName.equals("Gprinter")) {
                                    receiptImage = bitmap;
                                    printImageData(bitmap);
                                } else {
                                    zpPrintImageData(bitmap);
                                }
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                } catch (MalformedURLException e) {
// 这个异常是由于URL格式不正确造成的
                    e.printStackTrace();
                } catch (IOException e) {
//由于一些IO问题导致的异常，比如网络访问异常，读写流异常
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 关闭连接
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Sends one copy of a fixed text slip on the thread pool when slot 0 is connected in ESC mode;
     * otherwise the handler posts a connection or command-mode toast.
     */
    private void printOldSaleSlip() {
        printCount += 1;
        tvConnState.append("" + printCount + "/" + totalCounts + "\n");
        threadPool = ThreadPool.getInstantiation();
        threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.ESC) {

                            EscCommand esc = new EscCommand();
                            esc.addInitializePrinter();

                            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                            esc.addText("请将示例APP升级到最新版本");

                            esc.addUserCommand(new byte[]{});
                            Vector<Byte> datas = esc.getCommand(); // 发送数据
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
                        } else {
                            mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                        }
                    } else {
                        mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                }
            }
        });
    }

    /**
     * Interprets printData as a JSON array of objects with Command and Value strings and turns
     * each into ESC commands, after a fixed logo header, for one copy.
     */
    private void printJsonData() {
        printCount += 1;
        tvConnState.append("" + printCount + "/" + totalCounts + "\n");
        threadPool = ThreadPool.getInstantiation();
        threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                            EscCommand esc = new EscCommand();
                            try {
                                esc.addInitializePrinter();
                                esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 设置打印左对齐

                                // The logo resource is printed first, before any command from the
                                // JSON, at a width argument of 100.
                                esc.addRastBitImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo280), 100, 0);

                                esc.addSetHorAndVerMotionUnits((byte) 44, (byte) 0);

                                // The array is parsed again for every copy; a parse or key error
                                // jumps to the JSONException catch, and then nothing is sent for
                                // that copy.
                                JSONArray jsonArray = new JSONArray(printData);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String command = jsonObject.getString("Command");
                                    String value = jsonObject.getString("Value");
                                    Log.e(TAG, "command:" + command + "|" + value);
                                    // Unknown Command values match no case and are skipped, so the
                                    // JSON may carry commands meant only for the other driver.
                                    switch (command) {
                                        // Only the values "80" and "110" set a print area width,
                                        // 144 and 204 respectively; any other value leaves the
                                        // width unchanged.
                                        case "printWidth":
                                            if (value.equals("80")) {
                                                esc.addSetPrintingAreaWidth((short) 144);
                                            } else if (value.equals("110")) {
                                                esc.addSetPrintingAreaWidth((short) 204);
                                            }
                                            break;
                                        case "addText":
                                            esc.addText(value);
                                            break;
                                        case "addSelectJustification":
                                            if (value.equals("left")) {
                                                esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                                            } else if (value.equals("center")) {
                                                esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                                            } else {
                                                esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
                                            }
                                            break;
                                        // Only the Value matched by the equals test selects double
                                        // width and height; any other Value resets text to single
                                        // size.
                                        case "addSetQuadrupleModeForKanji":
                                            if (value.equals("")) {
                                                esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
                                            } else {
                                                esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                                            }
                                            break;
                                        case "addSetCharcterSize":
                                            if (value.equals("high")) {
                                                esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_2);
                                            } else {
                                                esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                                            }
                                            break;
                                        // Same rule as the size command: the matched Value turns
                                        // bold on and any other Value turns it off.
                                        case "addTurnEmphasizedModeOnOrOff":
                                            if (value.equals("")) {
                                                esc.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON);
                                            } else {
                                                esc.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF);
                                            }
                                            break;
                                        // The Value must parse as a short; a non-number throws
                                        // NumberFormatException, which the JSONException catch
                                        // does not handle.
                                        case "addSetLeftMargin":
                                            esc.addSetLeftMargin(Short.valueOf(value));
                                            break;
                                        case "addSetAbsolutePrintPosition":
                                            esc.addSetAbsolutePrintPosition(Short.valueOf(value));
                                            break;
                                        case "addPrintAndLineFeed":
                                            esc.addPrintAndLineFeed();
                                            break;
                                        case "addPrintAndFeedLines":
                                            esc.addPrintAndFeedLines(Byte.valueOf(value));
                                            break;
                                        case "addPrintQRCode":
                                            esc.addSelectErrorCorrectionLevelForQRCode((byte) 0x30);
                                            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                                            esc.addSelectSizeOfModuleForQRCode((byte) 6);
                                            esc.addStoreQRCodeData(value);
                                            esc.addPrintQRCode();
                                            break;
                                        // Value is itself a JSON array of at least three objects,
                                        // each with CodeURL and ScriptText; an optional fourth
                                        // object's CodeURL carries the paper size, not a link.
                                        case "addPrintQRCodeArray":
                                            JSONArray array = new JSONArray(value);
                                            JSONObject o;
                                            String codeURL1;
                                            String codeURL2;
                                            String codeURL3;
                                            String text1;
                                            String text2;
                                            String text3;

                                            o = array.getJSONObject(0);
                                            String codeSize = "80";
                                            // Without a fourth element the layout defaults to
                                            // "80".
                                            if (array.length() > 3) {
                                                JSONObject obj = array.getJSONObject(3);
                                                codeSize = obj.getString("CodeURL");
                                            }
                                            codeURL1 = o.getString("CodeURL");
                                            text1 = o.getString("ScriptText");
                                            o = array.getJSONObject(1);
                                            codeURL2 = o.getString("CodeURL");
                                            text2 = o.getString("ScriptText");
                                            o = array.getJSONObject(2);
                                            codeURL3 = o.getString("CodeURL");
                                            text3 = o.getString("ScriptText");

                                            // Each code is rendered at 360 by 360 with a zero
                                            // quiet zone and then halved to 180 by 180, so three
                                            // codes with two 20-pixel gaps make a 580 by 190
                                            // strip.
                                            Bitmap bitmap1 = createQRCodeBitmap(codeURL1, 360, 360, "UTF-8", "", "0", Color.BLACK, Color.WHITE);
                                            Bitmap bitmap2 = createQRCodeBitmap(codeURL2, 360, 360, "UTF-8", "", "0", Color.BLACK, Color.WHITE);
                                            Bitmap bitmap3 = createQRCodeBitmap(codeURL3, 360, 360, "UTF-8", "", "0", Color.BLACK, Color.WHITE);
                                            bitmap1 = scaleBitmap(bitmap1, 0.5f);
                                            bitmap2 = scaleBitmap(bitmap2, 0.5f);
                                            bitmap3 = scaleBitmap(bitmap3, 0.5f);
                                            Bitmap b123 = add3Bitmap(bitmap1, bitmap2, bitmap3);
                                            Log.e(TAG,">>>>QRCode Bitmap b123 size:"+b123.getByteCount());
                                            // "80" prints the strip at width 480 and "110" at
                                            // width 580, each followed by the three captions
                                            // spaced by runs of blanks; any other size prints
                                            // neither image nor captions, only the line feed.
                                            if (codeSize.equals("80")) {
                                                esc.addRastBitImage(b123, 480, 0);
                                                esc.addText("" + text1 + "      " + text2 + "      " + text3 + " ");
                                            } else if (codeSize.equals("110")) {
                                                esc.addRastBitImage(b123, 580, 0);
                                                esc.addText("" + text1 + "         " + text2 + "         " + text3 + " ");
                                            }
                                            esc.addPrintAndLineFeed();
                                            break;
                                    }
                                }

                                // Four blank lines are fed after the last command so the printed
                                // content clears the cutter.
                                esc.addPrintAndFeedLines((byte) 4);

                                esc.addUserCommand(new byte[]{});
                                Vector<Byte> datas = esc.getCommand(); // 发送数据
                                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                        }
                    } else {
                        mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                }
            }
        });
    }

    /**
     * Sends one copy of the bitmap in ESC mode on the thread pool; any exception while building,
     * including a null bitmap, is caught and only logged, so nothing is sent.
     */
    private void printImageData(Bitmap bitmap) {
        printCount += 1;
        tvConnState.append("" + printCount + "/" + totalCounts + "\n");
        threadPool = ThreadPool.getInstantiation();
        threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null) {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                            EscCommand esc = new EscCommand();
                            try {
                                esc.addInitializePrinter();
                                // 设置打印左对齐
                                esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                                // The image is scaled to width 860 before printing, regardless of
                                // the bitmap's own size.
                                esc.addRastBitImage(bitmap, 860, 0);
                                esc.addPrintAndFeedLines((byte) 4);
                                esc.addUserCommand(new byte[]{});
                                Vector<Byte> datas = esc.getCommand(); // 发送数据
                                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mHandler.obtainMessage(PRINTER_COMMAND_ERROR).sendToTarget();
                        }
                    } else {
                        mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(CONN_PRINTER).sendToTarget();
                }
            }
        });
    }

    /**
     * Keeps the copy count at 1 or more, so printing never starts with zero copies requested.
     */
    public void btnSubCount(View view) {
        if (totalCounts > 1) {
            totalCounts -= 1;
        }
        resetPrintNumber();
    }

    public void btnAddCount(View view) {
        totalCounts += 1;
        resetPrintNumber();
    }

    /**
     * Refreshes the copy counter view from totalCounts; onCreate calls it so the view shows 1
     * before any press.
     */
    public void resetPrintNumber() {
        TextView tvPrintNumber = findViewById(R.id.tv_printNumber);
        tvPrintNumber.setText("" + totalCounts + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                printerName = data.getStringExtra("name");
                macAddress = data.getStringExtra("address");
                Log.d(TAG, "printerName: " + printerName);
                Log.d(TAG, "macAddress: " + macAddress);
                hideAllButton();
                blueToothConnect();
            }
        }
    }

    /**
     * Hides both connect buttons and both print layouts while a connection or a print is in
     * progress.
     */
    private void hideAllButton() {
        Button btnConnectAuto = findViewById(R.id.btnBluetoothConnectAuto);
        Button btnConnect = findViewById(R.id.btnBluetoothConnect);
        LinearLayout layoutPrintSetting = findViewById(R.id.layoutPrintSetting);
        LinearLayout layoutPrintButton = findViewById(R.id.layoutPrintButton);

        btnConnectAuto.setVisibility(View.INVISIBLE);
        layoutPrintSetting.setVisibility(View.INVISIBLE);
        layoutPrintButton.setVisibility(View.INVISIBLE);
        btnConnect.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown after a successful connection: connect buttons hidden, copy setting and print buttons
     * visible.
     */
    private void showPrintButton() {
        Button btnConnectAuto = findViewById(R.id.btnBluetoothConnectAuto);
        Button btnConnect = findViewById(R.id.btnBluetoothConnect);
        btnConnectAuto.setVisibility(View.INVISIBLE);
        btnConnect.setVisibility(View.INVISIBLE);

        LinearLayout layoutPrintSetting = findViewById(R.id.layoutPrintSetting);
        LinearLayout layoutPrintButton = findViewById(R.id.layoutPrintButton);
        layoutPrintSetting.setVisibility(View.VISIBLE);
        layoutPrintButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shown after a failed connection: the manual button always returns, but the automatic button
     * only when a saved setting was passed in, since otherwise there is no address to reconnect
     * to.
     */
    private void showConnectButton() {
        Button btnConnect = findViewById(R.id.btnBluetoothConnect);
        btnConnect.setVisibility(View.VISIBLE);
        if (!printerSetting.isEmpty()) {
            Button btnConnectAuto = findViewById(R.id.btnBluetoothConnectAuto);
            btnConnectAuto.setVisibility(View.VISIBLE);
        }
        LinearLayout layoutPrintSetting = findViewById(R.id.layoutPrintSetting);
        LinearLayout layoutPrintButton = findViewById(R.id.layoutPrintButton);
        layoutPrintSetting.setVisibility(View.INVISIBLE);
        layoutPrintButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts a connection to macAddress with the driver chosen by printerCompanyName; the blocking
     * connect runs on the thread pool so the UI thread is not held.
     */
    private void blueToothConnect() {
        if (printerCompanyName.equals("Gprinter")) {
            // Any previous port in slot 0 is closed first, so building a new manager for the same
            // slot does not leave the old port open.
            closeport();
            new DeviceConnFactoryManager.Build()
                    .setId(id)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setMacAddress(macAddress)
                    .build();
            Log.d(TAG, "onActivityResult: 连接蓝牙" + id);
            threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    // This branch posts no handler message itself; the receiver's connection-state
                    // cases are what switch the buttons for this driver.
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                }
            });
        } else {
            tvConnState.setText("" + printerName + "");
            threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    // The result of connect is turned into a handler message so the buttons change
                    // on the UI thread.
                    boolean re = zpPrinter.connect(macAddress);
                    if (!re) {
                        mHandler.obtainMessage(CONN_PRINTER_FAILED).sendToTarget();
                    } else {
                        mHandler.obtainMessage(CONN_PRINTER_SUCCESS).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * 关闭port
     */
    private void closeport() {
        // Closes slot 0's port if one exists and clears the reference, so a later call does
        // nothing; any exception is only logged, so it is never thrown to the caller.
        try {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort();
                // Clearing mPort lets the null check above skip the close on repeated calls, as in
                // the back press after the last copy.
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the printer that was actually used, plus printType as Operation, into the setting and
     * sets it as the result, so the caller can save it and later launches can reconnect
     * automatically.
     */
    private void savePrinterSetting() {
        try {
            printerObject.put("Operation", printType);
            printerObject.put("Name", printerName);
            printerObject.put("MacAddress", macAddress);
            Intent intent = new Intent();
            intent.putExtra("Data", printerObject.toString());
            // This only stages the result; it reaches the caller when the activity finishes.
            setResult(RESULT_CODE_RETURN_VALUE, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 利用zxing生成二维码
     * 1.转换为位矩阵
     * 2.设置二维码每个二进制的宽高，转换为Bitmap
     * 3.设置二维码颜色
     *
     * @param content 字符串内容
     * @param width 二维码的宽
     * @param height 二维码的高
     * @param character_set 编码
     * @param errorCorrection 容错率
     * @param margin 空白边距,二维码四周空白大小
     * @param colorBlack 黑色色块
     * @param colorWhite 白色色块
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set, String errorCorrection, String margin, int colorBlack, int colorWhite) {
        try {
            // Empty content is not encoded; a white bitmap of the requested size is returned
            // instead, so callers always get an image of the expected dimensions unless encoding
            // fails.
            if (content.length() > 0) {
                /* ***********生成二维码相关配置,start************* */
                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                /* 字符转码格式设置 */
                if (!TextUtils.isEmpty(character_set)) {
                    hints.put(EncodeHintType.CHARACTER_SET, character_set);
                }
                /* 容错率等级设置 */
                if (!TextUtils.isEmpty(errorCorrection)) {
                    hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
                }
                /* 空白边距设置 */
                if (!TextUtils.isEmpty(margin)) {
                    hints.put(EncodeHintType.MARGIN, margin);
                }
                /* 生成二维码相关配置,end */

                BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
                // Pixels are filled row by row: index i*width+j holds row i, column j, so with
                // width 360 the pixel at row 2, column 5 is index 725.
                int[] pixels = new int[width * height];
                /* 生成二维码 */
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        // BitMatrix.get takes x then y, hence column j before row i.
                        if (bitMatrix.get(j, i)) {
                            pixels[i * width + j] = colorBlack;
                        } else {
                            pixels[i * width + j] = colorWhite;
                        }
                    }
                }
                /* 生成二维码图片的格式 */
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                return bitmap;
            } else {
                Bitmap blankBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                Canvas blankCanvas = new Canvas(blankBmp);
                blankCanvas.drawColor(Color.WHITE);
                return blankBmp;

            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when the writer throws; callers then get null, which scaleBitmap passes
        // through and add3Bitmap does not check.
        return null;
    }

    /**
     * Scales both sides by ratio, so 360 by 360 at 0.5 becomes 180 by 180; a null input returns
     * null.
     */
    private Bitmap scaleBitmap(Bitmap origin, float ratio) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(ratio, ratio);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // When createBitmap hands back the same object, for example at ratio 1, the source must
        // not be recycled, as that would destroy the result too.
        if (newBM.equals(origin)) {
            return newBM;
        }
        // The source is recycled, so callers must replace their reference with the returned bitmap
        // and not use the old one again.
        origin.recycle();
        return newBM;
    }


    /**
     * Places three bitmaps side by side on a white canvas with 20-pixel gaps, top-aligned.
     */
    private Bitmap add3Bitmap(Bitmap bmp1, Bitmap bmp2, Bitmap bmp3) {
        // Width is the three widths plus two gaps: 180 + 20 + 180 + 20 + 180 = 580.
        int width = bmp1.getWidth() + 20 + bmp2.getWidth() + 20 + bmp3.getWidth();
        // Height follows the first bitmap plus 10 pixels of white, so all three are assumed to be
        // no taller than the first.
        int height = bmp1.getHeight() + 10;
        Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmpOut);
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, bmp1.getWidth() + 20, 0, null);
        canvas.drawBitmap(bmp3, bmp1.getWidth() + 20 + bmp2.getWidth() + 20, 0, null);

        return bmpOut;
    }

    /**
     * Draws three strings on a 580 by 40 white strip at x 40, 240 and 445, all on baseline y 30
     * with 28-pixel text.
     */
    private Bitmap add3Text(String left, String center, String right) {
        float wLeft = 40;
        float wCenter = 240;
        float wRight = 445;

        int width = 580;
        int height = 40;
        Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmpOut);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);    //设置填满
        paint.setStrokeWidth(1);    //设置线宽
        paint.setTextSize(28F);
        canvas.drawText(left, wLeft, 30, paint);
        canvas.drawText(center, wCenter, 30, paint);
        canvas.drawText(right, wRight, 30, paint);

        return bmpOut;
    }


    /**
     * Prints every remaining copy in one synchronous loop with the zpBluetoothPrinter driver, then
     * disconnects, returns the setting and finishes, all on the calling UI thread.
     */
    private void zpPrintJsonData() {
        zpESCPrinter_Init();
        // Unlike the broadcast-driven path, this loop needs no printer acknowledgement; it runs
        // until printCount reaches totalCounts, e.g. two passes when two copies are requested.
        while (printCount < totalCounts) {
            printCount += 1;
            tvConnState.append("" + printCount + "/" + totalCounts + "\n");
            try {
                zpESCPrinter_Align_Left();
                zpESCPrinter_Print_Image(BitmapFactory.decodeResource(getResources(), R.drawable.logo280), 100, 0);
                zpESCPrinter_Enter();

                // A JSON error aborts the rest of the current copy, but the loop still goes on to
                // the next one.
                JSONArray jsonArray = new JSONArray(printData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String command = jsonObject.getString("Command");
                    String value = jsonObject.getString("Value");

                    switch (command) {
                        case "addText":
                            zpESCPrinter_AddText(value);
                            // The flag set by the printContent command switches the font back
                            // after exactly one following text line; both sides use the same
                            // string literal.
                            if (printContent == "SendScript") {
                                zpESCPrinter_Font((byte) 0);
                                printContent = "";
                            }
                            break;
                        case "addSelectJustification":
                            if (value.equals("left")) {
                                zpESCPrinter_Align_Left();
                            } else if (value.equals("center")) {
                                zpESCPrinter_Align_Center();
                            } else {
                                zpESCPrinter_Align_Right();
                            }
                            break;
                        case "addSetQuadrupleModeForKanji":
                            if (value.equals("")) {
                                zpESCPrinter_Font_Size_Big();
                            } else {
                                zpESCPrinter_Font_Size_Normal();
                            }
                            break;
                        case "addSetCharcterSize":
                            if (value.equals("high")) {
                                zpESCPrinter_Font_Size_High();
                            } else {
                                zpESCPrinter_Font_Size_Normal();
                            }
                            break;
                        case "addTurnEmphasizedModeOnOrOff":
                            if (value.equals("")) {
                                zpESCPrinter_Bold_ON();
                            } else {
                                zpESCPrinter_Bold_OFF();
                            }
                            break;
                        // Marks the next text line as script text and selects font 3 until that
                        // line has been written.
                        case "printContent":
                            if (value.equals("SendScript")) {
                                printContent = "SendScript";
                                zpESCPrinter_Font((byte) 3);
                            }
                            break;
                        case "addSetAbsolutePrintPosition":
                            // The position Value is multiplied by 4 on this driver, unlike the ESC
                            // path, e.g. Value 120 becomes dot position 480.
                            zpESCPrinter_Set_X(Integer.parseInt(value) * 4);
                            break;
                        case "addPrintAndLineFeed":
                            zpESCPrinter_Enter();
                            break;
                        case "addPrintAndFeedLines":
                            // The Value must parse as a byte, from -128 to 127; a non-number
                            // throws NumberFormatException, which the JSONException catch does not
                            // handle.
                            zpESCPrinter_Empty_Line(Byte.valueOf(value));
                            break;
                        // Widths 576 and 976 replace the 144 and 204 used on the ESC path for the
                        // same "80" and "110" values.
                        case "printWidth":
                            if (value.equals("80")) {
                                zpESCPrinter_Set_Print_Width(576);
                            } else if (value.equals("110")) {
                                zpESCPrinter_Set_Print_Width(976);
                            }
                            break;
                        case "addPrintQRCode":
                            break;
                        case "addPrintQRCodeArray":
                            JSONArray array = new JSONArray(value);
                            JSONObject o;
                            String codeURL1;
                            String codeURL2;
                            String codeURL3;
                            String text1;
                            String text2;
                            String text3;

                            o = array.getJSONObject(0);
                            String codeSize = "80";
                            // Same layout rules as the ESC path: three required entries and an
                            // optional fourth whose CodeURL gives "80" or "110".
                            if(array.length()>3){
                                JSONObject obj = array.getJSONObject(3);
                                codeSize = obj.getString("CodeURL");
                            }
                            codeURL1 = o.getString("CodeURL");
                            text1 = o.getString("ScriptText");
                            o = array.getJSONObject(1);
                            codeURL2 = o.getString("CodeURL");
                            text2 = o.getString("ScriptText");
                            o = array.getJSONObject(2);
                            codeURL3 = o.getString("CodeURL");
                            text3 = o.getString("ScriptText");

                            Bitmap bitmap1 = createQRCodeBitmap(codeURL1, 360, 360, "UTF-8", "", "0", Color.BLACK, Color.WHITE);
                            Bitmap bitmap2 = createQRCodeBitmap(codeURL2, 360, 360, "UTF-8", "", "0", Color.BLACK, Color.WHITE);
                            Bitmap bitmap3 = createQRCodeBitmap(codeURL3, 360, 360, "UTF-8", "", "0", Color.BLACK, Color.WHITE);
                            bitmap1 = scaleBitmap(bitmap1, 0.5f);
                            bitmap2 = scaleBitmap(bitmap2, 0.5f);
                            bitmap3 = scaleBitmap(bitmap3, 0.5f);
                            Bitmap b123 = add3Bitmap(bitmap1, bitmap2, bitmap3);

                            // The image command is followed by a line break so the captions print
                            // on the line below the codes.
                            if (codeSize.equals("80")) {
                                zpESCPrinter_Print_Image(b123, 480, 0);
                                zpESCPrinter_Enter();
                                zpESCPrinter_AddText("" + text1 + "      " + text2 + "      " + text3 + " ");
                            } else if (codeSize.equals("110")) {
                                zpESCPrinter_Print_Image(b123, 580, 0);
                                zpESCPrinter_Enter();
                                zpESCPrinter_AddText("" + text1 + "         " + text2 + "         " + text3 + " ");
                            }
                            zpESCPrinter_Enter();
                            break;
                    }
                }
                zpESCPrinter_Empty_Line((byte) 4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The link is closed and the activity ends right after the last copy, without waiting for
        // any printer response.
        zpPrinter.disconnect();
        tvConnState.append("");
        savePrinterSetting();
        finish();
    }

    /**
     * Prints every remaining copy of the bitmap through the driver's page commands, then
     * disconnects, returns the setting and finishes; a failed copy is logged and the loop goes on.
     */
    private void zpPrintImageData(Bitmap bitmap) {
        while (printCount < totalCounts) {
            printCount += 1;
            tvConnState.append("" + printCount + "/" + totalCounts + "\n");
            try {
                // The paper width argument does not limit the page: zpCPCLPrinter_Print_Image
                // sizes the page to the bitmap.
                zpCPCLPrinter_Print_Image(bitmap, 576);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        zpPrinter.disconnect();
        tvConnState.append("");
        savePrinterSetting();
        finish();
    }

    /**
     * Writes three setup byte sequences to the printer before any content; zpPrintJsonData calls
     * it once, before its copy loop.
     */
    private void zpESCPrinter_Init() {
        zpPrinter.Write(new byte[]{});
        zpPrinter.Write(new byte[]{});
        zpPrinter.Write(new byte[]{});
    }

    /**
     * Sends a three-byte command whose last byte is the font key; zpPrintJsonData uses key 3 for
     * script text and key 0 to return to normal.
     */
    private void zpESCPrinter_Font(byte key) {
        byte[] cmd = new byte[]{0x1B, 0x4D, 0x00};
        cmd[2] = key;
        zpPrinter.Write(cmd);
    }

    private void zpESCPrinter_Margin_Left(short margin) {
        byte[] cmd = new byte[]{};
        byte pL = (byte) (margin % 256);
        byte pH = (byte) (margin / 256);
        cmd[2] = pL;
        cmd[3] = pH;
        zpPrinter.Write(cmd);
    }

    private void zpESCPrinter_Align_Left() {
        zpPrinter.Write(new byte[]{});
    }

    private void zpESCPrinter_Align_Center() {
        zpPrinter.Write(new byte[]{});
    }

    private void zpESCPrinter_Align_Right() {
        zpPrinter.Write(new byte[]{});
    }

    private void zpESCPrinter_AddText(String text) {
        try {
            zpPrinter.Write(text.getBytes(""));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private void zpESCPrinter_Enter() {
        zpPrinter.Write(new byte[]{});
    }

    /**
     * Sends a three-byte command with the line count as its last byte; four lines close each copy.
     */
    private void zpESCPrinter_Empty_Line(byte count) {
        byte[] cmd = new byte[]{0x1B, 0x64, count};
        zpPrinter.Write(cmd);
    }

    /**
     * Splits the position into a low byte and a high byte for the printer.
     */
    private void zpESCPrinter_Set_X(int value) {
        byte[] cmd = new byte[]{0x1B, 0x24, 0x00, 0x00};
        // With value 480, pL is 480 % 256 = 224 and pH is 480 / 256 = 1; the cast keeps the low
        // eight bits, so 224 is stored as -32 with the same bit pattern.
        byte pL = (byte) (value % 256);
        byte pH = (byte) (value / 256);
        cmd[2] = pL;
        cmd[3] = pH;
        zpPrinter.Write(cmd);
    }

    /**
     * Same low and high byte split as Set_X: 576 gives 64 and 2, 976 gives 208 and 3.
     */
    private void zpESCPrinter_Set_Print_Width(int value) {
        byte[] cmd = new byte[]{0x1D, 0x57, 0x00, 0x00};
        byte pL = (byte) (value % 256);
        byte pH = (byte) (value / 256);
        cmd[2] = pL;
        cmd[3] = pH;
        zpPrinter.Write(cmd);
    }

    private void zpESCPrinter_Bold_ON() {
        zpPrinter.Write(new byte[]{});
    }

    private void zpESCPrinter_Bold_OFF() {
        zpPrinter.Write(new byte[]{});
    }

    private void zpESCPrinter_Font_Size_Normal() {
        zpPrinter.Write(new byte[]{});
    }

    private void zpESCPrinter_Font_Size_High() {
        zpPrinter.Write(new byte[]{});
    }

    private void zpESCPrinter_Font_Size_Big() {
        zpPrinter.Write(new byte[]{});
    }

    /**
     * Converts the bitmap to a raster image command: grayscale, resize to a width rounded up to a
     * multiple of 8, reduce to one value per pixel, pack eight pixels per byte, then write an
     * 8-byte header followed by the data.
     */
    private void zpESCPrinter_Print_Image(Bitmap bitmap, int paperWidth, int mode) {
        if (bitmap != null) {
            // The width is rounded up to whole bytes: 480 stays 480, while 580 becomes 584.
            int nWidth = (paperWidth + 7) / 8 * 8; // 不是8的倍数，则补成8的倍数
            // Height keeps the aspect ratio with integer division: the 580 by 190 code strip at
            // width 584 gives 190 * 584 / 580 = 191.
            int nHeight = bitmap.getHeight() * nWidth / bitmap.getWidth(); // 保持比例
            // 按照定义的宽高图片进行缩放
            Bitmap imageResized = GpUtils.resizeImage(GpUtils.toGrayscale(bitmap), nWidth, nHeight);
            // 转换为黑白
            byte[] imageByte = GpUtils.bitmapToBWPix(imageResized);
            // Rows are recounted from the pixel array so the header matches the data actually
            // sent; the width in the header is in bytes, 584 / 8 = 73.
            int height = imageByte.length / nWidth;
            int width = nWidth / 8;

            // Width and height are each sent as low and high bytes; 191 rows give yL 191 and yH 0.
            byte xL = (byte) (width % 256);
            byte xH = (byte) (width / 256);

            byte yL = (byte) (height % 256);
            byte yH = (byte) (height / 256);

            byte[] cmd = new byte[8];
            cmd[0] = 0x1D;
            cmd[1] = 0x76;
            cmd[2] = 0x30;
            // Only the lowest bit of mode is kept; every caller passes 0.
            cmd[3] = (byte) (mode & 0x01);

            cmd[4] = xL;
            cmd[5] = xH;

            cmd[6] = yL;
            cmd[7] = yH;

            // The header and pixel data are sent as two separate writes, header first.
            byte[] data = pixToEscRastBitImageCmd(imageByte);
            zpPrinter.Write(cmd);

            zpPrinter.Write(data);
        } else {
            Log.d("BMP", "bmp.  null ");
        }
    }

    /**
     * Sizes a page exactly to the bitmap, draws it at the origin and prints it; a null bitmap is
     * only logged.
     */
    private void zpCPCLPrinter_Print_Image(Bitmap srcBitmap, int paperWidth) {
        if (srcBitmap != null) {

            int printWidth =srcBitmap.getWidth();
            int printHeight = srcBitmap.getHeight();

            // The page must be set up before drawGraphic and print, which output that page.
            zpPrinter.pageSetup(printWidth, printHeight);
            zpPrinter.drawGraphic(0, 0, printWidth, printHeight, srcBitmap);
            zpPrinter.print();
        } else {
            Log.d("BMP", "bmp.  null ");
        }
    }

    /**
     * Packs eight one-value-per-pixel entries into one byte, first pixel in the highest bit; every
     * entry must be 0 or 1, or the table lookups throw ArrayIndexOutOfBoundsException.
     */
    private byte[] pixToEscRastBitImageCmd(byte[] pixels) {
        // Each table maps 0 to 0 and 1 to that bit's weight; the eighth pixel needs no table
        // because its value already equals its weight 1.
        int[] p0 = new int[]{0, 128};
        int[] p1 = new int[]{0, 64};
        int[] p2 = new int[]{0, 32};
        int[] p3 = new int[]{0, 16};
        int[] p4 = new int[]{0, 8};
        int[] p5 = new int[]{0, 4};
        int[] p6 = new int[]{0, 2};

        // 每8个点阵，算一位byte
        byte[] data = new byte[pixels.length / 8];
        int k = 0;
        for (int i = 0; i < data.length; i++) {

            // Pixels 1,0,1,1,0,0,0,1 give 128 + 32 + 16 + 1 = 177, stored as the byte -79 with the
            // same bits.
            data[i] = (byte) (p0[pixels[k]] + p1[pixels[k + 1]] + p2[pixels[k + 2]] + p3[pixels[k + 3]]
                    + p4[pixels[k + 4]] + p5[pixels[k + 5]] + p6[pixels[k + 6]] + pixels[k + 7]);

            k = k + 8;
        }
        return data;
    }

}
