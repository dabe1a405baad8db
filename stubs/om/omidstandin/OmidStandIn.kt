// Stand-in for the Open Measurement SDK (com.iab.omid.library.*), which no registry serves: the
// shared core behind the com.iab.omid.library.jungroup and com.iab.omid.library.themonetizr
// facades in stubs/om, written from this project's callers with only the members they use. It
// keeps the library's state rules (activation; a session from a configuration and a context,
// started, finished; ad and media events only on a started, unfinished session) and records what
// each session published, so that tests and examples can read it back.
package omidstandin

import android.content.Context
import android.view.View
import android.webkit.WebView
import java.net.URL

/** One library build's state; each package's `Omid` is one of these. */
open class OmidLibrary {
    private var active = false
    /** Every session created through this library, oldest first. */
    val sessions = mutableListOf<AdSession>()

    fun activate(context: Context?) {
        requireNotNull(context) { "Application Context cannot be null" }
        active = true
    }

    fun isActive() = active

    /** The host's activity signal; nothing here depends on it. */
    fun updateLastActivity() {}

    /** For tests: back to a library that was never activated. */
    internal fun reset() {
        active = false
        sessions.clear()
    }
}

class Partner private constructor(val name: String, val version: String) {
    override fun toString() = "Partner($name $version)"

    companion object {
        @JvmStatic
        fun createPartner(name: String?, version: String?): Partner {
            require(!name.isNullOrBlank()) { "Name is null or empty" }
            require(!version.isNullOrBlank()) { "Version is null or empty" }
            return Partner(name, version)
        }
    }
}

class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?
) {
    override fun toString() = "VerificationScriptResource($vendorKey $resourceUrl $verificationParameters)"

    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, resourceUrl: URL?, verificationParameters: String?): VerificationScriptResource {
            require(!vendorKey.isNullOrBlank()) { "VendorKey is null or empty" }
            require(!verificationParameters.isNullOrBlank()) { "VerificationParameters is null or empty" }
            return VerificationScriptResource(vendorKey, requireNotNull(resourceUrl) { "ResourceURL is null" }, verificationParameters)
        }

        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL?) =
            VerificationScriptResource(null, requireNotNull(resourceUrl) { "ResourceURL is null" }, null)
    }
}

enum class CreativeType { DEFINED_BY_JAVASCRIPT, NATIVE_DISPLAY, VIDEO }
enum class ImpressionType { DEFINED_BY_JAVASCRIPT, BEGIN_TO_RENDER }
enum class Owner { NATIVE, JAVASCRIPT, NONE }
enum class InteractionType { CLICK }
enum class Position { STANDALONE }

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
    val isolateVerificationScripts: Boolean
) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner, mediaEventsOwner: Owner, isolateVerificationScripts: Boolean) =
            AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
    }
}

class AdSessionContext private constructor(
    val partner: Partner,
    val webView: WebView?,
    val omidJsScriptContent: String?,
    val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?,
    val customReferenceData: String?
) {
    companion object {
        @JvmStatic
        fun createHtmlAdSessionContext(partner: Partner?, webView: WebView?, contentUrl: String?, customReferenceData: String?) =
            create(partner, requireNotNull(webView) { "WebView is null" }, null, emptyList(), contentUrl, customReferenceData)

        @JvmStatic
        fun createNativeAdSessionContext(partner: Partner?, omidJsScriptContent: String?, verificationScriptResources: List<VerificationScriptResource>?, contentUrl: String?, customReferenceData: String?) =
            create(partner, null, requireNotNull(omidJsScriptContent) { "OM SDK JS script content is null" },
                requireNotNull(verificationScriptResources) { "VerificationScriptResources is null" }.toList(), contentUrl, customReferenceData)

        private fun create(partner: Partner?, webView: WebView?, omidJs: String?, resources: List<VerificationScriptResource>, contentUrl: String?, customReferenceData: String?): AdSessionContext {
            require((customReferenceData?.length ?: 0) <= 256) { "CustomReferenceData is greater than 256 characters" }
            return AdSessionContext(requireNotNull(partner) { "Partner is null" }, webView, omidJs, resources, contentUrl, customReferenceData)
        }
    }
}

/** One event a session published: its type, as the OM event names it, and its data. */
class PublishedEvent(val type: String, val data: Map<String, Any?>) {
    override fun toString() = if (data.isEmpty()) type else "$type $data"
}

