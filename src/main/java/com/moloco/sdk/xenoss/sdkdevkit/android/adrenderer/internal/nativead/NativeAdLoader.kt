/*
 * Turns the native ad markup in adm into ready-to-show assets and reports the outcome to an
 * AdLoad.Listener. load starts a single coroutine in the given scope that runs prepare under a
 * timeout. prepare decodes the ORTB response, builds one map per asset kind keyed by asset id, and
 * downloads images into the app cache through download. Results are read from nativeOrtbResponse,
 * preparedNativeAssets and isLoaded, and only after load has finished. nativeOrtbResponse is set
 * as soon as decoding succeeds, so it can be non-null even when loading then fails or times out.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import android.content.Context
import android.net.Uri
import com.moloco.sdk.internal.Json
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.toMD5
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import java.io.File
import kotlin.time.Duration

/**
 * Parses the native response in [adm] and prepares its assets: images are downloaded to the
 * cache and shown from there, the video keeps its VAST XML. Loads once.
 */
internal class NativeAdLoader(private val context: Context, private val adm: String, private val scope: CoroutineScope) {
    /**
     * Written by prepare right after decoding, before any asset is fetched.
     */
    var nativeOrtbResponse: NativeOrtbResponse? = null
        private set
    /**
     * Stays null unless a load succeeds; it is assigned before isLoaded turns true.
     */
    var preparedNativeAssets: PreparedNativeAssets? = null
        private set

    private val _isLoaded = MutableStateFlow(false)
    val isLoaded: StateFlow<Boolean> = _isLoaded

    /**
     * Never cleared, so after a failed or timed-out load this loader cannot retry.
     */
    private var loadJob: Job? = null

    fun load(timeout: Duration, listener: AdLoad.Listener?) {
        // Any later call is ignored, including calls that pass a different listener or timeout.
        if (loadJob != null) return
        loadJob = scope.launch {
            val assets = try {
                // The timeout covers parsing and every image download together.
                withTimeout(timeout) { prepare() }
            } catch (e: TimeoutCancellationException) {
                // A timeout is reported only through onLoadTimeout; neither onLoadError nor onLoad
                // is called afterwards.
                listener?.onLoadTimeout()
                return@launch
            } catch (e: CancellationException) {
                // This must follow the timeout branch, because TimeoutCancellationException is a
                // subclass of CancellationException; rethrowing lets cancellation of the scope end
                // the coroutine without reporting an error.
                throw e
            } catch (e: Exception) {
                // Malformed JSON, missing required fields or other decoding failures end up here
                // and become null, which is then reported as onLoadError.
                MolocoLogger.error("NativeAdLoader", "Native response not loaded", e)
                null
            }
            // Null comes either from a caught exception or from prepare finding a required asset
            // it could not prepare.
            if (assets == null) {
                listener?.onLoadError()
            } else {
                // The assets are stored before the flag is set, so a collector that reacts to
                // isLoaded already finds them.
                preparedNativeAssets = assets
                _isLoaded.value = true
                listener?.onLoad()
            }
        }
    }

    /**
     * Null when a required asset can't be prepared.
     */
    private suspend fun prepare(): PreparedNativeAssets? {
        val root = Json().parseToJsonElement(adm).jsonObject
        // Accepts both a wrapped object of the form {"native": {...}} and a bare native object at
        // the root.
        val response = Json().decodeFromJsonElement(NativeOrtbResponse.serializer(), root["native"] ?: root)
        nativeOrtbResponse = response
        val images = mutableMapOf<Int, PreparedNativeAsset.Image>()
        val titles = mutableMapOf<Int, PreparedNativeAsset.Title>()
        val data = mutableMapOf<Int, PreparedNativeAsset.Data>()
        val videos = mutableMapOf<Int, PreparedNativeAsset.Video>()
        // Assets are handled in response order; a later asset with the same id replaces the
        // earlier one in its map.
        for (asset in response.assets) {
            // The first non-null field wins, in the order title, data, img, video; for example, an
            // asset with both a title and an img becomes a Title only.
            val prepared = when {
                asset.title != null -> PreparedNativeAsset.Title(asset.id, asset, asset.title.text).also { titles[asset.id] = it }
                asset.data != null -> PreparedNativeAsset.Data(asset.id, asset, asset.data.value).also { data[asset.id] = it }
                // An image counts as prepared only once download returns its file URI; a failed
                // download yields null.
                asset.img != null -> download(asset.img.url)?.let { PreparedNativeAsset.Image(asset.id, asset, it) }?.also { images[asset.id] = it }
                else -> asset.video?.vastTag?.let { PreparedNativeAsset.Video(asset.id, asset, it) }?.also { videos[asset.id] = it }
            }
            // Only required == 1 aborts the load. For example, if a required image's download
            // fails, the whole load fails, whereas an optional asset that fails is simply left out
            // of the maps.
            if (prepared == null && asset.required == 1) return null
        }
        return PreparedNativeAssets(images, titles, data, videos)
    }

    /**
     * The file URI of the downloaded image, or null when it can't be fetched.
     */
    private suspend fun download(url: String): String? = withContext(Dispatchers.IO) {
        // Every exception, including a bad URL or a network error, is logged and turns into null
        // rather than propagating.
        try {
            // Named after the MD5 of the URL, so the same image URL maps to the same cached file
            // across loads.
            val file = File(context.cacheDir, "moloco_native/${url.toMD5()}")
            // An existing file is reused without a network request.
            if (!file.exists()) {
                // use closes the response on every path, including the early null return for a
                // non-success status.
                HttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    file.parentFile?.mkdirs()
                    // The whole body is read into memory and then written in one step.
                    file.writeBytes(response.body!!.bytes())
                }
            }
            Uri.fromFile(file).toString()
        } catch (e: Exception) {
            MolocoLogger.warn("NativeAdLoader", "Image $url not fetched: $e")
            null
        }
    }
}
