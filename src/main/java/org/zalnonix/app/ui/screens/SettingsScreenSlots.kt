package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zalnonix.app.R

/**
 * Every lambda here captures nothing, so each is built once and shared by every caller instead of
 * being re-created on each recomposition.
 */
internal object SettingsScreenSlots {
  internal val `lambda$_1443320505`: @Composable () -> Unit = @Composable {
    // The string is the icon's content description, which accessibility services read out; passing
    // null would leave the icon unannounced.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
  }

  /**
   * The RowScope receiver lets these lambdas fill slots that lay children out in a Row, such as
   * Material button content.
   */
  internal val `lambda$79218498`: @Composable RowScope.() -> Unit = @Composable {
    // The string is looked up during composition, so the text follows the current locale.
    Text(stringResource(R.string.security_title))
  }

  internal val `lambda$_792815715`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_user))
  }

  internal val `lambda$174776199`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.security_lookup))
  }

  internal val `lambda$_435789882`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_identity_code))
  }

  internal val `lambda$1707103536`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.security_verify))
  }

  internal val `lambda$_2039793755`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_device))
  }

  internal val `lambda$651169668`: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.security_device_code))
  }

  internal val `lambda$103099663`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.security_approve))
  }

  internal val `lambda$553317591`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.change_avatar))
  }

  internal val `lambda$1843227733`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.conntest_open))
  }

  internal val `lambda$171935737`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.edit))
  }

  internal val `lambda$55877426`: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.save))
  }
}
