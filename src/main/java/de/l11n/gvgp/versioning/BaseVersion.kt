/*
 * Holds a major.minor[.patch] version read from git tags. tryParseFromString pulls the numbers out
 * of one tag caption. findNewestFromGit applies it to each tag reachable from HEAD and keeps the
 * highest, falling back to 0.0. A version can also become a regex for matching classified tags
 * with the same numbers, or become a VersionWithClassification.
 */
package de.l11n.gvgp.versioning

import de.l11n.gvgp.enums.VersionClassification
import de.l11n.gvgp.extensions.fetchAllTagsFromCurrentBranch
import de.l11n.gvgp.extensions.nameTrimmedTagPrefix
import org.eclipse.jgit.api.Git

data class BaseVersion(
    val major: Int,
    val minor: Int,
    val patch: Int? = null
) {
    fun buildVersionRegexForClassification(): Regex {
        val stringBuilder = StringBuilder()
        // Example: BaseVersion(1, 2) gives "v1.2-(?<versionClassification>.+)", and with patch 3
        // gives "v1.2.3-(?<versionClassification>.+)".
        stringBuilder.append("v$major.$minor")
        if (patch != null) {
            stringBuilder.append(".$patch")
        }
        stringBuilder.append("-(?<versionClassification>.+)")
        return Regex(stringBuilder.toString())
    }

    fun compareTo(other: BaseVersion): Int {
        return compareMajorMinorPatch(
            Triple(major, minor, patch),
            Triple(other.major, other.minor, other.patch)
        )
    }

    /**
     * Without an argument the classification is DEV.
     */
    fun toVersionWithClassification(versionClassification: VersionClassification = VersionClassification.DEV): VersionWithClassification {
        return VersionWithClassification(major, minor, patch, versionClassification)
    }

    companion object {
        fun tryParseFromString(version: String): BaseVersion? {
            // find matches anywhere in the string: "v1.2.3-rc" gives 1, 2, 3, and "v1.2" gives
            // patch null.
            val regex = Regex("v(?<major>[0-9]+)\\.(?<minor>[0-9]+)(\\.(?<patch>[0-9]+))?")
            val result = regex.find(version)
            return if (result != null) {
                // Digit runs too large for Int make toInt throw NumberFormatException.
                BaseVersion(
                    result.groups["major"]?.value?.toInt() ?: return null,
                    result.groups["minor"]?.value?.toInt() ?: return null,
                    result.groups["patch"]?.value?.toInt()
                )
            } else {
                null
            }
        }

        fun findNewestFromGit(git: Git): BaseVersion {
            val tagList = git.fetchAllTagsFromCurrentBranch()
            val tagCaptions = tagList.map { it.nameTrimmedTagPrefix }
            val versions = tagCaptions.mapNotNull { tryParseFromString(it) }

            // Sorting is ascending, so the last entry is the newest; with no parsable tags the
            // result is 0.0 with a null patch.
            return versions.sortedWith { t1, t2 -> t1.compareTo(t2) }.lastOrNull() ?: BaseVersion(0, 0)
        }
    }
}
