// Stand-in for the uni-app runtime (no registry serves it): the base of a native module; the runtime sets its instance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
