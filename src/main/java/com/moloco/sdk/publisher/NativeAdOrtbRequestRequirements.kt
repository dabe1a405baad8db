package com.moloco.sdk.publisher

/**
 * The native assets each template needs, for the ORTB native request of a bid.
 */
public object NativeAdOrtbRequestRequirements {
    public class Requirements(public val assets: List<Asset>)

    /**
     * id is the number an asset click is reported with. required marks assets a template cannot do
     * without.
     */
    public class Asset(public val id: Int, public val required: Boolean, public val kind: Kind)

    public enum class Kind { Title, Image, Data, Video }

    /**
     * Ids 0 and 4 to 8 are shared by every template. 1 is the main image and 3 the video; no
     * template here uses 2.
     */
    private val textAssets = listOf(
        Asset(0, true, Kind.Image), // icon
        Asset(4, true, Kind.Title), // title
        Asset(5, false, Kind.Data), // sponsored
        Asset(6, false, Kind.Title), // description
        Asset(7, false, Kind.Data), // rating
        Asset(8, true, Kind.Data), // call to action
    )

    internal val small = Requirements(textAssets)
    /**
     * 7 assets, 4 of them required: icon, title, call to action, main image.
     */
    internal val mediumImage = Requirements(textAssets + Asset(1, true, Kind.Image))
    internal val mediumVideo = Requirements(textAssets + Asset(3, true, Kind.Video))
}
