// Stand-in for the Open Measurement SDK's ad session API in its com.iab.omid.library.themonetizr build,
// which no registry serves: the types of the shared core in stubs/om/omidstandin under this
// build's names, and a session bound to this build's Omid.
package com.iab.omid.library.themonetizr.adsession

import com.iab.omid.library.themonetizr.Omid

typealias Partner = omidstandin.Partner
typealias VerificationScriptResource = omidstandin.VerificationScriptResource
typealias AdSessionConfiguration = omidstandin.AdSessionConfiguration
typealias AdSessionContext = omidstandin.AdSessionContext
typealias AdEvents = omidstandin.AdEvents
typealias CreativeType = omidstandin.CreativeType
typealias ImpressionType = omidstandin.ImpressionType
typealias Owner = omidstandin.Owner

class AdSession private constructor(configuration: AdSessionConfiguration?, context: AdSessionContext?) :
    omidstandin.AdSession(Omid, configuration, context) {
    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration?, context: AdSessionContext?) = AdSession(configuration, context)
    }
}
