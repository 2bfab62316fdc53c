/*
 * Holds one flag's resolved on/off state and, on the variant path, its variant name.
 */
package io.obdeno.core

data class EvaluatedDefinition(val enabled: Boolean, val variant: String? = null)
