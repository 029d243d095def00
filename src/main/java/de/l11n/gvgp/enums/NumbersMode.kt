/*
 * Lists the two numbers modes; the extension defaults to THREE.
 */
package de.l11n.gvgp.enums

enum class NumbersMode{THREE , FOUR}
