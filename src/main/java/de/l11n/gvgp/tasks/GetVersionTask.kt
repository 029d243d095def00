/*
 * Gradle task that prints the project's version to standard output.
 */
package de.l11n.gvgp.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class GetVersionTask : DefaultTask() {

    @TaskAction
    fun action() {
        println(project.version)
    }
}
