package com.dordatro.allhands.ui

import androidx.compose.runtime.Composable
import com.dordatro.allhands.data.Chore
import com.dordatro.allhands.data.ChoreInput
import com.dordatro.allhands.data.HouseholdFile

// Wraps the chore form in an app dialog whose title depends on whether a chore is being edited.
@Composable
fun ChoreDialog(
    file: HouseholdFile,
    chore: Chore?,
    onDismiss: () -> Unit,
    onSave: (ChoreInput) -> String?,
    onClone: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // A null chore selects the add title; any non-null chore is treated as an edit.
    AppDialog(
        title = if (chore == null) "Add chore" else "Edit chore",
        onDismiss = onDismiss,
        description = "Assign one person or several. A reward is optional.",
    ) {
        // The form also receives onDismiss and the same nullable chore that picks the title.
        ChoreForm(file, chore, onDismiss, onSave, onClone, onDelete)
    }
}
