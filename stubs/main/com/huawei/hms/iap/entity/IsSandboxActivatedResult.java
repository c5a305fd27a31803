// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedResult {
    private final boolean mSandboxUser;
    private final boolean mSandboxApk;
    private final String mErrMsg;

    public IsSandboxActivatedResult(boolean sandboxUser, boolean sandboxApk, String errMsg) {
        mSandboxUser = sandboxUser;
        mSandboxApk = sandboxApk;
        mErrMsg = errMsg;
    }

    public Boolean getIsSandboxUser() {
        return mSandboxUser;
    }

    public Boolean getIsSandboxApk() {
        return mSandboxApk;
    }

    public String getErrMsg() {
        return mErrMsg;
    }
}
