/*
 * Composes an about page as one left-aligned column: the app icon, name, version, purpose, a note
 * on where household data stays, a panel of company and developer contact details, then a row of
 * buttons. Three buttons pass a string resource or a mailto URI to openExternal and, when it
 * returns false, report a fixed message through onFail. The Back button just calls onBack. The
 * resource strings are read at the top of the function so the remembered click lambdas can use
 * them as keys.
 */
package com.dordatro.allhands.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dordatro.allhands.R

@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onFail: (String) -> Unit,
) {
    // Composition locals can only be read in composable scope, so the context is captured here for
    // use inside the click lambdas.
    val context = LocalContext.current
    val devEmail = stringResource(R.string.developer_email)
    val tip = stringResource(R.string.tip_jar)
    val site = stringResource(R.string.website)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Crop fills the 96dp square before the clip rounds its corners, so the icon has no empty
        // margins.
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = "Raised hands",
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text("Version 1.0.0", color = muted)
        Text(stringResource(R.string.purpose))
        Text(
            "Stand-alone. People, chores, rewards, and the JSON stay on this device, or in a file you choose on a local or cloud drive. All Hands does not send the household anywhere.",
            color = muted,
        )
        Panel(Modifier.padding(vertical = 4.dp)) {
            Column(
                Modifier.padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.company), fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.domain), color = spruce)
                Text("Developer: ${stringResource(R.string.developer)}")
                Text(devEmail, color = spruce)
            }
        }
        // remember hands AppButton the same lambda across recompositions and rebuilds it only when
        // context, the tip string or onFail change, so a new onFail from the caller is still used.
        val openTip = remember(context, tip, onFail) {
            {
                // A false result from openExternal means nothing opened the link, and only then is
                // the message shown.
                if (!openExternal(context, tip)) {
                    onFail("Nothing on this device could open the tip jar.")
                }
            }
        }
        AppButton("Tip jar", onClick = openTip)
        Text("Cash App · ${stringResource(R.string.tip_jar_label)}", color = muted, style = MaterialTheme.typography.bodySmall)
        val openEmail = remember(devEmail, context, onFail) {
            {
                // The space in the subject is percent-encoded for the URI, so a developer_email of
                // a@b gives mailto:a@b?subject=All%20Hands.
                val mailto = "mailto:$devEmail?subject=All%20Hands"
                if (!openExternal(context, mailto)) {
                    onFail("No mail app is available.")
                }
            }
        }
        AppButton("Email ${stringResource(R.string.company)}", onClick = openEmail, kind = ButtonKind.Secondary)
        val openSite = remember(context, site, onFail) {
            {
                if (!openExternal(context, site)) {
                    onFail("Nothing on this device could open the website.")
                }
            }
        }
        AppButton("vendor.example", onClick = openSite, kind = ButtonKind.Secondary)
        // onBack is already a () -> Unit, so it needs no remembered wrapper.
        AppButton("Back", onClick = onBack, kind = ButtonKind.Ghost)
        Text("Phone and tablet. Not a web wrapper.", color = muted, textAlign = TextAlign.Start, style = MaterialTheme.typography.bodySmall)
    }
}
