/*
 * Serializable contact with name, phone and email; unless told otherwise it is an emergency
 * contact, with an id from its creation time.
 */
package com.lanvelia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val id: Long = System.currentTimeMillis(),
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val isEmergencyContact: Boolean = true,
)
