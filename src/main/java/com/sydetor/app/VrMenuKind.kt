/*
 * How a menu entry is drawn and laid out: a button, a one-knob slider, a two-handle range, a
 * section header or a wrapped notice line.
 */
package com.sydetor.app

enum class VrMenuKind { BUTTON, SLIDER, RANGE, SECTION, NOTICE }
