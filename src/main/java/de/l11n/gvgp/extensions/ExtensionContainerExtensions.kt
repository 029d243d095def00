/*
 * Lets Kotlin callers pass a KClass to Gradle's extension container by forwarding its Java class
 * to the Class-based overloads.
 */
package de.l11n.gvgp.extensions

import org.gradle.api.plugins.ExtensionContainer
import kotlin.reflect.KClass

fun <T: Any> ExtensionContainer.getByType(clazz: KClass<T>): T {
    return getByType(clazz.java)
}

fun <T: Any> ExtensionContainer.create(name: String, clazz: KClass<T>): T {
    return create(name, clazz.java)
}
