// Stand-in for the tracking client package that InitModule imports, which no registry serves: it
// provides the SDK's own persistent HTTP request client.
package trackingclient

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.HttpRequestClient
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

public object TrackingClientProvider {
    public fun provide(): HttpRequestClient = PersistentHttpRequest()
}
