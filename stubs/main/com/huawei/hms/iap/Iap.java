// Stand-in for HUAWEI IAP (AppGallery is not here and HMS is not served): see com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {
    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }
}
