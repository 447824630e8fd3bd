/*
 * Exercises ContactsViewModel for a user signed in through StubServer: adding, editing, deleting
 * and refusing contacts, plus saving the preset message that SettingsViewModel then loads. Field
 * initializers sign in first and then build the view model, waiting until its load ends and the
 * preset message is filled. Contacts are compared as a set of name|email|phone strings, so
 * on-screen order does not matter.
 */
package com.lanvelia.app.ui.screens.contacts

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvelia.app.StubServer
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.ui.screens.settings.SettingsViewModel
import com.lanvelia.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ContactsViewModel against the stub server for a signed-in user: contacts and the preset message. */
@RunWith(RobolectricTestRunner::class)
class ContactsViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val userId = StubServer.signIn(context)
    private val vm = ContactsViewModel.Factory(context).create(ContactsViewModel::class.java).also { vm ->
        waitUntil { vm.uiState.value.run { !isLoading && presetMessage.isNotEmpty() } }
    }
    private fun shown() = vm.uiState.value.contacts.map { "${it.name}|${it.email}|${it.phone}" }.toSet()

    private fun save(name: String, expected: Set<String>) {
        vm.saveContact(name, "${name.length}@test.cn", "1380000000${name.length}")
        waitUntil { shown() == expected }
    }

    @Test fun addsEditsAndDeletesContactsAndRefusesABlankName() {
        vm.showAddDialog()
        save("张三", setOf("张三|2@test.cn|13800000002"))
        vm.showAddDialog()
        save("李四五", setOf("张三|2@test.cn|13800000002", "李四五|3@test.cn|13800000003"))
        // Saving after showEditDialog replaces 张三's row rather than adding a third one, as the
        // expected set shows.
        vm.showEditDialog(vm.uiState.value.contacts.first { it.name == "张三" })
        save("张三丰丰", setOf("张三丰丰|4@test.cn|13800000004", "李四五|3@test.cn|13800000003"))
        // A blank name is refused at once with an error, and no wait is needed.
        vm.saveContact(" ", "x@test.cn", "1")
        assertEquals("姓名和邮箱不能为空", vm.uiState.value.errorMessage)
        // Two contacts on the server confirm that the edit did not duplicate a row and that the
        // refused save sent nothing.
        val onServer = runBlocking { ApiClient(context).createApi().getContacts(userId).body()!!.contacts }
        assertEquals(2, onServer.size)
        vm.deleteContact(vm.uiState.value.contacts.first { it.name == "李四五" })
        waitUntil { shown() == setOf("张三丰丰|4@test.cn|13800000004") }
    }

    @Test fun savedPresetMessageIsWhatSettingsShows() {
        vm.updatePresetMessage("我去爬山了，傍晚回来")
        vm.savePresetMessage()
        waitUntil { vm.uiState.value.successMessage == "预设消息已保存" }
        // A fresh SettingsViewModel loads from the server, so a match proves the preset was saved
        // remotely, not only in this view model.
        val settings = SettingsViewModel.Factory(context).create(SettingsViewModel::class.java)
        waitUntil { !settings.uiState.value.isLoading }
        assertEquals("我去爬山了，傍晚回来", settings.uiState.value.presetMessage)
    }
}
