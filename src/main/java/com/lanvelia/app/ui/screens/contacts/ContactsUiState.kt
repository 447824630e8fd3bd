/*
 * Immutable snapshot of the contacts screen: contacts, loading and dialog flags, the contact being
 * edited, preset text and optional messages.
 */
package com.lanvelia.app.ui.screens.contacts

import com.lanvelia.app.data.model.Contact

/**
 * Defaults give an empty list, hidden dialog and null editingContact.
 */
data class ContactsUiState(
    val contacts: List<Contact> = emptyList(),
    val isLoading: Boolean = false,
    val showAddDialog: Boolean = false,
    val editingContact: Contact? = null,
    val presetMessage: String = "",
    val errorMessage: String? = null,
    val successMessage: String? = null
)
