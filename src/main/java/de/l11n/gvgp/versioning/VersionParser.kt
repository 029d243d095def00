package de.l11n.gvgp.versioning

import de.l11n.gvgp.GitTagger.Companion.ERROR_MSG_NO_VALID_REPOSITORY
import de.l11n.gvgp.GitVersioningException
import de.l11n.gvgp.GitVersioningExtension
import de.l11n.gvgp.enums.VersionClassification
import de.l11n.gvgp.extensions.tryGetCurrentBranchRef
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project
import org.slf4j.LoggerFactory

internal class VersionParser(private val project: Project, private val git: Git?) {

	/**
	 * A missing git directory is logged rather than thrown, leaving git null so the plugin still
	 * configures.
	 */
	constructor(project: Project) : this(project, try {
		FileRepositoryBuilder()
			.findGitDir(project.projectDir)
			.also { if (it.gitDir == null) throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY) }
			.build()
			?.let { Git.wrap(it) }
	} catch (e: GitVersioningException) {
		logger.error(ERROR_MSG_NO_VALID_REPOSITORY, e)
		null
	})

	companion object {
		private val logger = LoggerFactory.getLogger(VersionParser::class.java)
	}

	/**
	 * Without a repository this always returns 0.0.0 DEV with an empty hash, so builds still get a
	 * version instead of failing.
	 */
	internal fun parseVersion(versionClassification: VersionClassification? = null): GitVersion {
		if (git == null) {
			return GitVersion(0, 0, 0, null, VersionClassification.DEV, 0, "")
		}

		val baseVersion: BaseVersion = BaseVersion.findNewestFromGit(git)

		val versionWithClassification: VersionWithClassification = versionClassification?.let {
			// A requested classification is taken as is; otherwise the newest tagged classification
			// on the branch is used.
			baseVersion.toVersionWithClassification(it)
		} ?: VersionWithClassification.findNewestFromGit(git, baseVersion)

		val gitVersion: GitVersion = GitVersion.findNewestFromGit(git, versionWithClassification, project.extensions.getByType(GitVersioningExtension::class.java))

		// The version is increased when the current branch head is not the commit of the newest version
		return if (gitVersion.hash != git.tryGetCurrentBranchRef()?.objectId?.name) {
			// Falls back to "noHash" when HEAD can not be read, for example before the first commit.
			gitVersion.increase(git.tryGetCurrentBranchRef()?.objectId?.name ?: "noHash", versionClassification)
		} else gitVersion
	}
}
