/*
 * Declares a native init entry point that receives a ClassLoader.
 */
package com.sydetor.app

object JniCache {
  @JvmStatic
  external fun init(classLoader: ClassLoader)
}
