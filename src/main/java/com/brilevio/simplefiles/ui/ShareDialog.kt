/*
 * Shows a modal that switches between two views depending on whether the view model's share flow
 * holds a value. When it is null, the dialog shows an explanation and a start button. Otherwise it
 * shows the share URL as a QR image and as monospace text, with a network-access warning and
 * buttons to copy the link or stop. Starting and stopping go through the view model's startShare
 * and stopShare, so the dialog never tracks server state itself and only redraws from the flows it
 * collects. The header label comes from matching the active path against the known roots.
 */
package com.brilevio.simplefiles.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilevio.simplefiles.data.QrCode
import com.brilevio.simplefiles.ui.theme.Amber
import java.io.File

/**
 * Modal that starts / stops the Wi-Fi share server and shows the connection
 * URL as text plus a scannable QR code.
 */
@Composable
fun ShareDialog(viewModel: FilesViewModel, onDismiss: () -> Unit) {
    // Lifecycle-aware collection pauses updates while the host is below the started state. Each
    // recomposition reads the latest share, active location and roots together.
    val share = viewModel.share.collectAsStateWithLifecycle().value
    val active = viewModel.active.collectAsStateWithLifecycle().value
    val roots = viewModel.roots.collectAsStateWithLifecycle().value
    val context = LocalContext.current

    // Label resolution: a root whose path equals the active path supplies its own label. Otherwise
    // the last path segment is used, so "/storage/emulated/0/Download" shows "Download". If that
    // segment is blank, as File("/").name is, the whole path is shown instead.
    val currentRoot = roots.firstOrNull { it.path == active.path }
    val rootLabel = currentRoot?.label ?: File(active.path).name.ifBlank { active.path }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 3.dp,
        ) {
            Column(
                modifier = Modifier.padding(20.dp).testTag("share_dialog"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Share over Wi-Fi", style = MaterialTheme.typography.titleMedium)
                Text(
                    rootLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
                Spacer(Modifier.height(14.dp))

                // Nothing here flips this branch directly. When the share flow emits a non-null
                // value after startShare, recomposition replaces this view with the URL view.
                if (share == null) {
                    Text(
                        "Start a small web server so any device on this Wi-Fi can browse " +
                            "this folder, download files and upload new ones.",
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(18.dp))
                    Button(
                        onClick = viewModel::startShare,
                        modifier = Modifier.fillMaxWidth().testTag("start_share"),
                    ) { Text("Start sharing") }
                } else {
                    // The bitmap is remembered per URL, so recompositions don't re-encode the QR
                    // code unless the address changes. A null result skips both the image and its
                    // spacer, which leaves the text URL as the only way to connect.
                    val bitmap = remember(share.url) { QrCode.bitmap(share.url, 640) }
                    if (bitmap != null) {
                        // The modifiers apply in order: size fixes the box at 210 dp, background
                        // fills that whole box white, and padding then insets the image by 8 dp.
                        // This gives the code a light margin whatever the theme colors are.
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "QR code for ${share.url}",
                            modifier = Modifier
                                .size(210.dp)
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .padding(8.dp),
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    Text(
                        share.url,
                        textAlign = TextAlign.Center,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Scan the code or open the address on any device connected " +
                            "to the same Wi-Fi.",
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // This warning is shown in every active state. It is the only place in the
                    // dialog that tells the user uploads and downloads are open to the whole
                    // network.
                    Text(
                        "Anyone on this network can read and write these files until " +
                            "you stop the server.",
                        textAlign = TextAlign.Center,
                        color = Amber,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The click reads share.url from this composition. Because the URL view
                        // recomposes on every new share value, the copied link always matches the
                        // one displayed.
                        TextButton(
                            onClick = { copyToClipboard(context, share.url) },
                            modifier = Modifier.weight(1f),
                        ) { Text("Copy link") }
                        // Both buttons take weight 1f, so they split the row's remaining width
                        // equally after the 8 dp gap.
                        Button(
                            onClick = viewModel::stopShare,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                            ),
                            modifier = Modifier.weight(1f).testTag("stop_share"),
                        ) { Text("Stop sharing") }
                    }
                }

                // Close appears in both views and only calls onDismiss. Nothing on this path calls
                // stopShare, so closing the dialog does not stop the server.
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    }
}

/**
 * Gets the clipboard service from the given context and replaces the primary clip with a
 * plain-text clip holding the link under a fixed label. The cast throws if the service lookup
 * returns anything other than a ClipboardManager.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("SimpleFiles share link", text))
}
