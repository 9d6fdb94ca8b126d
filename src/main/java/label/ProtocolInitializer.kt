package label

import android.content.Context
import device.protocol.ProtocolSettings

/**
 * Sets up the command loop's settings when the driver starts (LabelDriver.init).
 */
class ProtocolInitializer private constructor() {

    fun initialize(context: Context) {
        ProtocolSettings.context = context
    }

    companion object {
        val instance: ProtocolInitializer by lazy { ProtocolInitializer() }
    }
}
