package com.elreVex.ui.certificate

import kotlinx.serialization.Serializable

/** Answer of `certificates/{id}`. */
@Serializable
data class Certificate(val image: String? = null)
