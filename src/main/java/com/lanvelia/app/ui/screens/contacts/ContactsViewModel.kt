/*
 * Screen state for the contacts screen, backed by CloudRepository. Contacts and the preset message
 * are loaded when the view model is created. Each change calls a repository method that reports
 * success as a Boolean, sets an error or success message, and then reloads the whole list instead
 * of patching it locally. showAddDialog marks adding and editingContact marks editing, and
 * saveContact reads editingContact to choose between a plain insert and delete-then-insert.
 */
package com.lanvelia.app.ui.screens.contacts

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanvelia.app.data.model.Contact
import com.lanvelia.app.data.repository.CloudRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactsViewModel(private val repository: CloudRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(ContactsUiState())
    val uiState: StateFlow<ContactsUiState> = _uiState.asStateFlow()

    init {
        // The contact load and the preset message load run in separate coroutines, so either may
        // finish first.
        loadContacts()
        viewModelScope.launch {
            val message = repository.getPresetMessage()
            _uiState.update { it.copy(presetMessage = message) }
        }
    }

    fun loadContacts() {
        viewModelScope.launch {
            // Several reloads can overlap after quick changes; the last one to finish sets the
            // list shown.
            _uiState.update { it.copy(isLoading = true) }
            val contacts = repository.getContacts()
            _uiState.update { it.copy(contacts = contacts, isLoading = false) }
        }
    }

    fun showAddDialog() {
        clearMessages()
        // Clearing editingContact makes sure an add never reuses an earlier edit target.
        _uiState.update { it.copy(showAddDialog = true, editingContact = null) }
    }

    fun showEditDialog(contact: Contact) {
        clearMessages()
        _uiState.update { it.copy(showAddDialog = false, editingContact = contact) }
    }

    fun dismissDialog() {
        clearMessages()
        _uiState.update { it.copy(showAddDialog = false, editingContact = null) }
    }

    /**
     * The server has no update call, so saving an edited contact replaces it: the old one is
     * deleted, then the new one created.
     */
    fun saveContact(name: String, email: String, phone: String) {
        clearMessages()
        // Phone may be empty; only name and e-mail are required, and the check ignores surrounding
        // spaces.
        if (name.isBlank() || email.isBlank()) {
            _uiState.update { it.copy(errorMessage = "姓名和邮箱不能为空") }
            return
        }
        // Read before launching, so the contact being edited at the moment of the press is the one
        // replaced.
        val editing = _uiState.value.editingContact
        viewModelScope.launch {
            val contact = Contact(name = name.trim(), phone = phone.trim(), email = email.trim())
            val error = when {
                // Cases are tried in order, so a failed delete skips the insert. If the delete
                // succeeds but the insert fails, the old contact is already gone, and the reload
                // shows the list without it.
                editing != null && !repository.deleteContact(editing.id.toInt()) -> "删除原联系人失败"
                !repository.insertContact(contact) -> "保存联系人失败"
                else -> null
            }
            _uiState.update {
                // On error the dialog stays open with the message and the typed values.
                if (error != null) it.copy(errorMessage = error)
                else it.copy(showAddDialog = false, editingContact = null, successMessage = "联系人已保存")
            }
            // Reloads after both success and failure, so the list matches the server either way.
            loadContacts()
        }
    }

    fun deleteContact(contact: Contact) {
        clearMessages()
        viewModelScope.launch {
            // Nothing is removed locally; the reload below decides what stays listed.
            if (!repository.deleteContact(contact.id.toInt())) {
                _uiState.update { it.copy(errorMessage = "删除联系人失败") }
            }
            loadContacts()
        }
    }

    fun updatePresetMessage(text: String) {
        _uiState.update { it.copy(presetMessage = text, errorMessage = null, successMessage = null) }
    }

    fun savePresetMessage() {
        clearMessages()
        val message = _uiState.value.presetMessage
        // A blank message is rejected before any call; otherwise the text is sent untrimmed.
        if (message.isBlank()) {
            _uiState.update { it.copy(errorMessage = "预设消息不能为空") }
            return
        }
        viewModelScope.launch {
            // The repository's Boolean result decides which message appears.
            if (repository.setPresetMessage(message)) {
                _uiState.update { it.copy(successMessage = "预设消息已保存") }
            } else {
                _uiState.update { it.copy(errorMessage = "保存预设消息失败") }
            }
        }
    }

    fun clearMessages() {
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }

    /**
     * Each created view model gets its own CloudRepository built from the given context.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so this factory must only be asked for ContactsViewModel.
            return ContactsViewModel(CloudRepository(context)) as T
        }
    }
}
