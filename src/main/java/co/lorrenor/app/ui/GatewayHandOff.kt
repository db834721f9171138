/*
 * Pairs a url string with a ref string in one immutable value.
 */
package co.lorrenor.app.ui

data class GatewayHandOff(val url: String, val ref: String)
