/*
 * Bundles one Page with the text label and vector icon drawn for it.
 */
package com.dordatro.allhands.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being a data class, items with equal page, label and icon compare equal.
 */
internal data class NavItem(val page: Page, val label: String, val icon: ImageVector)
