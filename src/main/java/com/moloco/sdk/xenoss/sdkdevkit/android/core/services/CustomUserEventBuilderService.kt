package com.moloco.sdk.xenoss.sdkdevkit.android.core.services

/**
 * Builds the data that goes with a custom user event (app going to the background or foreground).
 */
public interface CustomUserEventBuilderService {
    /**
     * The event's data as a string ready to go into a URL.
     */
    public suspend fun userAdInteractionExtDataString(timestamp: Long, interaction: UserInteraction): String

    /**
     * Sealed, so a when over the subtypes is exhaustive; adding a subtype breaks those whens.
     */
    public sealed class UserInteraction {
        /**
         * A single instance, so it can be compared with ==.
         */
        public object AppBackground : UserInteraction()

        /**
         * [lastBackgroundTimestamp] is when the app last went to the background, if known.
         */
        public class AppForeground(public val lastBackgroundTimestamp: Long?) : UserInteraction()

        /**
         * A control of the ad UI, as rendered.
         */
        public class Button(
            public val buttonType: ButtonType,
            public val position: Position = Position(),
            public val size: Size = Size(),
        ) {
            /**
             * Adding a constant breaks every exhaustive when over this enum.
             */
            public enum class ButtonType { SKIP, CLOSE, MUTE, UNMUTE, REPLAY, CTA, PROGRESS_BAR, AD_BADGE }
        }

        /**
         * Coordinates are in dp from the top-left; the defaults 0, 0 mean no position was given.
         */
        public class Position(public val topLeftXDp: Float = 0f, public val topLeftYDp: Float = 0f)

        public class Size(public val widthDp: Float = 0f, public val heightDp: Float = 0f)
    }
}
