/*
 * Describes, as kotlinx serialization classes, the player controls a bid can configure: close,
 * skip, progress bar, mute, replay, CTA, auto-store, end card and privacy icon. Each control
 * carries its padding, alignment and colours. Properties without a default, such as close and
 * mute, must appear in the JSON or decoding fails. Colours are decoded from hex strings into
 * Compose colours by ColorSerializer.
 */
package com.moloco.sdk.internal.ortb.model

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The player settings of a bid (bid.ext.player): where and when each control of the ad shows.
 */
@Serializable
class Player(
    val close: SkipClose,
    val skip: SkipClose? = null,
    val progressBar: ProgressBar? = null,
    val mute: Mute,
    val replay: Replay? = null,
    val cta: CTA? = null,
    val isAllAreaClickable: Boolean = true,
    val autoStore: AutoStore? = null,
    val dec: DEC? = null,
    val vastPrivacyIcon: VastPrivacyIcon? = null,
) {
    /**
     * The end card shown after the ad, closable after [Close.delaySeconds].
     */
    @Serializable
    class DEC(val close: Close? = null) {
        /**
         * delaySeconds is required once close is present; an end card without close gives the
         * renderer a null delay.
         */
        @Serializable
        class Close(val delaySeconds: UInt)
    }
}

/**
 * Used for both close and skip. Here the control size is required and the background colour is
 * optional.
 */
@Serializable
class SkipClose(
    val delaySeconds: UInt,
    val padding: UInt,
    val controlSize: UInt,
    val horizontalAlignment: HorizontalAlignment,
    val verticalAlignment: VerticalAlignment,
    @Serializable(with = ColorSerializer::class) val foregroundColor: Color,
    @Serializable(with = ColorSerializer::class) val backgroundColor: Color? = null,
)

@Serializable
class ProgressBar(
    val padding: UInt,
    val horizontalAlignment: HorizontalAlignment,
    val verticalAlignment: VerticalAlignment,
    @Serializable(with = ColorSerializer::class) val foregroundColor: Color,
)

/**
 * Unlike SkipClose, the control size is optional here.
 */
@Serializable
class Mute(
    val mute: Boolean,
    val padding: UInt,
    val horizontalAlignment: HorizontalAlignment,
    val verticalAlignment: VerticalAlignment,
    @Serializable(with = ColorSerializer::class) val foregroundColor: Color,
    val controlSize: UInt? = null,
    @Serializable(with = ColorSerializer::class) val backgroundColor: Color? = null,
)

@Serializable
class Replay(
    val padding: UInt,
    val horizontalAlignment: HorizontalAlignment,
    val verticalAlignment: VerticalAlignment,
    @Serializable(with = ColorSerializer::class) val foregroundColor: Color,
    val controlSize: UInt? = null,
    @Serializable(with = ColorSerializer::class) val backgroundColor: Color? = null,
)

/**
 * text is required in the JSON, even though the button builder also accepts a null label.
 */
@Serializable
class CTA(
    val text: String,
    val padding: UInt,
    val horizontalAlignment: HorizontalAlignment,
    val verticalAlignment: VerticalAlignment,
    @Serializable(with = ColorSerializer::class) val foregroundColor: Color,
    @Serializable(with = ColorSerializer::class) val backgroundColor: Color? = null,
    val imageUrl: String? = null,
)

/**
 * onSkip is false when the JSON omits it.
 */
@Serializable
class AutoStore(val enabled: Boolean, val onSkip: Boolean = false)

@Serializable
class VastPrivacyIcon(
    val padding: UInt,
    val horizontalAlignment: HorizontalAlignment,
    val verticalAlignment: VerticalAlignment,
)

/**
 * No SerialName is given, so the JSON strings must match these constant names exactly, including
 * case.
 */
@Serializable
enum class HorizontalAlignment { Left, Start, Right, End, Center }

@Serializable
enum class VerticalAlignment { Top, Bottom, Center }

/**
 * Colours are written "#RRGGBB" or "#AARRGGBB".
 */
internal object ColorSerializer : KSerializer<Color> {
    /**
     * Declared as a string primitive, so a colour is read and written as a single JSON string.
     */
    override val descriptor = PrimitiveSerialDescriptor("Color", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Color {
        // Only one leading '#' is removed. Any other non-hex character makes toLong throw.
        val hex = decoder.decodeString().removePrefix("#")
        val argb = hex.toLong(16)
        // Example: "#FF8800" has six digits, so alpha FF is added and the result is opaque
        // 0xFFFF8800. "#80FF8800" is used as written, with alpha 0x80. Any other length is also
        // used as written, so "#FFF" becomes 0x00000FFF, which is fully transparent.
        return Color(if (hex.length == 6) argb or 0xFF000000 else argb)
    }

    override fun serialize(encoder: Encoder, value: Color) {
        // A negative ARGB Int formats with %X as its unsigned 32-bit hex, so the output always has
        // eight digits. It therefore reads back through the eight-digit branch.
        encoder.encodeString("#%08X".format(value.toArgb()))
    }
}
