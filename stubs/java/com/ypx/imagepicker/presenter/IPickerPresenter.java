// Stand-in for YImagePicker's com.ypx.imagepicker.presenter.IPickerPresenter (not served by any registry): the
// picker's look; the platform picker used here has its own, so it has no members.
package com.ypx.imagepicker.presenter;

public interface IPickerPresenter {
}
