/*
 * Gson wrapper for the list under the JSON key contacts.
 */
package com.lanvelia.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactsResponse(
    @SerializedName("contacts") val contacts: List<ContactDto>
)
