package tv.vhx.api.models

/**
 * Base of the plain response models that Gson fills.
 */
abstract class JSONModel
