package de.l11n.gvgp.extensions

import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Ref

/**
 * The tag's name without the "refs/tags/" prefix, e.g. "v1.2" for "refs/tags/v1.2".
 */
val Ref.nameTrimmedTagPrefix: String
    get() = name.removePrefix(Constants.R_TAGS)
