package com.eltevel

import java.util.LinkedList

object AdBlockerStack {
    var stack = LinkedList<Boolean>();

    fun shouldShow(): Boolean? {
        return stack.peekFirst();
    }

    fun consume(): Boolean {
        val result = stack.pollFirst();
        // Refilling as soon as the last turn is taken makes the configured pattern repeat, so with
        // "10" the turns run true, false, true, false.
        if (stack.isEmpty()) {
            refresh()
        }
        return result;
    }

    // Each '1' in the configuration marks a turn on which the full ad is shown.
    fun refresh(configuration: String = Config.fullAdConfiguration) {
        stack.clear();
        configuration.toCharArray().forEach {
            stack.addLast(it == '1');
        }
    }
}
