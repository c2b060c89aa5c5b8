/*
 * Supplies fixed composable lambdas for the vault screen: a section header for passwords, cards,
 * passkeys, addresses, files and folders, and an empty-state card for each of those sections
 * except passwords. Each empty card wraps a BoxScope content block from this object in a
 * GlassSurface with 26dp rounded corners and 16dp padding. The headers and cards take a
 * LazyItemScope receiver, so they can be handed straight to a lazy list item. Because they are
 * vals of an object, each lambda is built once and the same instance is reused on every
 * recomposition.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldevan.privacypro.R

/**
 * Internal, so only code in the same module can reach these lambdas; the object holds no state
 * beyond the lambda values themselves.
 */
internal object ComposableSingletonsVaultScreen {

    /**
     * Empty-state block passed as GlassSurface content, so its BoxScope receiver has to match that
     * parameter. The five empty blocks share one style (title at 0.86 alpha and
     * 14sp, subtitle at 0.60 alpha and 12sp), so restyling one means restyling all five.
     */
    internal val emptyCardsContent: @Composable (BoxScope.() -> Unit) = @Composable {
                // fillMaxWidth plus CenterHorizontally centres both texts across the whole card
                // width instead of leaving them against the start edge of the padded area.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // No textAlign is set, so if a long title wraps, the Column centres the text
                    // as a block but its lines stay start-aligned inside it.
                    Text(
                        text = stringResource(R.string.vault_empty_cards_title),
                        color = Color.White.copy(alpha = 0.86f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Six dp between title and subtitle; the other four empty blocks repeat this
                    // gap.
                    Spacer(modifier = Modifier.size(6.dp))
                    // A 16sp line height on 12sp text adds 4sp per line, so a subtitle that wraps
                    // to two lines takes 32sp of height; TextAlign.Center centres each wrapped
                    // line.
                    Text(
                        text = stringResource(R.string.vault_empty_cards_subtitle),
                        color = Color.White.copy(alpha = 0.60f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }

    /**
     * Same layout as emptyCardsContent, differing only in its two string resources.
     */
    internal val emptyPasskeysContent: @Composable (BoxScope.() -> Unit) = @Composable {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.vault_empty_passkeys_title),
                        color = Color.White.copy(alpha = 0.86f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    // This subtitle key does not follow the vault_empty_*_subtitle pattern used by
                    // the other four blocks, so a rename across that pattern leaves this one
                    // untouched.
                    Text(
                        text = stringResource(R.string.vault_passkey_empty),
                        color = Color.White.copy(alpha = 0.60f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }

    /**
     * Empty-state block for addresses, shown through emptyAddressesCard.
     */
    internal val emptyAddressesContent: @Composable (BoxScope.() -> Unit) = @Composable {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.vault_empty_addresses_title),
                        color = Color.White.copy(alpha = 0.86f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = stringResource(R.string.vault_empty_addresses_subtitle),
                        color = Color.White.copy(alpha = 0.60f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }

    /**
     * Empty-state block for files, shown through emptyFilesCard.
     */
    internal val emptyFilesContent: @Composable (BoxScope.() -> Unit) = @Composable {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.vault_empty_files_title),
                        color = Color.White.copy(alpha = 0.86f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = stringResource(R.string.vault_empty_files_subtitle),
                        color = Color.White.copy(alpha = 0.60f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }

    /**
     * Empty-state block for folders, shown through emptyFoldersCard.
     */
    internal val emptyFoldersContent: @Composable (BoxScope.() -> Unit) = @Composable {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.vault_empty_folders_title),
                        color = Color.White.copy(alpha = 0.86f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = stringResource(R.string.vault_empty_folders_subtitle),
                        color = Color.White.copy(alpha = 0.60f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }

    /**
     * The passwords header is the only header with no leading Spacer, and this object defines no
     * empty-state card for passwords.
     */
    internal val passwordsHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // Headers use 16sp at 0.92 alpha, larger and brighter than the 14sp, 0.86 alpha
        // empty-state titles, so a header reads above the card under it.
        Text(
            text = stringResource(R.string.vault_filter_passwords),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Reads emptyCardsContent when it composes, not when the object is initialised, so the
     * declaration order of the two vals does not matter.
     */
    internal val emptyCardsCard: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // The five empty cards pass identical modifier, shape and padding, so changing the look of
        // one card means editing all five.
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            contentPadding = PaddingValues(16.dp),
            content = emptyCardsContent,
        )
    }

    /**
     * Header for the cards section.
     */
    internal val cardsHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // Emitted ahead of the title with no Column around the two, so the gap it gives depends on
        // how the enclosing item lays out several children.
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = stringResource(R.string.vault_filter_cards),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Glass card holding emptyPasskeysContent.
     */
    internal val emptyPasskeysCard: @Composable (LazyItemScope.() -> Unit) = @Composable {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            contentPadding = PaddingValues(16.dp),
            content = emptyPasskeysContent,
        )
    }

    /**
     * Passkeys header, built like cardsHeader with only the string resource changed.
     */
    internal val passkeysHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = stringResource(R.string.vault_filter_passkeys),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Glass card holding emptyAddressesContent.
     */
    internal val emptyAddressesCard: @Composable (LazyItemScope.() -> Unit) = @Composable {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            contentPadding = PaddingValues(16.dp),
            content = emptyAddressesContent,
        )
    }

    /**
     * Addresses header, with the same spacer and text style as the other section headers.
     */
    internal val addressesHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = stringResource(R.string.vault_filter_addresses),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Glass card holding emptyFilesContent.
     */
    internal val emptyFilesCard: @Composable (LazyItemScope.() -> Unit) = @Composable {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            contentPadding = PaddingValues(16.dp),
            content = emptyFilesContent,
        )
    }

    /**
     * Files header, with the same spacer and text style.
     */
    internal val filesHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = stringResource(R.string.vault_filter_files),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Glass card holding emptyFoldersContent.
     */
    internal val emptyFoldersCard: @Composable (LazyItemScope.() -> Unit) = @Composable {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            contentPadding = PaddingValues(16.dp),
            content = emptyFoldersContent,
        )
    }

    /**
     * Folders header; like every header except the passwords one, it starts with an 8dp spacer.
     */
    internal val foldersHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = stringResource(R.string.vault_filter_folders),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
