package de.l11n.gvgp

/**
 * Thrown when the git repository can't be used for versioning, e.g. when there is none.
 */
class GitVersioningException(message: String) : Exception(message)
