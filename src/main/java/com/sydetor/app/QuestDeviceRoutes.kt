/*
 * Holds a nullable route set, and @Volatile makes writes visible across threads.
 */
package com.sydetor.app

class QuestDeviceRoutes {
  @Volatile var routes: Set<String>? = null
}
