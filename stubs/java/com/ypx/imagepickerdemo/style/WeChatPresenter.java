// Stand-in for YImagePicker demo's com.ypx.imagepickerdemo.style.WeChatPresenter (not served by any registry):
// the WeChat-like look, which the platform picker used here does not take.
package com.ypx.imagepickerdemo.style;

import com.ypx.imagepicker.presenter.IPickerPresenter;

public class WeChatPresenter implements IPickerPresenter {
}
