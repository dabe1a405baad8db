/*
 * Checks the platform-facing services against Robolectric's simulated device. The device, app,
 * audio and advertising services read from the Application context. The preferences data store and
 * the user id kept in it are tested next. Each test builds its own service objects. The data store
 * writes to a file under the app's filesDir, so the user-id check relies on two tracker instances
 * reading the same store.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.media.AudioManager
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.moloco.sdk.internal.services.usertracker.UUIDUserIdentifierGenerator
import com.moloco.sdk.internal.services.usertracker.UserIdentifierRepositoryImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerServiceImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Returns a new data store over the same file on every call, so the test calls it once and
     * shares the result.
     */
    private fun dataStoreService() = PreferencesDataStoreServiceImpl(
        PreferenceDataStoreFactory.create { File(context.filesDir, "test.preferences_pb") }
    )

    @Test
    fun `device, app, audio and advertising data come from the platform`() = runBlocking {
        val device = AndroidDeviceInfoService(context)()
        assertFalse(device.isTablet)
        assertEquals("android", device.os)
        // The expected level has to match the SDK level the Robolectric runner uses for this test;
        // changing the runner's configuration changes this assertion.
        assertEquals(35, device.apiLevel)
        assertEquals("com.moloco.sdk", AppInfoServiceImpl(context)().packageName)

        val audio = AudioServiceImpl(context)
        assertFalse(audio.isMediaVolumeOnMute())
        // The same audio service object gives a different answer after STREAM_MUSIC is muted
        // through the system AudioManager, so it reads the volume state on each call rather than
        // at construction.
        context.getSystemService(AudioManager::class.java)!!.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        assertTrue(audio.isMediaVolumeOnMute())

        // In this environment the advertising lookup is expected to return AdData.Unavailable
        // rather than throw.
        assertEquals(AdData.Unavailable, AdDataServiceImpl(context).advertisingData())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun `a large screen is a tablet`() = runBlocking {
        assertTrue(AndroidDeviceInfoService(context)().isTablet)
    }

    @Test
    fun `preferences are typed by value, and the user id is kept`() = runBlocking {
        val store = dataStoreService()
        store.set("int", 1)
        store.set("string", "s")
        store.set("float", 1.5f)
        store.set("double", 2.5)
        store.set("long", 3L)
        store.set("boolean", true)
        // A List is not a supported value type, so nothing readable is stored and the String
        // lookup below gives null.
        store.set("unsupported", listOf(1))
        assertEquals(listOf(1, "s", 1.5f, 2.5, 3L, true), listOf(store.getInt("int"), store.getString("string"), store.getFloat("float"), store.getDouble("double"), store.getLong("long"), store.getBoolean("boolean")))
        assertNull(store.getString("unsupported"))
        // Removal is typed per key; after the int and boolean are removed, the string entry must
        // still be there.
        store.removeInt("int")
        store.removeBoolean("boolean")
        assertNull(store.getInt("int"))
        assertNull(store.getBoolean("boolean"))
        assertEquals("s", store.getString("string"))

        // The first tracker generates an id and saves it in the store, and the second must read it
        // back instead of making a new one. 36 is the length of a hyphenated UUID string.
        val userId = UserTrackerServiceImpl(UserIdentifierRepositoryImpl(store), UUIDUserIdentifierGenerator()).userIdentifier()
        val afterRestart = UserTrackerServiceImpl(UserIdentifierRepositoryImpl(store), UUIDUserIdentifierGenerator()).userIdentifier()
        assertEquals(36, userId.length)
        assertEquals(userId, afterRestart)
    }
}
