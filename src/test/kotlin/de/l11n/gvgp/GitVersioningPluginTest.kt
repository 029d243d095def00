/*
 * Runs the plugin against real git repositories made in a JUnit temporary directory. Each test
 * applies the plugin by id with ProjectBuilder, evaluates the project, and reads project.version
 * or runs task actions directly. Every project() call builds a fresh project on the same
 * directory, so commits and tags added between calls change the next result. Settings are applied
 * before evaluation because the plugin reads them in afterEvaluate.
 */
package de.l11n.gvgp

import de.l11n.gvgp.enums.VersionClassification.DEV
import de.l11n.gvgp.enums.VersionClassification.RC
import de.l11n.gvgp.enums.VersionClassification.RELEASE
import de.l11n.gvgp.extensions.nameTrimmedTagPrefix
import de.l11n.gvgp.versioning.GitVersion
import de.l11n.gvgp.versioning.VersionWithClassification
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.revwalk.RevCommit
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class GitVersioningPluginTest {

    /**
     * A new directory for each test method holds the repository and any build/version.txt.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The initial branch "main" matches the default main branch name, which is why the RC case
     * with the flag set shows no branch.
     */
    private fun repo(tag: String): Git = Git.init().setDirectory(dir).setInitialBranch("main").call()
        .also { commit(it); it.tag().setName(tag).call() }

    /**
     * JUnit makes a new instance for each test, so numbering restarts at 1 in every test.
     */
    private var commits = 0

    // Each message differs, so two empty commits on one parent don't share a hash.
    private fun commit(git: Git): RevCommit =
        git.commit().setMessage("commit ${++commits}").setAuthor("test", "test@example.org").setAllowEmpty(true).setSign(false).call()

    /** Applies the plugin by its id, as a build.gradle does, and evaluates the project. */
    private fun project(configure: GitVersioningExtension.() -> Unit = {}): Project {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("de.l11n.gvgp.gradle-git-versioning")
        // Must run before evaluate, because afterEvaluate reads the settings only once.
        project.extensions.getByType(GitVersioningExtension::class.java).configure()
        (project as ProjectInternal).evaluate()
        return project
    }

    private fun version(configure: GitVersioningExtension.() -> Unit = {}) = project(configure).version.toString()

    /**
     * Executes the actions without Gradle's scheduler, so no dependencies or up-to-date checks
     * run. Output parents are created because nothing else makes the build directory.
     */
    private fun run(project: Project, name: String) {
        val task = project.tasks.getByName(name)
        task.outputs.files.forEach { it.parentFile.mkdirs() }
        task.actions.forEach { it.execute(task) }
    }

    @Test
    fun `tags on the current branch give the version`() {
        val git = repo("v1.2")
        assertEquals("1.2.0-DEV-main", version())
        assertEquals("1.2.0-RC", version { versionClassification.set(RC) })

        // v2.0 sits only on branch "other", so main's version ignores it. The later v1.2-RC tag on
        // main changes the default result to the RC form.
        git.checkout().setCreateBranch(true).setName("other").call()
        commit(git)
        git.tag().setName("v2.0").call()
        git.checkout().setName("main").call()
        commit(git)
        git.tag().setName("v1.2-RC").call()
        assertEquals("1.2.0-RC", version())

        git.tag().setName("v1.2.3").call()
        assertEquals("1.2.3.0-DEV-main", version())

        // A build server checks out the commit with a detached HEAD, whose name JGit gives as the branch.
        val head = commit(git).name
        // In a detached HEAD, the expected branch part and the hash are both the commit id.
        git.checkout().setName(head).call()
        assertEquals("1.2.3.0-DEV-$head-$head", version { addHashToVersion.set(true) })
    }

    @Test
    fun `tag tasks mark the commits that later versions count from`() {
        val git = repo("v1.2")
        // The beta tag marks this commit, so one commit later the version carries the count 1.
        run(project { createTaskForTagBetaVersions.set(true) }, "tagBetaVersion")
        commit(git)
        assertEquals("1.2.0-DEV-1-main", version())

        val project = project()
        run(project, "tagReleaseVersion")
        // A second run leaves one release tag and doesn't fail, as the sorted tag list below
        // shows.
        run(project, "tagReleaseVersion")
        val tags = git.tagList().call()
        assertEquals(listOf("release-1.2.0-DEV", "release-1.2.0-RELEASE", "v1.2"), tags.map { it.nameTrimmedTagPrefix })
        assertNotNull(git.repository.refDatabase.peel(tags[1]).peeledObjectId, "release tag is annotated")
        assertEquals("1.2.0", version { versionClassification.set(RELEASE) })

        commit(git)
        // One commit past the release tag raises the last number, giving 1.2.1.
        assertEquals("1.2.1", version { versionClassification.set(RELEASE) })
    }

    @Test
    fun `a four-number version's tag parses back to it`() {
        val extension = project().extensions.getByType(GitVersioningExtension::class.java)
        val base = VersionWithClassification(1, 2, 3, DEV)
        val version = base.toGitVersion("a1").increase("b2")
        // The tag written for the increased version must parse back to an equal GitVersion when
        // given the same hash and base.
        assertEquals(version, GitVersion.tryParseFromString(version.createVersionTag(extension), "b2", base, extension))
    }

    @Test
    fun `settings change the version string`() {
        val git = repo("v1.2")
        val head = git.repository.resolve("HEAD").name
        assertEquals("1.2.0-DEV-main-$head", version { addHashToVersion.set(true) })
        assertEquals("1.2.0-DEV", version { gitAddBranchNameToBetaVersion.set(false) })
        assertEquals("1.2.0-DEV-main-SNAPSHOT", version { addSnapshotToAllNotReleaseVersions.set(true) })
        assertEquals("1.2.0-RELEASE", version { versionClassification.set(RELEASE); addReleaseClassifierToVersionString.set(true) })
        assertEquals("1.2.0-RC", version { versionClassification.set(RC); gitAddBranchNameToReleaseVersionIfNotOnMain.set(true) })
        assertEquals("1.2.0-RC-main", version {
            versionClassification.set(RC); gitAddBranchNameToReleaseVersionIfNotOnMain.set(true); gitMainBranch.set("trunk")
        })

        // prefixForTagReleaseVersions also names beta tags, giving "beta-1.2.0-DEV".
        run(project { createTaskForTagBetaVersions.set(true); prefixForTagReleaseVersions.set("beta") }, "tagBetaVersion")
        assertEquals(listOf("beta-1.2.0-DEV", "v1.2"), git.tagList().call().map { it.nameTrimmedTagPrefix })
        commit(git)
        // The count is expected only when the version is computed with the same prefix that named
        // the tag.
        assertEquals("1.2.0-DEV-1-main", version { prefixForTagReleaseVersions.set("beta") })
    }

    @Test
    fun `getVersion prints the version and writeVersionToFile writes it`() {
        repo("v1.2")
        val tasks = listOf("getVersion", "writeVersionToFile", "tagReleaseVersion", "tagBetaVersion")
        // With defaults, only tagReleaseVersion is registered.
        assertEquals(listOf("tagReleaseVersion"), tasks.filter { project().tasks.findByName(it) != null })

        val project = project { createGetVersionTask.set(true); createWriteVersionToFileTask.set(true) }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The printed version is captured from System.out, which the finally block restores even
        // if the task fails.
        System.setOut(PrintStream(out))
        try {
            run(project, "getVersion")
        } finally {
            System.setOut(stdout)
        }
        assertEquals("1.2.0-DEV-main", out.toString().trim())
        run(project, "writeVersionToFile")
        assertEquals("1.2.0-DEV-main", File(dir, "build/version.txt").readText())
    }

    @Test
    fun `without a repository the build configures and tagging fails`() {
        // No repo() call here, so the directory holds no repository. Configuration still succeeds,
        // with a 0.0.0-DEV version.
        val project = project { createTaskForTagBetaVersions.set(true) }
        assertTrue(project.version.toString().startsWith("0.0.0-DEV"))
        val error = assertThrows<GitVersioningException> { run(project, "tagBetaVersion") }
        assertEquals(GitTagger.ERROR_MSG_NO_VALID_REPOSITORY, error.message)
    }
}
