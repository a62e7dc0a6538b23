/*
 * An IllegalStateException subtype that takes a message and is visible only inside this file.
 */
package uts.sdk.modules.ossNativeUpload

private class MissingFileException(message: String) : IllegalStateException(message)
