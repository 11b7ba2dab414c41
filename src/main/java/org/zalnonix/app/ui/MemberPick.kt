/*
 * Pure logic for choosing group members by username from comma-separated input; every list
 * function returns a new list and leaves the caller's selection unchanged.
 */
package org.zalnonix.app.ui

/** 成员选择（按用户名）的纯逻辑：逗号分隔的最后一段作为搜索词；
 *  collect 把已选与可能仍在输入的成员一起收集。 */
object MemberPick {
    /**
     * No trimming is done: for "ann, bo" the search term is " bo", and text without a comma is
     * returned whole.
     */
    fun lastSegment(text: String): String = text.substringAfterLast(',')

    /** 把逗号输入的名字拆成去空白、小写、非空、去重的列表。 */
    fun typedNames(text: String): List<String> {
        val out = mutableListOf<String>()
        for (part in text.split(',')) {
            val name = part.trim().lowercase()
            if (name.isNotEmpty() && name !in out) out.add(name)
        }
        return out
    }

    /** 已选（去重）加上输入框里的名字；某个输入名字已是已选用户名的一部分时不再重复加入。 */
    fun collect(selected: List<String>, text: String): List<String> {
        val out = ArrayList(selected.distinct())
        for (name in typedNames(text)) {
            // The check is containment, not equality: typed "al" is dropped when "alice" is
            // already in the list.
            if (out.none { it.contains(name) }) out.add(name)
        }
        return out
    }

    /** [typedNames] 里不在 [selected] 中、也不满足 [excluded] 的，并入已选。 */
    fun commitTyped(selected: List<String>, text: String, excluded: (String) -> Boolean = { false }): List<String> {
        val out = selected.toMutableList()
        for (name in typedNames(text)) if (name !in out && !excluded(name)) out.add(name)
        return out
    }

    fun toggle(selected: List<String>, username: String): List<String> =
        if (username in selected) selected - username else selected + username
}
