/*
 * Classifies the current version: RC, FINAL and RELEASE count as release versions, and parseString
 * falls back to DEV.
 */
package de.l11n.gvgp.enums

/**
 * Klassifikation der aktuellen version
 */
enum class VersionClassification {
    DEV,
    RC,
    SNAPSHOT,
    FINAL,

    /** Explicitly mark releases by tagged commits*/
    RELEASE;

    val isReleaseVersion:Boolean
        get() = this in RELEASE_VERSIONS

    companion object {
        internal val RELEASE_VERSIONS:List<VersionClassification> = listOf(RC, FINAL, RELEASE)

        internal fun parseString(string: String):VersionClassification{
            return try {
                valueOf(string)
            } catch (e:IllegalArgumentException){
                // For example, "rc" fails valueOf but matches RC here, while "beta" matches
                // nothing and yields DEV.
                entries.firstOrNull { entry -> entry.name.equals(string, true) }
                    ?: DEV
            }

        }
    }
}
