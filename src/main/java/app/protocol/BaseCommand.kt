package app.protocol

import app.chunk.CbwCommandBuilder

/**
 * A command of a single exchange, done once its reply came. Over USB it goes out in a mass-storage
 * CBW, whose data length is the reply length the command expects (its commandCode).
 */
abstract class BaseCommand : BaseProtocol() {
    private val builder: CbwCommandBuilder by lazy { CbwCommandBuilder(this) }
    private var exchanged = false

    open val commandCode: Int = 0

    fun cbwBuilder(): CbwCommandBuilder = builder

    override val isDone: Boolean
        get() = exchanged

    override val isFirst: Boolean
        get() = !exchanged

    override fun next() {
        exchanged = true
    }

    override fun reset() {
        exchanged = false
    }
}
