package nfc

import android.content.Context
import android.nfc.NfcAdapter
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSettingReader
import com.quadaria.label.driver.label.LabelSettingRecyclableReader
import com.quadaria.label.driver.label.LabelSettingWriter
import com.quadaria.label.driver.label.LabelStatusManager
import com.quadaria.label.driver.label.ModeException
import label.BaseDevice

/**
 * The NFC device: the phone's NFC adapter. It keeps the state Device gives every channel (mode,
 * lock, listener); no tag reaches it, so an operation on a label it has not locked throws
 * LockException, and one on a label it has locked finds no tag to talk to (ModeException).
 */
class NfcDevice : BaseDevice(Device.TYPE_NFC) {
    private var nfcAdapter: NfcAdapter? = null

    override val isEnabled: Boolean
        get() = nfcAdapter?.isEnabled == true

    override fun initContext(context: Context) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context)
    }

    private fun noTag(label: Label): Nothing {
        requireLocked(label)
        throw ModeException("no NFC tag of label ${label.getId()} is in range")
    }

    override fun getLabelStatusManager(label: Label): LabelStatusManager = noTag(label)

    override fun getLabelSettingReader(label: Label, readPassword: String): LabelSettingReader = noTag(label)

    override fun getLabelSettingRecyclableReader(label: Label, readPassword: String): LabelSettingRecyclableReader = noTag(label)

    override fun getLabelSettingWriter(label: Label, writePassword: String): LabelSettingWriter = noTag(label)
}
