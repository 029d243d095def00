/*
 * Extension functions for opening the project's git repository and reading its HEAD, branch and
 * tags. createGit finds the repository from the Gradle project directory, and tryCreateGit turns a
 * missing repository into a logged null. The Git-receiver functions then work on that wrapped
 * repository. fetchAllTagsFromCurrentBranch is the tag source for version lookup, keeping only
 * tags whose commit is reachable from HEAD.
 */
package de.l11n.gvgp.extensions

import de.l11n.gvgp.GitTagger.Companion.ERROR_MSG_NO_VALID_REPOSITORY
import de.l11n.gvgp.GitVersioningException
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException

/**
 * Shared by the try-functions to log failures instead of rethrowing them.
 */
private val logger: Logger = LoggerFactory.getLogger("GitExtensions")

fun Git.fetchAllTagsFromCurrentBranch(): List<Ref> {
    return try {
        RevWalk(repository).use { revWalk ->
            // Resolves HEAD, so a detached HEAD counts as well; only a repository without commits
            // makes resolve return null and parseCommit throw, which ends in an empty list.
            val headCommit = revWalk.parseCommit(repository.resolve(Constants.HEAD))
            // isMergedInto is true when the tagged commit is HEAD itself or one of its ancestors,
            // so tags on other branches are dropped.
            tagList().call().filter {
                val target = revWalk.parseCommit(it.objectId)
                revWalk.isMergedInto(target, headCommit)
            }
        }
    } catch (e: NullPointerException) {
        // Only NullPointerException is caught; other failures from the walk propagate to the
        // caller.
        emptyList()
    }
}

@Throws(IOException::class)
fun Git.getCurrentBranchRef(): Ref {
    // Returns the HEAD ref itself, which for a checked-out branch is symbolic and points at that
    // branch ref.
    return repository.exactRef(Constants.HEAD)
}

fun Git.tryGetCurrentBranchRef(): Ref? {
    try {
        return getCurrentBranchRef()
    } catch (e: Exception) {
        // Any failure is logged only at debug level and becomes null.
        logger.debug("Failed to receive current branch Ref", e)
    }
    return null
}

fun Git.getCommitToRef(ref: Ref): RevCommit {
    return RevWalk(repository).use {
        it.parseCommit(ref.objectId)
    }
}

fun Git?.getCurrentBranchName(): String {
    // A null Git or repository yields the fixed marker string; with a detached HEAD, JGit's branch
    // gives the commit id instead of a name.
    return this?.repository?.branch ?: "NO_VALID_BRANCH"
}

fun createGit(project: Project): Git {
    val fileRepositoryBuilder = FileRepositoryBuilder()
        .findGitDir(project.projectDir)
    // gitDir stays null when the search finds nothing, so the error is raised before build is
    // attempted.
    if (fileRepositoryBuilder.gitDir == null) {
        throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY)
    }
    val repository = fileRepositoryBuilder.build()
    return Git.wrap(repository)
}

fun tryCreateGit(project: Project): Git? {
    return try {
        createGit(project)
    } catch (e: GitVersioningException) {
        // Logged as an error, and callers get null and must handle having no repository.
        logger.error(ERROR_MSG_NO_VALID_REPOSITORY, e)
        null
    }
}
