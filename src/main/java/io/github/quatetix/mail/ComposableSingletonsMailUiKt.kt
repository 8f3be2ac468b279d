package io.github.quatetix.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.unit.sp

/**
 * Each member holds one shared lambda that captures nothing, so every place that uses it reuses
 * this instance instead of building a new one on each composition.
 */
internal object `ComposableSingletons$MailUiKt` {
  /**
   * The first argument repeats the number in the member name. The cast is needed because
   * composableLambdaInstance returns a ComposableLambda, not the declared function type.
   */
  internal val `lambda$1490067596`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1490067596, false, @Composable fun RowScope.() {
        Text(text = "Retry")
      }).composable()

  internal val `lambda$1179264227`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1179264227, false, @Composable fun RowScope.() {
        Text(text = "Return to Drafts")
      }).composable()

  internal val `lambda$-579416418`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -579416418, false, @Composable fun RowScope.() {
        Text(text = "View")
      }).composable()

  internal val `lambda$253869383`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      253869383, false, @Composable fun RowScope.() {
        Text(text = "Send queued")
      }).composable()

  internal val `lambda$-262368711`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -262368711, false, @Composable fun RowScope.() {
        Text(text = "Settings")
      }).composable()

  internal val `lambda$-1444601446`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1444601446, false, @Composable fun RowScope.() {
        Text(text = "Select loaded messages")
      }).composable()

  internal val `lambda$1668133115`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1668133115, false, @Composable fun RowScope.() {
        Text(text = "Sync this folder")
      }).composable()

  internal val `lambda$1659335378`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1659335378, false, @Composable fun RowScope.() {
        Text(text = "Refresh all accounts")
      }).composable()

  internal val `lambda$563143930`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      563143930, false, @Composable fun RowScope.() {
        Text(text = "Trash")
      }).composable()

  internal val `lambda$1927207491`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1927207491, false, @Composable fun RowScope.() {
        Text(text = "Read")
      }).composable()

  internal val `lambda$106179739`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      106179739, false, @Composable fun RowScope.() {
        Text(text = "Storage settings")
      }).composable()

  /**
   * This entry has no RowScope receiver, so it fits only slots typed as a plain composable, not
   * the row-scoped slots the entries above fill.
   */
  internal val `lambda$-1501095022`: @Composable () -> Unit = composableLambdaInstance(
      -1501095022, false, @Composable {
        Text(text = "All mail")
      }) as @Composable () -> Unit

  internal val `lambda$1867117521`: @Composable () -> Unit = composableLambdaInstance(
      1867117521, false, @Composable {
        Text(text = "On server")
      }) as @Composable () -> Unit

  internal val `lambda$1168808666`: @Composable () -> Unit = composableLambdaInstance(
      1168808666, false, @Composable {
        Text(text = "On device")
      }) as @Composable () -> Unit

  internal val `lambda$-1791195133`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1791195133, false, @Composable fun RowScope.() {
        Text(text = "Add account")
      }).composable()

  internal val `lambda$-2088287905`: @Composable () -> Unit = composableLambdaInstance(
      -2088287905, false, @Composable {
        Text(text = "Aurora Mail")
      }) as @Composable () -> Unit

  internal val `lambda$1735393688`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      1735393688, false, @Composable fun RowScope.() {
        Text(text = "OK")
      }).composable()

  internal val `lambda$-1237274619`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1237274619, false, @Composable fun RowScope.() {
        Text(text = "Cancel")
      }).composable()

  internal val `lambda$-180543417`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -180543417, false, @Composable fun RowScope.() {
        Text(text = "Move to Trash")
      }).composable()

  /**
   * This second Cancel label differs from the earlier one only by its 11.sp size. The two entries
   * are not interchangeable.
   */
  internal val `lambda$-1294675106`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1294675106, false, @Composable fun RowScope.() {
        Text(text = "Cancel", fontSize = 11.sp)
      }).composable()
}

/**
 * The Compose compiler already keeps each lambda above as a ComposableLambda singleton, so it is used as it is rather
 * than wrapped in a second one.
 */
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any) = block as ComposableLambda

/**
 * A ComposableLambda implements every function arity, and Kotlin's checked cast to a function type reads the first
 * one (two), so the RowScope lambdas are cast unchecked to the declared type.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> ComposableLambda.composable(): T = this as T
