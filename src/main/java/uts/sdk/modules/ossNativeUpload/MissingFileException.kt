/*
 * An IllegalStateException subtype that takes a message and is visible inside this module.
 */
package uts.sdk.modules.ossNativeUpload

internal class MissingFileException(message: String) : IllegalStateException(message)
