/*
 * Editor for contacts and the preset message, driven by ContactsViewModel state. The main column
 * shows each contact in a card with edit and delete buttons, then an add button, and a multi-line
 * preset message field with its own save button. One AlertDialog serves both adding and editing.
 * It keeps the typed fields in local Compose state and hands them to the view model only on save.
 * Status messages show at the bottom of the column, or inside the dialog while it is open.
 */
package com.lanvelia.app.ui.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ContactsScreen(viewModel: ContactsViewModel) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // A non-null editingContact means edit mode; it also sets the dialog title and the prefilled
    // values.
    val editing = uiState.editingContact
    // Either flag opens the same dialog; showEditDialog clears showAddDialog, so edit mode is
    // decided by editing alone.
    val dialogOpen = uiState.showAddDialog || editing != null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("紧急联系人", style = MaterialTheme.typography.titleLarge)
        // The empty text shows only when not loading, but the cards below are drawn either way, so
        // the old list stays visible during a reload.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else if (uiState.contacts.isEmpty()) {
            Text("暂无紧急联系人")
        }
        // Cards are built in a plain scrolling Column, so every contact is composed at once rather
        // than lazily.
        uiState.contacts.forEach { contact ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(contact.name, style = MaterialTheme.typography.titleMedium)
                        Text(contact.email)
                        Text(contact.phone)
                    }
                    // Test tags include the contact id, so tests can target a single row.
                    IconButton({ viewModel.showEditDialog(contact) }, Modifier.testTag("edit_${contact.id}")) {
                        Icon(Icons.Default.Edit, contentDescription = "编辑")
                    }
                    // Deletes at once, without confirmation; the list is reloaded afterwards.
                    IconButton({ viewModel.deleteContact(contact) }, Modifier.testTag("delete_${contact.id}")) {
                        Icon(Icons.Default.Delete, contentDescription = "删除")
                    }
                }
            }
        }
        Button(onClick = viewModel::showAddDialog, modifier = Modifier.testTag("add_contact")) {
            Icon(Icons.Default.Add, contentDescription = null)
            Text("添加联系人")
        }
        Text("预设消息", style = MaterialTheme.typography.titleMedium)
        // Typing only updates view model state; nothing is stored until save is pressed.
        OutlinedTextField(
            value = uiState.presetMessage,
            onValueChange = viewModel::updatePresetMessage,
            modifier = Modifier.fillMaxWidth().testTag("preset_message"),
            minLines = 3
        )
        Button(onClick = viewModel::savePresetMessage, modifier = Modifier.testTag("save_preset")) {
            Text("保存预设消息")
        }
        // An open dialog shows the messages itself.
        if (!dialogOpen) {
            uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            uiState.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }

    // The dialog sits outside the scrolling column, so it is drawn above it rather than scrolling
    // with it.
    if (dialogOpen) {
        // The remembered state lives inside this if and is keyed on editing. Closing the dialog
        // drops it, add starts blank, and switching to another contact reloads that contact's
        // values.
        var name by remember(editing) { mutableStateOf(editing?.name ?: "") }
        var email by remember(editing) { mutableStateOf(editing?.email ?: "") }
        var phone by remember(editing) { mutableStateOf(editing?.phone ?: "") }
        // Dismissing by back or an outside tap discards the typed values, just like the cancel
        // button.
        AlertDialog(
            onDismissRequest = viewModel::dismissDialog,
            title = { Text(if (editing == null) "添加联系人" else "编辑联系人") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("姓名") },
                        singleLine = true,
                        modifier = Modifier.testTag("contact_name")
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("邮箱") },
                        singleLine = true,
                        modifier = Modifier.testTag("contact_email")
                    )
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { Text("电话") },
                        singleLine = true,
                        modifier = Modifier.testTag("contact_phone")
                    )
                    // Only errors show here; on success the view model closes the dialog, so the
                    // success text appears in the column instead.
                    uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton({ viewModel.saveContact(name, email, phone) }, Modifier.testTag("save_contact")) {
                    Text("保存")
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissDialog) { Text("取消") } }
        )
    }
}
