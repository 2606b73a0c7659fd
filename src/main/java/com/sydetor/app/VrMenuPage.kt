/*
 * The pages of the in-headset menu. MAIN is the bare transport bar; the others are grouped in
 * sections by VrHudLayout.parentPageOf. title heads the page's popup and its feedback line.
 */
package com.sydetor.app

enum class VrMenuPage(val title: String) {
    MAIN(""),
    FORMAT("视频格式"),
    SCREEN("位置 / 比例"),
    STEREO("立体调整"),
    ADVANCED("画质"),
    AUDIO("音轨 / 字幕"),
    VOLUME("音量 / 增益"),
    PLAYBACK("播放偏好"),
    CONTROLLERS("手柄映射"),
    INFO("诊断信息"),
    DEVICES("设备连接"),
    DEVICE_USB("USB 有线"),
    DEVICE_BLE("蓝牙"),
    DEVICE_WIFI("WiFi"),
    OSR("OSR · 轴控制"),
    OSR_FILL("补轴"),
    OSR_STATUS("轴状态"),
    ENHANCER("增强器"),
    ENHANCER_MANUAL("手动操作"),
    ENHANCER_ADVANCED("进阶参数"),
}
