// Stand-in for YImagePicker's com.ypx.imagepicker.ImagePicker and its multi-pick builder (not served by any
// registry). pick and crop let the user choose from the platform's own picker (ACTION_GET_CONTENT for the
// builder's mime types, several when its max count is over 1), started from the calling activity through a
// headless fragment that takes the result. Each chosen file is copied into the app's cache (ImageItem.path) and
// the items go to the listener on the main thread; crop also writes a centred crop of the image in the builder's
// ratio as a JPEG (ImageItem.cropUrl). The builder's other settings are only kept.
package com.ypx.imagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.PickerError;
import com.ypx.imagepicker.data.OnImagePickCompleteListener;
import com.ypx.imagepicker.data.OnImagePickCompleteListener2;
import com.ypx.imagepicker.presenter.IPickerPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ImagePicker {
    public static MultiPickerBuilder withMulti(IPickerPresenter presenter) {
        return new MultiPickerBuilder(presenter);
    }

    public static class MultiPickerBuilder {
        final IPickerPresenter presenter;
        Set<MimeType> mimeTypes = new HashSet<>();
        int maxCount = 1, cropRatioX = 1, cropRatioY = 1;
        int columnCount, cropRectMinMargin, cropStyle, cropGapBackgroundColor, selectMode;
        long maxVideoDuration, minVideoDuration;
        boolean singleCropCutNeedTop, showCamera, cropSaveInDCIM, original, defaultOriginal, previewVideo,
                showCameraOnlyInAllMediaSet, preview, videoSinglePick, singlePickWithAutoComplete,
                singlePickImageOrVideoType;

        MultiPickerBuilder(IPickerPresenter presenter) {
            this.presenter = presenter;
        }

        public MultiPickerBuilder mimeTypes(Set<MimeType> mimeTypes) { this.mimeTypes = mimeTypes; return this; }
        public MultiPickerBuilder setMaxCount(int count) { maxCount = count; return this; }
        public MultiPickerBuilder setCropRatio(int x, int y) { cropRatioX = x; cropRatioY = y; return this; }
        public MultiPickerBuilder setColumnCount(int count) { columnCount = count; return this; }
        public MultiPickerBuilder cropRectMinMargin(int margin) { cropRectMinMargin = margin; return this; }
        public MultiPickerBuilder cropStyle(int style) { cropStyle = style; return this; }
        public MultiPickerBuilder cropGapBackgroundColor(int color) { cropGapBackgroundColor = color; return this; }
        public MultiPickerBuilder setSelectMode(int mode) { selectMode = mode; return this; }
        public MultiPickerBuilder setMaxVideoDuration(long ms) { maxVideoDuration = ms; return this; }
        public MultiPickerBuilder setMinVideoDuration(long ms) { minVideoDuration = ms; return this; }
        public MultiPickerBuilder setSingleCropCutNeedTop(boolean b) { singleCropCutNeedTop = b; return this; }
        public MultiPickerBuilder showCamera(boolean b) { showCamera = b; return this; }
        public MultiPickerBuilder cropSaveInDCIM(boolean b) { cropSaveInDCIM = b; return this; }
        public MultiPickerBuilder setOriginal(boolean b) { original = b; return this; }
        public MultiPickerBuilder setDefaultOriginal(boolean b) { defaultOriginal = b; return this; }
        public MultiPickerBuilder setPreviewVideo(boolean b) { previewVideo = b; return this; }
        public MultiPickerBuilder showCameraOnlyInAllMediaSet(boolean b) { showCameraOnlyInAllMediaSet = b; return this; }
        public MultiPickerBuilder setPreview(boolean b) { preview = b; return this; }
        public MultiPickerBuilder setVideoSinglePick(boolean b) { videoSinglePick = b; return this; }
        public MultiPickerBuilder setSinglePickWithAutoComplete(boolean b) { singlePickWithAutoComplete = b; return this; }
        public MultiPickerBuilder setSinglePickImageOrVideoType(boolean b) { singlePickImageOrVideoType = b; return this; }

        /**
         * Unlike YImagePicker, which opens its own in-app picker screen styled through the
         * presenter, this stub hands the choice to the system picker, so the presenter is kept but
         * never read.
         */
        public void pick(FragmentActivity activity, OnImagePickCompleteListener listener) {
            start(activity, listener, false);
        }

        /** Picks one image and crops it. */
        public void crop(FragmentActivity activity, OnImagePickCompleteListener listener) {
            // YImagePicker shows a crop screen where the user moves and scales the frame before
            // saving; this stub shows no such screen and takes the centred crop without asking.
            start(activity, listener, true);
        }

        private void start(FragmentActivity activity, OnImagePickCompleteListener listener, boolean crop) {
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType type : mimeTypes) types[i++] = type.mime;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(types.length == 1 ? types[0] : "*/*");
            if (types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            if (!crop && maxCount > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            PickFragment fragment = new PickFragment();
            fragment.builder = this;
            fragment.listener = listener;
            fragment.crop = crop;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, "ImagePicker").commitNow();
            fragment.startActivityForResult(intent, 1);
        }
    }

    /** Takes the platform picker's result for the calling activity, then removes itself. */
    public static class PickFragment extends Fragment {
        MultiPickerBuilder builder;
        OnImagePickCompleteListener listener;
        boolean crop;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<Uri> uris = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            if (uris.isEmpty()) {
                if (listener instanceof OnImagePickCompleteListener2) {
                    ((OnImagePickCompleteListener2) listener).onPickFailed(PickerError.CANCEL);
                }
                return;
            }
            ArrayList<ImageItem> items = new ArrayList<>();
            for (Uri uri : uris.subList(0, Math.min(uris.size(), crop ? 1 : Math.max(builder.maxCount, 1)))) {
                try {
                    ImageItem item = new ImageItem();
                    item.path = copy(uri, items.size());
                    if (crop) item.cropUrl = cropCentre(item.path);
                    items.add(item);
                } catch (IOException e) {
                    Log.w("ImagePicker", "cannot read " + uri, e);
                }
            }
            listener.onImagePickComplete(items);
        }

        private String copy(Uri uri, int index) throws IOException {
            File dir = new File(requireContext().getCacheDir(), "picker");
            dir.mkdirs();
            String name = String.valueOf(uri.getLastPathSegment()).replace('/', '_');
            File file = new File(dir, System.currentTimeMillis() + "_" + index + "_" + name);
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new IOException("no stream");
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return file.getPath();
        }

        /** Writes the largest centred part of the image in the builder's ratio as a JPEG beside it. */
        private String cropCentre(String path) throws IOException {
            Bitmap image = BitmapFactory.decodeFile(path);
            if (image == null) throw new IOException("not an image");
            int width = image.getWidth(), height = width * builder.cropRatioY / builder.cropRatioX;
            if (height > image.getHeight()) {
                height = image.getHeight();
                width = height * builder.cropRatioX / builder.cropRatioY;
            }
            Bitmap cut = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2,
                    width, height);
            File file = new File(path + "_crop.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                cut.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getPath();
        }
    }
}
