/*
 * Draws the transaction at a given index as a full-width padded row followed by a divider, reading
 * from the list given at construction.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content for a single transaction item in the LazyColumn.
 */
internal class TransactionItemContent(
    private val items: List<TxItem>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if the index falls outside the list, so the item count passed to the list must
        // equal items.size.
        val item = items[index]
        TransactionRow(
            item = item,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
        // Drawn after every row, including the last.
        DividerLine()
    }
}
