package com.fentato.phone.presentation.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for [ChatScreen], kept as single instances so they are not
 * re-created on every recomposition.
 */
internal object ComposableSingletonsChatScreen {

    // --- Icons ---

    /** Back navigation arrow icon. */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /** Phone call icon. */
    val callIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Call, contentDescription = "Call")
    }

    /** Vertical overflow icon labelled "Group details". */
    val moreVertIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "Group details")
    }

    // --- Text content ---

    /** "Load earlier messages" button label. */
    val loadEarlierMessagesText: @Composable RowScope.() -> Unit = {
        Text("Load earlier messages")
    }

    /** "Delete" button label in the theme's error color. */
    val deleteText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    /** "Cancel" button label. */
    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /** "Delete message" title text. */
    val deleteMessageTitle: @Composable () -> Unit = {
        Text("Delete message")
    }

    /** Confirmation text for deleting a message. */
    val deleteMessageConfirmation: @Composable () -> Unit = {
        Text("Delete this message on this device? The other side keeps their copy.")
    }

    /** "Message" text. */
    val messageTitle: @Composable () -> Unit = {
        Text("Message")
    }

    /** "Save" button label. */
    val saveText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    /** Second "Cancel" button label. */
    val cancelDialogText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /** "Leave conversation" button label in the theme's error color. */
    val leaveText: @Composable RowScope.() -> Unit = {
        Text("Leave conversation", color = MaterialTheme.colorScheme.error)
    }

    /** "Close" button label. */
    val closeText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /** "Group name" text. */
    val groupNameLabel: @Composable () -> Unit = {
        Text("Group name")
    }

    /** Delete icon for removing a group member. */
    val removeMemberIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = "Remove member")
    }
}
