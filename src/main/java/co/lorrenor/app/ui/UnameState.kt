/*
 * Lists the states a username availability check can be in.
 */
package co.lorrenor.app.ui

enum class UnameState { Idle, Checking, Free, Taken, Invalid }
