package com.moloco.sdk.internal

import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC

/**
 * The renderer's end card from the bid's player settings.
 */
internal fun toXenossDEC(ortbDec: Player.DEC): DEC = DEC(ortbDec.close?.delaySeconds)
