/*
 * Builds one row per member for the current user; removal rights come from isCreator, so an empty
 * self never counts as the creator.
 */
package org.zalnonix.app.ui

/** 群成员行逻辑（纯函数）：创建者可移除除自己外的成员。 */
object Members {
    /** 是否群创建者（self 为空返回 false，不误判）。 */
    fun isCreator(self: String, creator: String): Boolean =
        self.isNotEmpty() && self == creator

    /** 每个成员对当前用户是否可移除：仅创建者为 true，且不含自己。 */
    fun rows(members: List<String>, self: String, creator: String): List<MemberRow> {
        val canRemove = isCreator(self, creator)
        return members.map { u -> MemberRow(u, removable = canRemove && u != self) }
    }
}
