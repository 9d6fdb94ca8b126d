/*
 * Exposes whether something is connected as a read-only flag.
 */
package app.protocol

interface Connectable {
    val isConnected: Boolean
}
