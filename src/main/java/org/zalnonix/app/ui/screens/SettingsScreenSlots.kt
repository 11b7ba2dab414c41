/*
 * Provides ready-made composable content for settings screen slots, each a lambda showing one icon
 * or one text looked up in string resources when it is composed. Lambdas with a RowScope receiver
 * fit Material 3 button content slots, and those without a receiver fit plain composable slots
 * such as labels. Because each lambda is a field of one object, callers get the same instance on
 * every recomposition.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zalnonix.app.R

internal object SettingsScreenSlots {
  /**
   * The back string also serves as the icon's content description, which screen readers announce.
   */
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
  }

  /**
   * Button content slots expect this RowScope receiver type, so a lambda without it cannot be
   * passed there.
   */
  internal val securityLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.security_title))
  }

  internal val userLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_user))
  }

  internal val lookupLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.security_lookup))
  }

  internal val identityCodeLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_identity_code))
  }

  internal val verifyLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.security_verify))
  }

  internal val deviceLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_device))
  }

  internal val deviceCodeLabel: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_device_code))
  }

  internal val approveLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.security_approve))
  }

  internal val changeAvatarLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.change_avatar))
  }

  internal val connTestLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.conntest_open))
  }

  internal val editLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.edit))
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.save))
  }
}
