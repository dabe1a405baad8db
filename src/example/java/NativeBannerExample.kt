import android.os.Looper
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.Init.SDKInitResponse.AdUnit
import com.moloco.sdk.internal.Result
import com.moloco.sdk.koin.components.MolocoSDKComponent
import com.moloco.sdk.koin.modules.INIT_ENDPOINT_PROPERTY
import com.moloco.sdk.koin.modules.INIT_TRACKING_ENDPOINT_PROPERTY
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeBanner
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ads.StandInAdServer
import java.time.Duration

/**
 * Plays the host app of the native banner templates (issue 7): after init against the stand-in ad
 * server, a native banner of each type (small/logo, medium image, medium video) is loaded from a
 * native bid response in an Activity; it prints what each shows (its semantics tree), clicks the
 * CTA and the container, and works the video's mute and play/pause.
 * Run: mvn -B -q test -Dtest=NativeBannerExample
 */
@RunWith(RobolectricTestRunner::class)
class NativeBannerExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StandInAdServer(
        listOf(
            adUnit("native_small", AdUnit.Native.Type.LOGO),
            adUnit("native_image", AdUnit.Native.Type.IMAGE),
            adUnit("native_video", AdUnit.Native.Type.VIDEO),
        ),
        SDKInitResponse.Region.US,
        verifyBannerVisible = false,
    ).start()
    private var shownHits = 0

    @Test
    fun run() {
        System.setProperty(INIT_ENDPOINT_PROPERTY, server.initEndpoint)
        System.setProperty(INIT_TRACKING_ENDPOINT_PROPERTY, server.initTrackingEndpoint)
        MolocoSDKComponent.component = MolocoSDKComponent(RuntimeEnvironment.getApplication())
        val sdk = MolocoSDKComponent.component
        val init = runBlocking { sdk.initService.performInit("example-app-key") }
        check(init is Result.Success) { "init failed" }
        val adFactory = sdk.adFactory(init.value)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(column)
        printHits("init")

        listOf("native_small" to 100, "native_image" to 250, "native_video" to 250).forEach { (unit, height) ->
            val banner = adFactory.createNativeBanner(activity, sdk.appLifecycleTrackerService, unit)!!
            banner.adShowListener = printingListener(unit)
            column.addView(banner, LinearLayout.LayoutParams(320, height))
            banner.load(bid(unit, nativeAd(unit, video = unit == "native_video")), loadListener(unit))
            waitUntil { banner.isLoaded && banner.isViewShown.value }
            show(banner, unit)
        }

        println("native_small: click on the CTA")
        compose.onAllNodesWithText("Install")[0].performClick()
        printOpenedLinks()
        printHits("the CTA click", awaitPath = "/sdk/native_small/onAdClicked")

        println("native_image: click on the container (no asset)")
        compose.onAllNodes(hasClickAction() and hasText("Castle Builder native_image"))[0].performClick()
        printOpenedLinks()
        printHits("the container click", awaitPath = "/native/native_image/click")

        println("native_video: mute/unmute, pause, then play to the end")
        compose.onAllNodesWithContentDescription("Unmute")[0].performClick()
        idle()
        compose.mainClock.advanceTimeBy(1_000)
        println("  shows: ${videoText()}")
        compose.onAllNodesWithContentDescription("play/pause")[0].performClick()
        compose.mainClock.advanceTimeBy(1_000)
        println("  shows: ${videoText()}")
        compose.onAllNodesWithContentDescription("play/pause")[0].performClick()
        compose.mainClock.advanceTimeBy(5_000)
        println("  shows: ${videoText()}")
        printHits("the video", awaitPath = "/vast/complete")
        server.stop()
    }

    private fun show(banner: NativeBanner, unit: String) {
        idle()
        val roots = compose.onAllNodes(isRoot())
        val root: SemanticsNodeInteraction = roots[roots.fetchSemanticsNodes().size - 1]
        println("$unit shows (${banner.width}x${banner.height}):")
        println(root.printToString().prependIndent("  "))
        printHits("$unit shown", awaitPath = "/native/$unit/imp")
    }

    private fun videoText() = compose.onAllNodes(hasText("video ", substring = true))[0]
        .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    private fun adUnit(id: String, type: AdUnit.Native.Type): AdUnit = AdUnit.newBuilder().setId(id)
        .setType(AdUnit.InventoryType.NATIVE).setNative(AdUnit.Native.newBuilder().setType(type)).build()

    private fun bid(unit: String, adm: String): String = buildJsonObject {
        putJsonArray("seatbid") {
            addJsonObject {
                putJsonArray("bid") {
                    addJsonObject {
                        put("adm", adm)
                        put("price", 0.9)
                        putJsonObject("ext") {
                            putJsonObject("sdk_events") {
                                listOf("onAdShowSuccess", "onAdClicked").forEach { put(it, server.url("/sdk/$unit/$it")) }
                            }
                        }
                    }
                }
            }
        }
    }.toString()

    /**
     * Title, sponsored, icon, rating, CTA, main image (or a VAST video) and a privacy link.
     */
    private fun nativeAd(unit: String, video: Boolean): String = buildJsonObject {
        putJsonObject("native") {
            putJsonArray("assets") {
                image(0, "icon.png")
                if (video) {
                    addJsonObject { put("id", 3); putJsonObject("video") { put("vasttag", vastAd()) } }
                } else {
                    image(1, "main.png")
                }
                addJsonObject { put("id", 4); putJsonObject("title") { put("text", "Castle Builder $unit") } }
                addJsonObject { put("id", 5); putJsonObject("data") { put("value", "Stand-in Games") } }
                addJsonObject { put("id", 7); putJsonObject("data") { put("value", "3.5") } }
                addJsonObject {
                    put("id", 8)
                    putJsonObject("data") { put("value", "Install") }
                    putJsonObject("link") { put("url", "https://advertiser.example/$unit/install") }
                }
            }
            putJsonObject("link") {
                put("url", "https://advertiser.example/$unit")
                putJsonArray("clicktrackers") { add(server.url("/native/$unit/click")) }
            }
            putJsonArray("imptrackers") { add(server.url("/native/$unit/imp")) }
            put("privacy", "https://privacy.example/$unit")
        }
    }.toString()

    private fun JsonArrayBuilder.image(id: Int, name: String) = addJsonObject {
        put("id", id)
        putJsonObject("img") { put("url", server.url("/asset/$name")) }
    }

    private fun vastAd() = """
        <VAST version="3.0"><Ad id="v"><InLine><AdSystem>stand-in</AdSystem><AdTitle>Castle</AdTitle>
        <Impression>${server.url("/vast/impression")}</Impression><Creatives><Creative><Linear>
        <Duration>00:00:04</Duration><TrackingEvents>
        <Tracking event="unmute">${server.url("/vast/unmute")}</Tracking>
        <Tracking event="pause">${server.url("/vast/pause")}</Tracking>
        <Tracking event="resume">${server.url("/vast/resume")}</Tracking>
        <Tracking event="midpoint">${server.url("/vast/midpoint")}</Tracking>
        <Tracking event="complete">${server.url("/vast/complete")}</Tracking></TrackingEvents>
        <MediaFiles><MediaFile delivery="progressive" type="video/mp4">${server.url("/media/castle.mp4")}</MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>
    """.trimIndent()

    private fun loadListener(name: String) = object : AdLoad.Listener {
        override fun onAdLoadSuccess(molocoAd: MolocoAd) = println("  $name: onAdLoadSuccess")

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) = println("  $name: onAdLoadFailed($molocoAdError)")
    }

    private fun printingListener(name: String) = object : BannerAdShowListener {
        override fun onAdShowSuccess(adInfo: MolocoAd) = println("  $name: onAdShowSuccess")

        override fun onAdShowFailed(molocoAdError: MolocoAdError) = println("  $name: onAdShowFailed($molocoAdError)")

        override fun onAdHidden(adInfo: MolocoAd) = println("  $name: onAdHidden")

        override fun onAdClicked(adInfo: MolocoAd) = println("  $name: onAdClicked")
    }

    private fun printHits(step: String, awaitPath: String? = null) {
        awaitPath?.let { server.awaitHits(it) }
        val hits = server.hits
        println("tracking hits after $step:")
        hits.drop(shownHits).forEach { println("  GET $it") }
        shownHits = hits.size
    }

    private fun printOpenedLinks() {
        idle()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { application.nextStartedActivity }.forEach { println("  opened link: ${it.dataString}") }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }
}
