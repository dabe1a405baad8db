package com.draratix.android.sdk.assert_

/**
 * Handed to the OM sessions; they call none of its members.
 */
class ThreadAssert
