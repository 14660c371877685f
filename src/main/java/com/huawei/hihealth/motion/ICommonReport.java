/*
 * Callback contract that receives one Android Bundle on each report call.
 */
package com.huawei.hihealth.motion;

import android.os.Bundle;

public interface ICommonReport {
    void report(Bundle bundle);
}
