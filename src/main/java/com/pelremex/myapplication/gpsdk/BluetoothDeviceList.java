package com.pelremex.myapplication.gpsdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelremex.myapplication.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the paired Bluetooth devices; a tap returns RESULT_OK with the device's "name" and "address". */
public class BluetoothDeviceList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_list);

        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        ListView list = findViewById(R.id.lvPairedDevices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, rowId) -> {
            BluetoothDevice device = devices.get(position);
            setResult(RESULT_OK, new Intent().putExtra("name", device.getName()).putExtra("address", device.getAddress()));
            finish();
        });
    }
}
