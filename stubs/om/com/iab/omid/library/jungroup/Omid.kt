// Stand-in for the Open Measurement SDK's entry point in its com.iab.omid.library.jungroup build,
// which no registry serves; the shared core in stubs/om/omidstandin does the work.
package com.iab.omid.library.jungroup

/** This build's own activation state and the sessions made through it. */
object Omid : omidstandin.OmidLibrary()
