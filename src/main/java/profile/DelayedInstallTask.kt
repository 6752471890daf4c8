package profile

import android.content.Context
import androidx.profileinstaller.ProfileInstaller
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * ProfileInstallerInitializer's delayed task (its writeInBackground is private): kind 0 writes the
 * app's baseline profile on a one-thread background executor.
 */
class DelayedInstallTask(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
            .execute { ProfileInstaller.writeProfile(context) }
    }
}
