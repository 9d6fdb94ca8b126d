/*
 * Exposes whether something is available as a read-only flag.
 */
package app.protocol

interface Availability {
    val isAvailable: Boolean
}
