package label

import android.content.Context
import com.quadaria.label.driver.jni.THDecoder

/**
 * Readies the protocol layer when the driver starts (LabelDriver.init): binds the native decoder of
 * recorded samples, so a missing th-decoder library shows then rather than at the first read.
 */
class ProtocolInitializer private constructor() {

    fun initialize(context: Context) {
        THDecoder.get()
    }

    companion object {
        val instance: ProtocolInitializer by lazy { ProtocolInitializer() }
    }
}
