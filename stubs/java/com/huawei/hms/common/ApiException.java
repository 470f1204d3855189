// Stand-in for Huawei HMS's com.huawei.hms.common.ApiException (not served by any registry): the error that
// a failed HMS call throws.
package com.huawei.hms.common;

public class ApiException extends Exception {
}
