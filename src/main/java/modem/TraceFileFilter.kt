package modem

import java.io.File
import java.io.FileFilter

/**
 * Accepts modem trace files: *.tmp files or names containing data.muxz.
 */
class TraceFileFilter : FileFilter {
    /**
     * Directories are rejected even when their names match.
     */
    override fun accept(f: File): Boolean =
        f.isFile && (f.name.endsWith(".tmp") || f.name.contains("data.muxz", false))
}
