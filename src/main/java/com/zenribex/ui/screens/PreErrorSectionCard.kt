/*
 * Produces the same gray skipped-section notice as NestedPreErrorSectionCard, with preErr appended
 * after the fixed prefix.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.zenribex.ui.theme.GrayScale

@Composable
internal fun ColumnScope.PreErrorSectionCard(preErr: String) {
    SectionText("该板块数据异常，已跳过渲染：" + preErr, GrayScale.G500)
}
