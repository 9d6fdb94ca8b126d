package app.protocol

import app.chunk.CbwCommandBuilder

/**
 * A command of a single exchange. Over USB it goes out in a mass-storage CBW, whose data length is
 * the reply length the command expects (its commandCode).
 */
abstract class BaseCommand : BaseProtocol() {
    private val builder: CbwCommandBuilder by lazy { CbwCommandBuilder(this) }

    open val commandCode: Int = 0

    fun cbwBuilder(): CbwCommandBuilder = builder
}
