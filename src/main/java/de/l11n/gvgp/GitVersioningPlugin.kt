/*
 * Creates the "gitVersioning" extension with a default for each setting. Once the build script has
 * run, it opens the repository, parses a version for the configured classification and sets it as
 * project.version. It then registers each task that the extension enables. The tag tasks share the
 * Git handle and parser made in afterEvaluate. The release task parses again when it runs, while
 * the beta task tags the version computed during configuration.
 */
package de.l11n.gvgp

import de.l11n.gvgp.GitVersioningExtension.Companion as Defaults
import de.l11n.gvgp.enums.VersionClassification
import de.l11n.gvgp.extensions.create
import de.l11n.gvgp.extensions.getCurrentBranchName
import de.l11n.gvgp.extensions.register
import de.l11n.gvgp.extensions.tryCreateGit
import de.l11n.gvgp.tasks.GetVersionTask
import de.l11n.gvgp.tasks.WriteVersionToFileTask
import de.l11n.gvgp.versioning.VersionParser
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Sets the project's version from the git tags and registers the tasks that the extension asks for.
 */
class GitVersioningPlugin : Plugin<Project> {

    @Suppress("DEPRECATION")
    override fun apply(project: Project) {
        val extension = project.extensions.create("gitVersioning", GitVersioningExtension::class)
        // Conventions apply only to settings the script leaves unset. The get() calls below depend
        // on them, because get() on a property with no value throws.
        extension.gitMainBranch.convention(Defaults.DEFAULT_MAIN_BRANCH_NAME)
        extension.gitAddBranchNameToBetaVersion.convention(Defaults.DEFAULT_ADD_BRANCH_NAME_TO_BETA_VERSION)
        extension.gitAddBranchNameToReleaseVersionIfNotOnMain.convention(Defaults.DEFAULT_ADD_BRANCH_NAME_TO_RELEASE_VERSION)
        extension.addHashToVersion.convention(Defaults.DEFAULT_ADD_HASH_TO_VERSION)
        extension.numbersMode.convention(Defaults.DEFAULT_NUMBERS_MODE)
        extension.versionClassification.convention(Defaults.DEFAULT_VERSION_TYPE)
        extension.createGetVersionTask.convention(Defaults.DEFAULT_CREATE_GET_VERSION_TASK)
        extension.createTaskForTagReleaseVersions.convention(Defaults.DEFAULT_CREATE_TASK_FOR_TAG_RELEASE_VERSION)
        extension.createWriteVersionToFileTask.convention(Defaults.DEFAULT_CREATE_WRITE_VERSION_TO_FILE_TASK)
        extension.prefixForTagReleaseVersions.convention(Defaults.DEFAULT_PREFIX_TAG_RELEASE_VERSION)
        extension.createTaskForTagBetaVersions.convention(Defaults.DEFAULT_CREATE_TASK_FOR_TAG_BETA_VERSION)
        extension.addSnapshotToAllNotReleaseVersions.convention(Defaults.DEFAULT_ADD_SNAPSHOT_TO_NON_RELEASE_VERSIONS)
        extension.addReleaseClassifierToVersionString.convention(Defaults.DEFAULT_ADD_RELEASE_CLASSIFIER_TO_VERSION_STRING)

        // The settings are only known once the build script has run.
        project.afterEvaluate {
            val git = tryCreateGit(project)
            val parser = VersionParser(project, git)
            // orNull returns the convention unless a script clears the property, in which case the
            // parser receives null.
            val version = parser.parseVersion(extension.versionClassification.orNull)
            val branch = git.getCurrentBranchName()
            // Example: with classification RC, the flag set and gitMainBranch "trunk" on branch
            // "main", addBranch is true and the tests expect "1.2.0-RC-main". With gitMainBranch
            // "main" it is false, giving "1.2.0-RC".
            val addBranch = if (version.versionClassification.isReleaseVersion)
                extension.gitAddBranchNameToReleaseVersionIfNotOnMain.get() && branch != extension.gitMainBranch.get()
            else
                extension.gitAddBranchNameToBetaVersion.get()
            // takeIf passes null rather than the branch when the name must not appear.
            project.version = version.createVersionString(extension, branch.takeIf { addBranch })

            if (extension.createGetVersionTask.get()) {
                project.tasks.register("getVersion", GetVersionTask::class)
            }
            if (extension.createWriteVersionToFileTask.get()) {
                // The convention puts the file at build/version.txt, and a script can still
                // override it.
                project.tasks.register("writeVersionToFile", WriteVersionToFileTask::class).configure {
                    it.outputFile.convention(project.layout.buildDirectory.file("version.txt"))
                }
            }
            if (extension.createTaskForTagReleaseVersions.get()) {
                project.tasks.register("tagReleaseVersion") {
                    it.doLast {
                        // Parsing inside doLast reads the repository when the task runs and always
                        // uses RELEASE, whatever classification the build set. The tests expect
                        // this tag to be annotated.
                        val release = parser.parseVersion(VersionClassification.RELEASE)
                        GitTagger(git).createTag(release.createVersionTag(extension), true)
                    }
                }
            }
            if (extension.createTaskForTagBetaVersions.get()) {
                project.tasks.register("tagBetaVersion") {
                    // Reuses the version from configuration, so with the default classification
                    // the tag reads like "release-1.2.0-DEV".
                    it.doLast { GitTagger(git).createTag(version.createVersionTag(extension), false) }
                }
            }
        }
    }
}
