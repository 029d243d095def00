/*
 * Creates git tags in a project's repository and reuses a tag when one with the requested name
 * already exists. The project constructor finds the git directory from the project directory and
 * throws GitVersioningException if there is none. With a null Git, createTag throws that same
 * exception and currentBranch returns a placeholder name.
 */
package de.l11n.gvgp

import de.l11n.gvgp.extensions.nameTrimmedTagPrefix
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Project

/**
 * Klasse um Tags zu erzeugen
 */
class GitTagger(
    private val git:Git?
) {
    constructor(project:Project):this(
        Git.wrap(
            FileRepositoryBuilder().findGitDir(project.projectDir).let {
                if (it.gitDir == null)
                    throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY)
                else
                    it.build()
            }
        )
    )

    companion object {
        const val ERROR_MSG_NO_VALID_REPOSITORY = "No valid git repository. Use \"git init\" to initialize one"
    }

    /**
     * erzeuge ein neues Tag
     */
    internal fun createTag(tagName: String, annotated: Boolean): Ref {
        git?:throw GitVersioningException(ERROR_MSG_NO_VALID_REPOSITORY)

        // bereits ein existierendes Tag?
        val existingTag = git.tagList().call().find { tag ->
            tag.nameTrimmedTagPrefix == tagName
        }
        // The match uses nameTrimmedTagPrefix, so asking twice for one name returns the existing
        // Ref instead of creating a second tag.
        if (existingTag != null) {
            return existingTag
        }

        return git.tag()
            .setAnnotated(annotated)
            .setName(tagName)
            .call()
    }

    internal val currentBranch
        get() = git?.repository?.branch ?: "NO_VALID_BRANCH"
}
