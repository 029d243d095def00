/*
 * Models a version number that is read from and written to Git tags. tryParseFromString turns a
 * tag name into a GitVersion using a regex built by VersionWithClassification, and
 * createVersionTag and createVersionString render it back through one shared StringBuilder helper.
 * findNewestFromGit ties these together: it parses the current branch's tags, orders them with
 * compareTo and uses increase to derive a version when a newer tag under another classification
 * exists. Instances are immutable, so increase returns a new value.
 */
package de.l11n.gvgp.versioning

import de.l11n.gvgp.GitVersioningExtension
import de.l11n.gvgp.enums.VersionClassification
import de.l11n.gvgp.extensions.fetchAllTagsFromCurrentBranch
import de.l11n.gvgp.extensions.getCommitToRef
import de.l11n.gvgp.extensions.nameTrimmedTagPrefix
import de.l11n.gvgp.extensions.tryGetCurrentBranchRef
import org.eclipse.jgit.api.Git

/**
 * A build value of null means the version has no fourth number, and patch is then the counter that
 * moves. The hash is carried along for output but plays no part in ordering.
 */
data class GitVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val build: Int?,
    val versionClassification: VersionClassification,
    val versionsSinceClassification: Int,
    val hash: String
) {
    operator fun compareTo(other: GitVersion): Int {
        val versionMineMajorMinorPatch = Triple(this.major, this.minor, this.patch)
        val versionOtherMajorMinorPatch = Triple(other.major, other.minor, other.patch)

        compareMajorMinorPatch(versionMineMajorMinorPatch, versionOtherMajorMinorPatch)
            .takeIf { it != 0 }?.also { return it }
        (build ?: 0).minus(other.build ?: 0).takeIf { it != 0 }?.also { return it }
        // This step relies on VersionClassification's own ordering, which is the same ordering the
        // > check in increase uses.
        versionClassification.compareTo(other.versionClassification).takeIf { it != 0 }?.also { return it }
        return versionsSinceClassification.compareTo(other.versionsSinceClassification)
    }

    /**
     * Moving to a higher classification keeps the numbers, resets the counter to 0 and takes the
     * new hash. In every other case the numbers move on from the current classification. For
     * example, 1.2.3 RELEASE becomes 1.2.4 RELEASE with counter 0, while 1.2.3 SNAPSHOT with
     * counter 2 becomes 1.2.3 SNAPSHOT with counter 3.
     */
    fun increase(newHash: String, newVersionClassification: VersionClassification? = null): GitVersion {
        if (newVersionClassification != null) {
            if (newVersionClassification > this.versionClassification) {
                return GitVersion(
                    major = major,
                    minor = minor,
                    patch = patch,
                    build = build,
                    versionClassification = newVersionClassification,
                    versionsSinceClassification = 0,
                    hash = newHash
                )
            }
        }

        // Only a RELEASE advances a number: build if present, otherwise patch. Any other
        // classification keeps both numbers and counts up versionsSinceClassification instead.
        val newPatch = if (this.build != null) {
            this.patch
        } else {
            when (this.versionClassification) {
                VersionClassification.RELEASE -> this.patch.plus(1)
                else -> this.patch
            }
        }
        val newBuild = if (this.build != null) {
            when (this.versionClassification) {
                VersionClassification.RELEASE -> this.build.plus(1)
                else -> this.build
            }
        } else {
            null
        }

        // A newVersionClassification that is not higher still replaces the classification, but the
        // numbers and counter were derived from the old one.
        return GitVersion(
            major = this.major,
            minor = this.minor,
            patch = newPatch,
            build = newBuild,
            versionClassification = newVersionClassification ?: this.versionClassification,
            versionsSinceClassification = when (this.versionClassification) {
                VersionClassification.RELEASE -> 0
                else -> this.versionsSinceClassification.plus(1)
            },
            hash = newHash
        )
    }

    /**
     * This function creates a tag which can be placed on a commit. If you check out that specific commit,
     * this function should be able to revert back to [GitVersion.tryParseFromString]
     */
    fun createVersionTag(extension: GitVersioningExtension, branch: String? = null): String {
        return StringBuilder().apply {
            // The prefix falls back to the default when the property has no value. The tag passes
            // true for the tag argument, so the classification is always written and
            // tryParseFromString can recover it.
            append("${extension.prefixForTagReleaseVersions.getOrElse(GitVersioningExtension.DEFAULT_PREFIX_TAG_RELEASE_VERSION)}-")
            appendAllNecessaryParametersForEitherVersionString(extension, branch, true)
        }.toString()
    }

    /**
     * Segments are appended in a fixed order: numbers, classification, counter, branch, hash, then
     * the SNAPSHOT suffix. For example, 1.2.3 RELEASE with counter 0, no branch and hash disabled
     * gives "1.2.3-RELEASE" for a tag.
     */
    private fun StringBuilder.appendAllNecessaryParametersForEitherVersionString(
        extension: GitVersioningExtension,
        branch: String?,
        tag: Boolean,
        addSnapshotString: Boolean = false
    ) {
        append("${this@GitVersion.major}.${this@GitVersion.minor}.${this@GitVersion.patch}")
        if (this@GitVersion.build != null) {
            append(".${this@GitVersion.build}")
        }
        // In a version string, the classification is left out only for RELEASE, and only when
        // addReleaseClassifierToVersionString is false.
        if (tag || extension.addReleaseClassifierToVersionString.get()
            || this@GitVersion.versionClassification != VersionClassification.RELEASE
        ) {
            append("-${this@GitVersion.versionClassification.name}")
        }
        // A counter of 0 is omitted, which is why tryParseFromString defaults a missing
        // versionsSince group to 0.
        if (this@GitVersion.versionsSinceClassification > 0) {
            append("-${this@GitVersion.versionsSinceClassification}")
        }
        if (branch != null) {
            append("-$branch")
        }
        if (extension.addHashToVersion.get()) {
            append("-${this@GitVersion.hash}")
        }
        if (addSnapshotString) {
            append("-SNAPSHOT")
        }
    }

    /**
     * This function creates a string which can be used to publish artifacts as a version. If you use this
     * version and give some commit with a tag on it, this function should return the right [GitVersion.tryParseFromString]
     */
    fun createVersionString(extension: GitVersioningExtension, branch: String? = null): String {
        return StringBuilder().apply {
            // The suffix is skipped for SNAPSHOT itself to avoid a doubled marker. For example,
            // 1.2.3 SNAPSHOT with counter 2 and hash disabled gives "1.2.3-SNAPSHOT-2".
            appendAllNecessaryParametersForEitherVersionString(
                extension, branch, false,
                addSnapshotString = extension.addSnapshotToAllNotReleaseVersions.get()
                        && !this@GitVersion.versionClassification.isReleaseVersion
                        && this@GitVersion.versionClassification != VersionClassification.SNAPSHOT
            )
        }.toString()
    }

    companion object {

        /**
         * This function is the inverse of [GitVersion.createVersionTag].
         */
        fun tryParseFromString(
            version: String,
            presetHash: String,
            versionWithClassification: VersionWithClassification,
            extension: GitVersioningExtension
        ): GitVersion? {
            // Major, minor and classification are never read from the string; they come from
            // versionWithClassification, which the regex is built for.
            val regex = versionWithClassification.buildVersionTagRegex(extension)

            val result = regex.find(version) ?: return null
            val patch: Int
            val build: Int?
            if (versionWithClassification.patch != null) {
                patch = versionWithClassification.patch
                build = result.groups["build"]?.value?.toInt() ?: return null
            } else {
                patch = result.groups["patch"]?.value?.toInt() ?: return null
                build = null
            }
            val versionsSince = result.groups["versionsSince"]?.value?.toInt() ?: 0
            val hash = result.groups["hash"]?.value ?: presetHash

            return GitVersion(
                major = versionWithClassification.major,
                minor = versionWithClassification.minor,
                patch = patch,
                build = build,
                versionClassification = versionWithClassification.versionClassification,
                versionsSinceClassification = versionsSince,
                hash = hash
            )
        }

        fun findNewestFromGit(
            git: Git, versionWithClassification: VersionWithClassification, extension: GitVersioningExtension
        ): GitVersion {
            // Tags that do not match this exact version and classification are dropped. Sorting
            // with compareTo and taking the last element yields the highest match, or null if none
            // matched.
            var version = git.fetchAllTagsFromCurrentBranch().mapNotNull {
                tryParseFromString(
                    it.nameTrimmedTagPrefix, git.getCommitToRef(it).toObjectId().name,
                    versionWithClassification, extension
                )
            }.sortedWith(GitVersion::compareTo).lastOrNull()

            if (version == null) {
                // When no tag exists, the version comes from the configured values and is tied to
                // the current branch head, or to "noHash" when that ref is unavailable.
                version = versionWithClassification.toGitVersion(
                    git.tryGetCurrentBranchRef()?.objectId?.name ?: "noHash"
                )
            }
            // This captures the result in a val before version is reassigned, and also gives a
            // non-null value for the comparison below.
            val tempVersion = version

            // look for the newest tag of this version across all of its classifications
            version = VersionWithClassification.getAllClassificationsForVersion(versionWithClassification)
                .flatMap { otherVersionWithClassification ->
                    git.fetchAllTagsFromCurrentBranch().mapNotNull {
                        tryParseFromString(
                            it.nameTrimmedTagPrefix,
                            git.getCommitToRef(it).toObjectId().name, otherVersionWithClassification, extension
                        )
                    }
                }.sortedWith(GitVersion::compareTo).lastOrNull()

            // If a tag under another classification is higher, the result is derived from that tag
            // while requesting the configured classification. For example, a configured 1.2.3
            // compared with a found 1.2.5 gives 1.2.5.increase(headHash, configured
            // classification).
            if (version != null && tempVersion < version) {
                return version.increase(
                    git.tryGetCurrentBranchRef()?.objectId?.name ?: "noHash",
                    tempVersion.versionClassification
                )
            }
            return tempVersion
        }
    }
}
