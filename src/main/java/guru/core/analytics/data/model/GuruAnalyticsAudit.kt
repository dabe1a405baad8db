/*
 * Keeps process-wide audit flags and event counters as mutable singleton state that other code
 * sets directly, and copies them into an immutable GuruAnalyticsAuditSnapshot on request.
 */
package guru.core.analytics.data.model

object GuruAnalyticsAudit {
 var initialized: Boolean = false
 var engineInitialized: Boolean = false
 var useCronet: Boolean = false
 var eventDispatcherStarted: Boolean = false
 var fgHelperInitialized: Boolean = false
 var connectionState : Boolean = false

 /**
  * Counters start at zero, and nothing in this object changes them.
  */
 var total: Int = 0
  var deleted: Int = 0
  var uploaded: Int = 0
  var sessionUploaded: Int = 0
  var sessionDeleted: Int = 0
  var sessionTotal: Int = 0
  var uploadReady: Boolean = false


 /**
  * Copies all thirteen fields by value at call time, so later writes to this object leave a
  * returned snapshot unchanged.
  */
 fun snapshot() = GuruAnalyticsAuditSnapshot(
  initialized = initialized,
  engineInitialized = engineInitialized,
  useCronet = useCronet,
  eventDispatcherStarted = eventDispatcherStarted,
  fgHelperInitialized = fgHelperInitialized,
  connectionState = connectionState,
  total = total,
  deleted = deleted,
  uploaded = uploaded,
  sessionUploaded = sessionUploaded,
  sessionDeleted = sessionDeleted,
  sessionTotal = sessionTotal,
  uploadReady = uploadReady
 )


}
