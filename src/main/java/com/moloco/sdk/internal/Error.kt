/*
 * Pairs a readable failure description with a numeric failure code.
 */
package com.moloco.sdk.internal

internal class Error(val description: String, val failureCode: Int)
