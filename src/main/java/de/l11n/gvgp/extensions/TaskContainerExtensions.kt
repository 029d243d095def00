/*
 * Registers a task lazily by KClass, forwarding its Java class to Gradle's register overload,
 * which returns a provider.
 */
package de.l11n.gvgp.extensions

import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider
import kotlin.reflect.KClass

fun <T: Task> TaskContainer.register(name: String, clazz: KClass<T>): TaskProvider<T> {
    return this.register(name, clazz.java)
}
