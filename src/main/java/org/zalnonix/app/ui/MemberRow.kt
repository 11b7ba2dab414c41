package org.zalnonix.app.ui

/** 群成员一行的展示语义（纯数据，无 UI 依赖）。 */
data class MemberRow(val username: String, val removable: Boolean)
