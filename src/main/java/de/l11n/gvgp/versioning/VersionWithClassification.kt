/*
 * Models a major.minor(.patch) version paired with a classification. It reads the current branch's
 * tags into such values, picks the newest one and falls back to the base version when none match.
 * It also builds the regex that matches tag names for this version and turns the value into a
 * GitVersion.
 */
package de.l11n.gvgp.versioning

import de.l11n.gvgp.GitVersioningExtension
import de.l11n.gvgp.enums.VersionClassification
import de.l11n.gvgp.extensions.fetchAllTagsFromCurrentBranch
import de.l11n.gvgp.extensions.nameTrimmedTagPrefix
import org.eclipse.jgit.api.Git

data class VersionWithClassification(
		val major: Int,
		val minor: Int,
		val patch: Int? = null,
		val versionClassification: VersionClassification = VersionClassification.DEV
) {

	/**
	 * The numbers decide first; the classification, compared by enum order, only breaks a tie.
	 * This also serves as the comparator for sorting tags.
	 */
	fun compareTo(other: VersionWithClassification): Int {
		return compareMajorMinorPatch(Triple(major, minor, patch), Triple(other.major, other.minor, other.patch))
			.takeIf { it != 0 } ?: versionClassification.compareTo(other.versionClassification)
	}

	fun buildVersionTagRegex(extension: GitVersioningExtension): Regex {
		return buildString {
			// When no release tag prefix is configured, the default prefix is used.
			append("${extension.prefixForTagReleaseVersions.getOrElse(GitVersioningExtension.DEFAULT_PREFIX_TAG_RELEASE_VERSION)}-$major.$minor")
			// Without a known patch, the patch number is an optional group
			patch?.let { append(".$it.(?<build>[0-9]+)") } ?: append("(.(?<patch>[0-9]+))?")
			// Tags may spell the classification as the enum name or in lowercase.
			append("-(${versionClassification.name}|${versionClassification.name.lowercase()})")
			append("(-(?<versionsSince>[0-9]+))?")
			append("(-(?<hash>[a-fA-F\\d]+))?")
		}.toRegex()
	}

	fun toGitVersion(hash: String): GitVersion {
		// With a known patch the build becomes 0; without one, the patch becomes 0 and the build
		// stays null, so 1.2 gives 1.2.0 with no build.
		return GitVersion(major, minor, patch ?: 0, patch?.let { 0 }, versionClassification, 0, hash)
	}

	companion object {
		fun tryParseFromString(version: String, baseVersion: BaseVersion): VersionWithClassification? {
			return baseVersion.buildVersionRegexForClassification().find(version)?.let { result ->
				val versionClassification = result.groups["versionClassification"]?.value?.let { VersionClassification.parseString(it) }

				// Returns null when the classification group is absent; an unknown
				// classification gives DEV.
				versionClassification?.let { VersionWithClassification(baseVersion.major, baseVersion.minor, baseVersion.patch, versionClassification) }
			}
		}

		fun findNewestFromGit(git: Git, baseVersion: BaseVersion): VersionWithClassification {
			// Tags are sorted ascending, so the last one is the newest; if no tag parses, the base
			// version's default classification is used.
			return git.fetchAllTagsFromCurrentBranch()
				.map { it.nameTrimmedTagPrefix }
				.mapNotNull { tryParseFromString(it, baseVersion) }
				.sortedWith(VersionWithClassification::compareTo)
				.lastOrNull() ?: baseVersion.toVersionWithClassification()
		}

		/**
		 * The version's own classification is left out, so the list has one entry fewer than the
		 * enum.
		 */
		fun getAllClassificationsForVersion(versionWithClassification: VersionWithClassification): List<VersionWithClassification> = VersionClassification.entries
			.filterNot { it == versionWithClassification.versionClassification }
			.map { VersionWithClassification(versionWithClassification.major, versionWithClassification.minor, versionWithClassification.patch, it) }
	}
}
