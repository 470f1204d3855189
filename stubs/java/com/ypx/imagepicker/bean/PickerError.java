// Stand-in for YImagePicker's com.ypx.imagepicker.bean.PickerError (not served by any registry): why a pick
// ended without items.
package com.ypx.imagepicker.bean;

public enum PickerError {
    CANCEL
}
