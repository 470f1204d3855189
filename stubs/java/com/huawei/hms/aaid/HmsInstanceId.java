// Stand-in for Huawei HMS push's com.huawei.hms.aaid.HmsInstanceId (not served by any registry; a cloud
// service): getToken gives a new push token made on this device.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
