package emoji

import java.nio.ByteBuffer

/** emoji2's metadata reader (emoji2 is not served): the font file's buffer is kept as the metadata. */
object MetadataListReader {
    fun read(buffer: ByteBuffer): ByteBuffer = buffer
}
