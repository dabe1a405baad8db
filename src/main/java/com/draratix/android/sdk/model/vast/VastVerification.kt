package com.draratix.android.sdk.model.vast

/**
 * A VAST AdVerifications entry: the vendor's scripts and its parameters.
 */
class VastVerification(
    val vendorKey: String?,
    val javaScriptResources: List<JavaScriptResource>,
    val verificationParameters: String?
) {
    /**
     * vendorKey and verificationParameters may be null; each resource holds one script URL.
     */
    class JavaScriptResource(val url: String)
}
