// Stand-in for Huawei HMS's com.huawei.hmf.tasks.OnCompleteListener (not served by any registry): called
// back when a Task has finished.
package com.huawei.hmf.tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
