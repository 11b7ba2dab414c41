/*
 * Fixed set of five sub-page identifiers, NONE among them.
 */
package org.zalnonix.app.ui

enum class SubPage { NONE, NEWCHAT, NEWGROUP, DEVICES, SETTINGS }
