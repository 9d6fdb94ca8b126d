package app.label.setting

/**
 * The setting layout a builder writes (the file type at a setting's offset 2): 1 the first BLE
 * layout, 2 the second, which USB labels share.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class LabelModel
