/*
 * Shared Compose building blocks for the screens, plus three plain helpers that hand text or links
 * to the system. The composables take their colours from the palette values such as spruce,
 * surface and muted, and hold no state of their own: AppField, ChoiceChip and WeekdayPicker report
 * the new value through a callback and the caller decides what to keep. AppDialog and Panel take a
 * ColumnScope slot so callers place rows directly inside them. copyText, shareText and
 * openExternal need a Context and act at once; only openExternal reports whether it worked.
 */
package com.dordatro.allhands.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dordatro.allhands.data.WEEKDAYS

// Shared pieces of the screens, drawn with the palette of Theme.kt.

data class GuideBit(val title: String, val body: String)

@Composable
fun AppButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    enabled: Boolean = true,
) {
    /**
     * Each kind maps to a container and content colour pair; Ghost keeps a transparent container,
     * so only the spruce label shows.
     */
    val (container, content) = when (kind) {
        ButtonKind.Primary -> spruce to surface
        ButtonKind.Secondary -> spruceSoft to spruce
        ButtonKind.Danger -> danger to surface
        ButtonKind.Ghost -> Color.Transparent to spruce
    }
    /**
     * The minimum height keeps every kind at least 48dp tall, however short the label.
     */
    Button(onClick, modifier.heightIn(min = 48.dp), enabled, RoundedCornerShape(8.dp), ButtonDefaults.buttonColors(container, content)) {
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

// The content scrolls, so a form taller than the screen still reaches its buttons.
@Composable
fun AppDialog(title: String, onDismiss: () -> Unit, description: String, content: @Composable ColumnScope.() -> Unit) {
    // The dialog shows for as long as this is composed; back or an outside tap only calls
    // onDismiss, and the caller must stop composing it to close it.
    Dialog(onDismiss) {
        Column(
            Modifier.background(surface, RoundedCornerShape(16.dp)).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(description, color = muted, style = MaterialTheme.typography.bodyMedium)
            // The caller's children sit after the title and description in the same column, so the
            // 12dp spacing applies between them too.
            content()
        }
    }
}

// Keeps at most maxLength characters; the hint shows under the field.
@Composable
fun AppField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    hint: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLength: Int = Int.MAX_VALUE,
) {
    // Trimming happens in the change callback, so pasted text is cut as well: with maxLength 4,
    // pasting "12345" passes "1234". The field shows only what the caller passes back as value.
    OutlinedTextField(
        value, { onValueChange(it.take(maxLength)) }, Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = hint?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = minLines,
    )
}

@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A selected chip uses the same spruceSoft and spruce pair as a Secondary button.
    FilterChip(selected, onClick, { Text(label) }, modifier,
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = spruceSoft, selectedLabelColor = spruce))
}

// The card that lists rows.
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Background and border share the 12dp shape so the outline follows the rounded corners;
    // padding is horizontal only, so each row sets its own vertical spacing.
    Column(
        modifier.fillMaxWidth().background(surface, RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp),
        content = content,
    )
}

// A person's mark: the initial on their mark colour.
@Composable
fun Mark(name: String, index: Int, modifier: Modifier = Modifier) {
    // index is used directly as a position in MarkColors, so it must be a valid position there.
    Box(modifier.size(36.dp).background(MarkColors[index], CircleShape), contentAlignment = Alignment.Center) {
        // An empty name gives an empty label and a plain coloured circle.
        Text(name.take(1).uppercase(), color = OnFill, fontWeight = FontWeight.SemiBold)
    }
}

// Days as WEEKDAYS indexes (Sunday 0), kept sorted.
@Composable
fun WeekdayPicker(selected: List<Int>, onChange: (List<Int>) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A day's position in WEEKDAYS is the value stored in the list.
        WEEKDAYS.forEachIndexed { day, name ->
            val on = day in selected
            // Adding re-sorts and removing keeps order: with [1, 5], tapping day 3 gives [1, 5, 3]
            // sorted to [1, 3, 5], and tapping 5 then gives [1, 3]. minus drops only the first
            // match, so each day is expected to appear once.
            ChoiceChip(name.take(3), on, { onChange(if (on) selected - day else (selected + day).sorted()) }, Modifier.weight(1f))
        }
    }
}

fun copyText(context: Context, label: String, text: String) {
    // When the clipboard service is unavailable the safe call does nothing and nothing is copied;
    // label becomes the clip's description label.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
}

fun shareText(context: Context, title: String, text: String) {
    // The send intent carries the text only; the chooser below wraps it in EXTRA_INTENT under the
    // given title.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, title))
}

// False when nothing on the device can open the link.
fun openExternal(context: Context, link: String): Boolean = try {
    // Uri.parse does not check the text; only ActivityNotFoundException is caught, so any other
    // failure from startActivity propagates.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    true
} catch (e: ActivityNotFoundException) {
    false
}
