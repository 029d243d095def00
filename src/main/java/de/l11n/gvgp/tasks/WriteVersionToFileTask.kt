/*
 * Gradle task that writes the project version as plain text into a configurable output file.
 */
package de.l11n.gvgp.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

open class WriteVersionToFileTask : DefaultTask() {

    /**
     * Marked as output so Gradle tracks the file for up-to-date checks.
     */
    @OutputFile
    val outputFile: RegularFileProperty = project.objects.fileProperty()

    @TaskAction
    fun action() {
        // Overwrites the file with the version's toString; get fails if no file was configured.
        outputFile.get().asFile.writeText(project.version.toString())
    }
}
