// Stand-in for YImagePicker's com.ypx.imagepicker.data.OnImagePickCompleteListener2 (not served by any
// registry): a listener that is also told when the pick ends without items.
package com.ypx.imagepicker.data;

import com.ypx.imagepicker.bean.PickerError;

public interface OnImagePickCompleteListener2 extends OnImagePickCompleteListener {
    void onPickFailed(PickerError error);
}
