/*
 * Declares the plugin's configuration as Gradle Property values and keeps their defaults as
 * companion constants. Several properties are marked deprecated, each with a message naming the
 * behaviour that now applies instead: version regexes, the git directory, the numbers mode and the
 * beta tag prefix. Of the task switches, the defaults turn on only the release-tagging task.
 * Branch names are added to beta versions by default but not to release versions.
 */
package de.l11n.gvgp

import de.l11n.gvgp.enums.NumbersMode
import de.l11n.gvgp.enums.VersionClassification
import java.io.File
import org.gradle.api.provider.Property

interface GitVersioningExtension {
    /**
     * Shares its deprecation message constant with releaseIdentifier and versionRegex.
     */
    @Deprecated(DEPRECATION_WARNING_NO_LONGER_VERSION_REGEX)
    val versionPrefix:Property<String>

    @Deprecated(DEPRECATION_WARNING_NO_LONGER_VERSION_REGEX)
    val releaseIdentifier: Property<String>


    @Deprecated("since version 2.0 the git directory is to be assumed inside the project directory")
    val gitDirectory: Property<File>

    val gitMainBranch: Property<String>

    val gitAddBranchNameToBetaVersion: Property<Boolean>
    /**
     * Defaults to false, while the beta counterpart defaults to true.
     */
    val gitAddBranchNameToReleaseVersionIfNotOnMain: Property<Boolean>


    @Deprecated("The numbers mode will now automatically recognized")
    val numbersMode: Property<NumbersMode>
    val versionClassification:Property<VersionClassification>
    val addHashToVersion: Property<Boolean>

    @Deprecated(DEPRECATION_WARNING_NO_LONGER_VERSION_REGEX)
    val versionRegex: Property<Regex>


    val createGetVersionTask: Property<Boolean>

    val createTaskForTagReleaseVersions: Property<Boolean>
    /**
     * Defaults to "release".
     */
    val prefixForTagReleaseVersions: Property<String>
    val createTaskForTagBetaVersions: Property<Boolean>
    val createWriteVersionToFileTask: Property<Boolean>

    @Deprecated("since version 2.0 the VersionClassification is written to the tags")
    val prefixForTagBetaVersions: Property<String>
    val addSnapshotToAllNotReleaseVersions: Property<Boolean>
    val addReleaseClassifierToVersionString: Property<Boolean>

    companion object {
        const val DEFAULT_MAIN_BRANCH_NAME = "main"
        const val DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION = true
        const val DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION = false
        const val DEFAULT_ADD_HASH_TO_VERSION = false
        // This is a val, not a const, because const allows only primitives and strings. THREE
        // stays the default even though the property is deprecated.
        val DEFAULT_NUMBERS_MODE = NumbersMode.THREE
        // No version classification is preset by default.
        val DEFAULT_VERSION_TYPE: VersionClassification? = null
        const val DEFAULT_CREATE_GET_VERSION_TASK = false
        const val DEFAULT_CREATE_TASK_FOR_TAG_RELEASE_VERSION = true
        const val DEFAULT_CREATE_WRITE_VERSION_TO_FILE_TASK = false
        const val DEFAULT_PREFIX_TAG_RELEASE_VERSION = "release"
        const val DEFAULT_CREATE_TASK_FOR_TAG_BETA_VERSION = false
        // Deprecation message of the regex-related properties.
        private const val DEPRECATION_WARNING_NO_LONGER_VERSION_REGEX = "since version 2.0 it is no longer possible to specify the regex for versioning"
        const val DEFAULT_ADD_SNAPSHOT_TO_NON_RELEASE_VERSIONS = false
        const val DEFAULT_ADD_RELEASE_CLASSIFIER_TO_VERSION_STRING = false
    }
}
