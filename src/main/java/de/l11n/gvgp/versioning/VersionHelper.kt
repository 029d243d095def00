package de.l11n.gvgp.versioning

/**
 * Compares only the major, minor and patch values.
 *
 * @return < 0 if obj is lower than [other]. 0 if is equals to [other], > 0 if obj is higher than [other]
 */
fun compareMajorMinorPatch(obj: Triple<Int, Int, Int?>, other: Triple<Int, Int, Int?>): Int {
    obj.first.minus(other.first).takeIf { it != 0 }?.also { return it }
    obj.second.minus(other.second).takeIf { it != 0 }?.also { return it }
    // A null third value counts as 0; the result is a difference, so only its sign matters.
    return (obj.third ?: 0).minus(other.third ?: 0)
}
