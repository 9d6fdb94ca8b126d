package com.quadaria.label.driver.label

/** A setting value outside what the label accepts. */
class OutOfEffectException(message: String) : Exception(message)

/** No page of the label's memory is left for a new setting. */
class LabelSettingOverFlowException(message: String) : Exception(message)

/** The device is locked to another label, or to none when an operation needs one. */
class LockException(message: String) : Exception(message)

/** The device is not in the mode an operation needs. */
class ModeException(message: String) : Exception(message)
