// Stand-in for the Open Measurement SDK's media event API in its com.iab.omid.library.jungroup
// build, which no registry serves: the types of the shared core in stubs/om/omidstandin under
// this build's names.
package com.iab.omid.library.jungroup.adsession.media

typealias MediaEvents = omidstandin.MediaEvents
typealias VastProperties = omidstandin.VastProperties
typealias Position = omidstandin.Position
typealias InteractionType = omidstandin.InteractionType
