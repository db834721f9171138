/*
 * Prebuilt composable lambdas for the people screen: three section titles, a title shown through
 * Reveal and followed by an 8dp gap, and a bottom spacer. As fields of a singleton, each lambda is
 * created once and the same instance is reused wherever it is referenced.
 */
package co.lorrenor.app.feature.social

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.feature.detail.Reveal

internal object ComposableSingletonsPeopleScreen {
    @kotlin.jvm.JvmField
    val lambda1: @Composable () -> Unit = { SectionTitle("پیشنهاد برای تو", null) }

    @kotlin.jvm.JvmField
    val lambda2: @Composable () -> Unit = { SectionTitle("آنلاین‌ها", null) }

    @kotlin.jvm.JvmField
    val lambda3: @Composable () -> Unit = { SectionTitle("افراد بیشتر", null) }

    /**
     * Same title text as lambda3, but with a LazyItemScope receiver so it can serve directly as a
     * lazy-list item.
     */
    @kotlin.jvm.JvmField
    val lambda4: @Composable LazyItemScope.() -> Unit = {
        Reveal(1) {
            SectionTitle("افراد بیشتر", null)
        }
        Spacer(Modifier.height(8.dp))
    }

    /**
     * An empty Spacer with navigationBarsPadding takes the height of the navigation bar inset, so
     * the list's last content can scroll clear of it.
     */
    @kotlin.jvm.JvmField
    val lambda5: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.navigationBarsPadding()) }
}
