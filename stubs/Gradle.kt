// Stand-in for the `gradle` command, which can't be installed here: it builds the project in the
// given directory with Gradle's own ProjectBuilder, evaluates its build.gradle and runs the named
// tasks' actions in order, as Gradle would. Usage: GradleKt DIR [TASK...]
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val status = try {
        val dir = File(args[0]).absoluteFile
        val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
            .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle")).build() as ProjectInternal
        project.evaluate()
        // Only the named tasks' own actions run, unlike Gradle: dependencies are not run first and
        // nothing is skipped as up to date.
        args.drop(1).map { project.tasks.getByName(it) }.forEach { task ->
            task.outputs.files.forEach { it.parentFile.mkdirs() }
            task.actions.forEach { it.execute(task) }
        }
        0
    } catch (e: Exception) {
        generateSequence<Throwable>(e) { it.cause }.forEach { System.err.println(it.message) }
        1
    }
    // Gradle's threads would keep the JVM idle for a minute otherwise.
    exitProcess(status)
}
