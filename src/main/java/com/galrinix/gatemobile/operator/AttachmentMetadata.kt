/*
 * Holds the name, MIME type and optional reported size of a picked file.
 */
package com.galrinix.gatemobile.operator

internal data class AttachmentMetadata(
  val filename: String,
  val mimeType: String,
  val sizeBytes: Long?,
)
