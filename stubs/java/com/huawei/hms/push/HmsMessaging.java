// Stand-in for Huawei HMS push's com.huawei.hms.push.HmsMessaging (not served by any registry; a cloud
// service): turnOnPush completes at once.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

public class HmsMessaging {
    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    public Task turnOnPush() {
        return new Task(true);
    }
}
