package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

/**
 * The assets of a loaded native ad, ready to show, by asset id.
 */
public class PreparedNativeAssets internal constructor(
    public val images: Map<Int, PreparedNativeAsset.Image>,
    public val titles: Map<Int, PreparedNativeAsset.Title>,
    public val data: Map<Int, PreparedNativeAsset.Data>,
    public val videos: Map<Int, PreparedNativeAsset.Video>,
) {
    /**
     * Entries with the same id collide here: later maps win, so a video overrides data, titles and
     * images. Within a single map, the later asset with that id has already replaced the earlier
     * one.
     */
    public val allNonFailedAssets: Map<Int, PreparedNativeAsset> = images + titles + data + videos
}

/**
 * The link comes from the asset's own link, not the response-level link, and is null when the
 * asset has none.
 */
public sealed class PreparedNativeAsset(public val id: Int, internal val originAsset: NativeOrtbResponse.Asset) {
    /**
     * Where a click on this asset leads, if anywhere.
     */
    public val link: String? get() = originAsset.link?.url

    /**
     * [precachedAssetUri] is the file URI of the downloaded image.
     */
    public class Image internal constructor(id: Int, originAsset: NativeOrtbResponse.Asset, public val precachedAssetUri: String) :
        PreparedNativeAsset(id, originAsset)

    public class Title internal constructor(id: Int, originAsset: NativeOrtbResponse.Asset, public val text: String) :
        PreparedNativeAsset(id, originAsset)

    public class Data internal constructor(id: Int, originAsset: NativeOrtbResponse.Asset, public val value: String) :
        PreparedNativeAsset(id, originAsset)

    /**
     * [vastAd] is the VAST XML of the video.
     */
    public class Video internal constructor(id: Int, originAsset: NativeOrtbResponse.Asset, public val vastAd: String) :
        PreparedNativeAsset(id, originAsset)
}
