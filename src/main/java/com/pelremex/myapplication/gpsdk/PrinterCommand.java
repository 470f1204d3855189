package com.pelremex.myapplication.gpsdk;

/** The command set a connected printer speaks: ESC/POS (receipts) or TSC's TSPL (labels). */
public enum PrinterCommand {
    ESC, TSC
}
