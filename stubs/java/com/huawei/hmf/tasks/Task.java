// Stand-in for Huawei HMS's com.huawei.hmf.tasks.Task (not served by any registry): a finished call's result;
// a listener added to it is called back at once.
package com.huawei.hmf.tasks;

public class Task {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task addOnCompleteListener(OnCompleteListener listener) {
        listener.onComplete(this);
        return this;
    }
}
