/*
 * Resolves hostnames for OkHttp through a fallback chain: system DNS, then a Google DNS-over-HTTPS
 * query, then the addresses given at construction plus addresses cached from earlier lookups.
 * Results from the system and Google steps are kept in a map that is loaded lazily from
 * preferences and written back as JSON. If every step fails, an error event is sent and
 * UnknownHostException is thrown.
 */
package guru.core.analytics.data.api.dns

import android.content.Context
import com.google.gson.reflect.TypeToken
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.GsonUtil
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Dns

internal class CustomDns(
  private val context: Context,
  private val uploadIpAddress: List<String>? = null
) : Dns {
  /**
   * Missing, blank or unparsable stored JSON falls back to an empty map.
   */
  private val cachedHostAddress: MutableMap<String, List<String>> by lazy {
    val json = PreferencesManager.getInstance(context).hostAddressJson
    runCatching {
      json?.takeIf { it.isNotBlank() }
        ?.let {
          val mapType = object : TypeToken<Map<String, List<String>>>() {}.type
          GsonUtil.gson.fromJson<Any>(it, mapType) as? MutableMap<String, List<String>>
        }
    }.getOrNull() ?: mutableMapOf()
  }

  @Synchronized
  private fun cacheHostAddress(hostname: String, ips: List<String>?) {
    val data = ips?.toList() ?: return
    if (data.isEmpty()) return
    try {
      // List equality is ordered, so a cached [a, b] and a new [b, a] still count as a change and
      // rewrite preferences.
      if (data.toMutableList() != cachedHostAddress[hostname]?.toMutableList()) {
        cachedHostAddress[hostname] = data
        PreferencesManager.getInstance(context).hostAddressJson = GsonUtil.gson.toJson(cachedHostAddress)
      }
    } catch (e: Exception) {
      EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS_CACHE, e.message)
    }
  }

  private fun convert(ip: String): InetAddress? {
    return runCatching {
      InetAddress.getByAddress(ip.split(".").map(String::toInt).map(Int::toByte).toByteArray())
    }.getOrNull()
  }

  @Throws(UnknownHostException::class)
  private fun lookupByCacheAndRemote(hostname: String): List<InetAddress> {
    // Uploaded addresses come first and cached ones follow. Unparsable entries are dropped, and
    // the method throws only if nothing parses.
    val cache = uploadIpAddress?.toMutableList() ?: mutableListOf<String>()
    cachedHostAddress[hostname]?.takeIf { it.isNotEmpty() }?.let { cache.addAll(it) }
    if (cache.isNotEmpty()) {
      val addresses = cache.mapNotNull { convert(it) }
      if (addresses.isNotEmpty()) {
        return addresses
      }
    }
    throw UnknownHostException("Broken cache dns lookup of $hostname")
  }

  @Throws(UnknownHostException::class)
  private fun lookupByGoogleDns(hostname: String): List<InetAddress> {
    val dnsApi = ServiceLocator.provideGoogleDnsApi(context)
    // The OkHttp lookup thread is blocked until the query returns. Any network or parse error
    // propagates, and lookup moves on to the cache step.
    val ips = runBlocking {
      dnsApi.ip(hostname).answer
        ?.filter { it.type == 1 }
        ?.mapNotNull { it.data }
    }
    if (ips.isNullOrEmpty().not()) {
      cacheHostAddress(hostname, ips)
      val addresses = ips!!.mapNotNull { convert(it) }
      if (addresses.isNotEmpty()) {
        return addresses
      }
    }
    throw UnknownHostException("Broken Google dns lookup of $hostname")
  }

  @Throws(UnknownHostException::class)
  private fun lookupByRemoteConfig(hostname: String): List<InetAddress> {
    throw UnknownHostException("Broken remote config lookup of $hostname")
  }

  // System DNS first, then Google DNS, then uploaded and cached addresses
  override fun lookup(hostname: String): List<InetAddress> {
    try {
      val systemAddresses = Dns.SYSTEM.lookup(hostname)
      cacheHostAddress(hostname, systemAddresses.map { it.hostAddress })
      return systemAddresses
    } catch (e: UnknownHostException) {
      try {
        return lookupByGoogleDns(hostname)
      } catch (e: Exception) {
        try {
          return lookupByCacheAndRemote(hostname)
        } catch (e: UnknownHostException) {
          EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, e.message)
          // This step always throws, so a total failure reaches OkHttp as UnknownHostException
          // after the error event.
          return lookupByRemoteConfig(hostname)
        }
      }
    }
  }
}
