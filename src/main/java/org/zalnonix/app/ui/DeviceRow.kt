/*
 * Pairs a device id with a flag marking whether it is the current one.
 */
package org.zalnonix.app.ui

data class DeviceRow(val deviceId: String, val current: Boolean)
