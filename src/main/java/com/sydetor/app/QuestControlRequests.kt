/*
 * Allows at most one in-flight control request, timed by an injected clock, and keeps one notice
 * per page. begin claims the slot, and complete releases it only for the matching id. isPending
 * expires a request after 20s, so every read also applies the timeout.
 */
package com.sydetor.app

/** Tracks a single in-flight control request and the notice shown per page. */
class QuestControlRequests(val clock: () -> Long) {
  private var sequence = 0L
  private var activeId = ""
  private var activePage = ""
  private var startedAt = 0L
  private val notices = mutableMapOf<String, String>()

  @Synchronized
  fun begin(page: String, action: String): String? {
    val pending = isPending()
    // Emergency actions and resume replace a pending request; the old id can then no longer
    // complete.
    if (pending && action !in setOf("estop", "pause", "stop", "resume")) return null
    if (pending) notices[activePage] = "暂停 / 急停优先处理；请刷新查看之前操作的结果"
    activeId = (++sequence).toString()
    activePage = page
    startedAt = clock()
    notices[page] = "正在处理…"
    return activeId
  }

  @Synchronized fun complete(id: String, message: String) {
    if (!isPending() || id != activeId || id.isEmpty()) return
    notices[activePage] = message.take(160)
    activeId = ""
  }

  @Synchronized
  fun isPending(): Boolean {
    if (activeId.isNotEmpty() && clock() - startedAt >= 20_000L) {
      notices[activePage] = "操作超时，结果尚未确认；请刷新设备状态"
      activeId = ""
    }
    return activeId.isNotEmpty()
  }
  @Synchronized fun notice(page: String): String {
    isPending()
    return notices[page].orEmpty()
  }
}
