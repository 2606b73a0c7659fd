/*
 * Resolves controller key codes to command ids and builds the remapping menu. command checks the
 * fixed overrides first, then a saved id that is still in choices, then the default, then 0. next
 * steps a key to the following choice. entries labels each key row through command with the popup
 * off.
 */
package com.sydetor.app

/** VR 手柄按键可重新映射到 [choices] 中的功能。 */
class VrControllerMapping(private val saved: Map<Int, Int> = emptyMap()) {
    data class Command(val id: Int, val label: String)

    val choices = listOf(
        Command(0, "无操作"),
        Command(1, "播放 / 暂停"),
        Command(5, "显示 / 隐藏面板"),
        Command(2, "快进 10 秒"),
        Command(3, "后退 10 秒"),
        Command(4, "视角居中"),
        Command(9, "音量 +"),
        Command(10, "音量 −"),
        Command(30, "返回上级菜单"),
    )
    /**
     * Its insertion order sets the order of the mapping rows in entries.
     */
    val keys = linkedMapOf(
        110 to "左摇杆向左",
        111 to "左摇杆向右",
        114 to "右摇杆向左",
        115 to "右摇杆向右",
        112 to "左摇杆向上",
        113 to "左摇杆向下",
        116 to "右摇杆向上",
        117 to "右摇杆向下",
        100 to "左手 X",
        101 to "右手 A",
        102 to "左手 Y",
        103 to "右手 B",
    )
    private val defaults = mapOf(
        100 to 5,
        101 to 1,
        102 to 4,
        103 to 30,
        110 to 3,
        111 to 2,
        112 to 0,
        113 to 0,
        114 to 0,
        115 to 0,
        116 to 9,
        117 to 10,
    )

    /** 按键 104 永远用于显示 / 隐藏面板,不可被改绑;保存的映射只有仍在 [choices] 中时才生效。 */
    fun command(key: Int, popup: Boolean): Int = when {
        key == 104 -> 5
        /**
         * With the popup open, stick up on either side yields 20 and stick down yields 21, ahead
         * of any saved or default binding.
         */
        popup && (key == 112 || key == 116) -> 20
        popup && (key == 113 || key == 117) -> 21
        else -> saved[key]?.takeIf { id -> choices.any { it.id == id } } ?: defaults[key] ?: 0
    }

    /**
     * Example: key 101 defaults to 1 at index 1, so next returns 5; id 30, the last choice, wraps
     * to index 0 and returns 0.
     */
    fun next(key: Int): Int =
        choices[(choices.indexOfFirst { it.id == command(key, false) } + 1) % choices.size].id

    fun entries(): List<VrMenuEntry> = listOf(
        VrMenuEntry(
            id = "notice:trigger",
            label = "点击切换映射；向下滚动查看全部。扳机点选，左菜单键唤醒面板。",
            enabled = false,
            kind = VrMenuKind.NOTICE,
        ),
    ) + keys.map { (key, name) ->
        VrMenuEntry(
            id = "mapping:$key",
            label = "$name · ${choices.first { it.id == command(key, false) }.label}",
        )
    } + VrMenuEntry(id = "mapping:reset", label = "恢复默认映射")
}
