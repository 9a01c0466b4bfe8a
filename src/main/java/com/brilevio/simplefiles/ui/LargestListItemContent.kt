/*
 * Draws one lazy-list row for the MapFile at a given index in items, with an icon and tint from
 * its type, the name above the parent path, the formatted size, and a reveal button. The class
 * holds the list and callback, so one instance can be invoked per index inside LazyItemScope.
 * Pressing the button passes the file's full path to onReveal.
 */
package com.brilevio.simplefiles.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilevio.simplefiles.R
import com.brilevio.simplefiles.domain.MapFile
import com.brilevio.simplefiles.domain.formatSize
import com.brilevio.simplefiles.ui.theme.Amber

internal class LargestListItemContent(
    private val items: List<MapFile>,
    private val onReveal: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val file = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = typeIcon(file.type),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = typeColor(file.type),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column all width left after the icon, size and button, so long
            // names are ellipsized instead of pushing those aside.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // For "/sdcard/Movies/a.mp4" this line shows "a.mp4" and the next
                // "/sdcard/Movies"; a path with no '/' shows whole here, and the next line is
                // empty.
                Text(
                    file.path.substringAfterLast('/'),
                    fontSize = 12.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    file.path.substringBeforeLast('/', ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Text(
                text = formatSize(file.size),
                color = Amber,
                fontSize = 10.5.sp,
            )
            Spacer(Modifier.width(8.dp))
            // remember keeps one click lambda for the same onReveal and file across
            // recompositions, building a new one only when either changes.
            Button(onClick = remember(onReveal, file) { { onReveal(file.path) } }) {
                Text(stringResource(R.string.reveal), fontSize = 11.sp)
            }
        }
    }
}
