/*
 * Callback contract with three outcome paths, each given an untyped result object.
 */
package com.huawei.hihealth.motion;

public interface IExecuteResult {
    void onSuccess(Object result);

    void onFailed(Object result);

    void onServiceException(Object result);
}