/** The session; each package's AdSession subclasses it, bound to that package's `Omid`. */
open class AdSession(library: OmidLibrary, configuration: AdSessionConfiguration?, context: AdSessionContext?) {
    val configuration = requireNotNull(configuration) { "AdSessionConfiguration is null" }
    val context = requireNotNull(context) { "AdSessionContext is null" }
    var adView: View? = null
        private set
    var isStarted = false
        private set
    var isFinished = false
        private set
    val published = mutableListOf<PublishedEvent>()
    internal var hasAdEvents = false
    internal var hasMediaEvents = false

    init {
        check(library.isActive()) { "Method called before OM SDK activation" }
        library.sessions += this
    }

    /**
     * In this stub, registering only keeps the view, and nothing measures it. The Open Measurement
     * SDK also observes the registered view's geometry and visibility and reports viewability to
     * the verification scripts.
     */
    fun registerAdView(adView: View?) {
        if (!isFinished) this.adView = requireNotNull(adView) { "AdView is null" }
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        publish("sessionStart")
    }

    fun finish() {
        if (isFinished) return
        if (isStarted) publish("sessionFinish")
        isFinished = true
        adView = null
    }

    /**
     * In this stub, an event is only added to this session's published list, where tests can read
     * it back. The Open Measurement SDK sends session and ad events on to the OM JavaScript
     * service, which passes them to the verification scripts.
     */
    internal fun publish(type: String, data: Map<String, Any?> = emptyMap()) {
        check(isStarted) { "AdSession is not started" }
        check(!isFinished) { "AdSession is finished" }
        published += PublishedEvent(type, data)
    }

    override fun toString() = "AdSession(${configuration.creativeType}, started=$isStarted, finished=$isFinished, " +
        "adView=${adView?.javaClass?.simpleName}, published=$published)"
}

class AdEvents private constructor(private val adSession: AdSession) {
    fun loaded() = adSession.publish("loaded")

    fun loaded(vastProperties: VastProperties) = adSession.publish("loaded", vastProperties.toMap())

    fun impressionOccurred() = adSession.publish("impression")

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession?): AdEvents {
            val session = requireNotNull(adSession) { "AdSession is null" }
            check(!session.isFinished) { "AdSession is finished" }
            check(!session.hasAdEvents) { "AdEvents already exists for AdSession" }
            session.hasAdEvents = true
            return AdEvents(session)
        }
    }
}

class MediaEvents private constructor(private val adSession: AdSession) {
    fun start(duration: Float, mediaPlayerVolume: Float) {
        require(duration > 0) { "Invalid Media duration" }
        require(mediaPlayerVolume in 0f..1f) { "Invalid Media volume" }
        adSession.publish("start", mapOf("duration" to duration, "mediaPlayerVolume" to mediaPlayerVolume))
    }

    fun firstQuartile() = adSession.publish("firstQuartile")
    fun midpoint() = adSession.publish("midpoint")
    fun thirdQuartile() = adSession.publish("thirdQuartile")
    fun complete() = adSession.publish("complete")
    fun pause() = adSession.publish("pause")
    fun resume() = adSession.publish("resume")
    fun skipped() = adSession.publish("skipped")
    fun adUserInteraction(interactionType: InteractionType) =
        adSession.publish("adUserInteraction", mapOf("interactionType" to interactionType))

    companion object {
        @JvmStatic
        fun createMediaEvents(adSession: AdSession?): MediaEvents {
            val session = requireNotNull(adSession) { "AdSession is null" }
            check(session.configuration.mediaEventsOwner == Owner.NATIVE) { "Cannot create MediaEvents for JavaScript AdSession" }
            check(!session.isStarted) { "AdSession is started" }
            check(!session.isFinished) { "AdSession is finished" }
            check(!session.hasMediaEvents) { "MediaEvents already exists for AdSession" }
            session.hasMediaEvents = true
            return MediaEvents(session)
        }
    }
}

class VastProperties private constructor(
    private val isSkippable: Boolean,
    private val skipOffset: Float?,
    private val isAutoPlay: Boolean,
    private val position: Position
) {
    internal fun toMap() = mapOf("skippable" to isSkippable, "skipOffset" to skipOffset, "autoPlay" to isAutoPlay, "position" to position)

    companion object {
        @JvmStatic
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)

        @JvmStatic
        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, null, isAutoPlay, position)
    }
}
