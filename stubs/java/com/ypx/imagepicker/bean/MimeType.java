// Stand-in for YImagePicker's com.ypx.imagepicker.bean.MimeType (not served by any registry): the file types
// the app asks the picker for, each with its MIME type for the platform picker.
package com.ypx.imagepicker.bean;

public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png"), MP4("video/mp4"), MPEG("video/mpeg");

    public final String mime;

    MimeType(String mime) {
        this.mime = mime;
    }
}
