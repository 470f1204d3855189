// Stand-in for YImagePicker's com.ypx.imagepicker.bean.ImageItem (not served by any registry): one chosen file,
// copied into the app's cache (path), and its cropped copy when the picker crops (cropUrl).
package com.ypx.imagepicker.bean;

public class ImageItem {
    public String path;
    public String cropUrl;
}
