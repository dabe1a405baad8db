package com.moloco.sdk.internal.services.proto

/**
 * Bound in the SDK's container; nothing asks it for anything yet.
 */
internal interface ProtoEncoderService

internal class ProtoEncoderServiceImpl : ProtoEncoderService
