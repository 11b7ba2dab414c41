package org.zalnonix.app.ui

/** mytg 应用页面。 */
enum class Page { WELCOME, SERVER, REGISTER, LOGIN, SETPW, UNLOCK, WIPED, MAIN }
