package emoji

import android.graphics.Typeface
import java.nio.ByteBuffer

/** emoji2's metadata repository (emoji2 is not served): the emoji typeface and its metadata. */
class MetadataRepo(val typeface: Typeface, val metadata: ByteBuffer)
