package com.evbenia.meshenginelib.log

/** Log levels in ascending order; loggers print a message when its level is at or above the current one. */
enum class Level { VERBOSE, DEBUG, INFO, WARN, ERROR }
