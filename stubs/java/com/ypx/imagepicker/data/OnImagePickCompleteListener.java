// Stand-in for YImagePicker's com.ypx.imagepicker.data.OnImagePickCompleteListener (not served by any
// registry): receives the chosen items on the main thread.
package com.ypx.imagepicker.data;

import com.ypx.imagepicker.bean.ImageItem;

import java.util.ArrayList;

public interface OnImagePickCompleteListener {
    void onImagePickComplete(ArrayList<ImageItem> items);
}
