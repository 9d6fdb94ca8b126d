package app.setting

import java.util.zip.DataFormatException

/** A setting image that holds no setting (its length field is empty). */
class ThSettingException(message: String) : DataFormatException(message)
