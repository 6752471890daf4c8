/*
 * Builds a device trust verdict from eight independent local checks that read well-known file
 * paths, Build fields, system properties and shell command output. assess runs every check in a
 * fixed order, keeps each TrustCheck, and adds one warning line per failed check. It then maps the
 * failure counts onto a RiskTier and logs the outcome. The object holds no state besides the log
 * tag, so calls can repeat freely. getSystemProperty returns an empty string on any failure, and
 * callers treat that as "no signal" rather than as a failure.
 */
package com.priretor.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import app.diagnostics.RiskTier
import app.diagnostics.TrustAssessment
import app.diagnostics.TrustCheck
import java.io.File

/**
 * Evaluates device trust tier based on system integrity checks.
 */
object TrustTierManager {

    private const val TAG = "TrustTier"

    /**
     * Always returns an assessment: each check handles its own exceptions and reports a pass or
     * fail instead of throwing. The checks list keeps call order, and warnings holds only the
     * failed ones, in that same order.
     */
    fun assess(context: Context): TrustAssessment {
        val checks = mutableListOf<TrustCheck>()
        val warnings = mutableListOf<String>()

        // Run all integrity checks
        val root = checkRoot()
        checks += root
        if (!root.passed) warnings += "Root access detected: ${root.detail}"

        val magisk = checkMagisk()
        checks += magisk
        if (!magisk.passed) warnings += "Magisk detected: ${magisk.detail}"

        val xposed = checkXposed(context)
        checks += xposed
        if (!xposed.passed) warnings += "Xposed framework detected: ${xposed.detail}"

        val bootloader = checkBootloader()
        checks += bootloader
        if (!bootloader.passed) warnings += "Bootloader unlocked: ${bootloader.detail}"

        val buildIntegrity = checkBuildKeys()
        checks += buildIntegrity
        if (!buildIntegrity.passed) warnings += "Non-release build: ${buildIntegrity.detail}"

        val debuggable = checkDebuggable(context)
        checks += debuggable
        if (!debuggable.passed) warnings += "Debuggable app: ${debuggable.detail}"

        val selinux = checkSELinux()
        checks += selinux
        if (!selinux.passed) warnings += "SELinux permissive: ${selinux.detail}"

        val emulator = checkEmulator()
        checks += emulator
        if (!emulator.passed) warnings += "Emulator detected: ${emulator.detail}"

        // Determine trust tier
        val criticalFailed = listOf(root, magisk, xposed).count { !it.passed }
        // The first three checks count as critical; the remaining five count only as integrity
        // failures.
        val integrityFailed = listOf(bootloader, buildIntegrity, debuggable, selinux, emulator).count { !it.passed }

        // Example: all critical checks pass, but the bootloader and emulator checks fail, giving
        // criticalFailed 0 and integrityFailed 2, so the tier is TIER_2. One failed critical check
        // yields TIER_3 whatever the other results are.
        val tier = when {
            criticalFailed > 0 -> RiskTier.TIER_3
            integrityFailed >= 2 -> RiskTier.TIER_2
            integrityFailed == 1 -> RiskTier.TIER_2
            else -> RiskTier.TIER_1
        }

        val assessment = TrustAssessment(tier, checks, warnings)
        // The summary is passed over total, for example "6/8 passed" when two checks fail.
        Log.i(TAG, "Trust assessment: ${tier.label} (${checks.count { it.passed }}/${checks.size} passed)")
        if (warnings.isNotEmpty()) {
            Log.w(TAG, "Warnings: ${warnings.joinToString("; ")}")
        }
        return assessment
    }

    private fun checkRoot(): TrustCheck {
        val suPaths = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/data/local/bin/su", "/data/local/xbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/su/bin/su", "/data/local/su"
        )

        // firstOrNull stops at the first existing path, so the detail names only that one.
        val found = suPaths.firstOrNull { path -> File(path).exists() }

        // Also try running 'which su'
        val whichFound = try {
            // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
            // Any non-blank output counts as a hit, and a missing which binary throws and yields
            // false.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val output = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            output.isNotEmpty()
        } catch (_: Exception) {
            false
        }

        // Check test-keys
        val buildTags = Build.TAGS
        val testKeys = buildTags?.contains("test-keys") == true

        // Both signals must be absent to pass; when both are present the detail reports the file
        // path.
        val passed = found == null && !whichFound
        val detail = when {
            found != null -> "su binary found at $found"
            whichFound -> "su command accessible via PATH"
            else -> "No root indicators found"
        }
        return TrustCheck("Root Access", passed, detail)
    }

    private fun checkMagisk(): TrustCheck {
        val magiskPaths = listOf(
            "/sbin/.magisk", "/data/adb/magisk",
            "/data/adb/modules", "/cache/magisk.log",
            "/data/adb/magisk.db"
        )
        val found = magiskPaths.firstOrNull { path -> File(path).exists() }

        // Known Magisk app package names
        val magiskPackages = listOf(
            "com.topjohnwu.magisk",
            "io.github.vvb2060.magisk"
        )

        val detail = when {
            found != null -> "Magisk files found at $found"
            else -> "No Magisk indicators found"
        }
        // Passes only when none of the listed paths exists.
        return TrustCheck("Magisk Detection", found == null, detail)
    }

    private fun checkXposed(context: Context): TrustCheck {
        val xposedPaths = listOf(
            "/system/lib/libxposed_art.so",
            "/system/framework/XposedBridge.jar",
            "/data/adb/lspd"
        )
        val found = xposedPaths.firstOrNull { path -> File(path).exists() }

        // Check for Xposed stack trace
        val stackHit = try {
            // A new Exception captures the current call stack without being thrown. Any frame
            // whose class name contains either substring, ignoring case, marks the check as
            // failed.
            val exception = Exception("Stack check")
            exception.stackTrace.any { element ->
                element.className.contains("xposed", ignoreCase = true) ||
                element.className.contains("lsposed", ignoreCase = true)
            }
        } catch (_: Exception) {
            false
        }

        val detail = when {
            found != null -> "Xposed files found at $found"
            stackHit -> "Xposed hooks detected in stack trace"
            else -> "No Xposed framework detected"
        }
        return TrustCheck("Xposed/LSPosed", found == null && !stackHit, detail)
    }

    private fun checkBootloader(): TrustCheck {
        val bootUnverified = try {
            val bootState = getSystemProperty("ro.boot.verifiedbootstate")
            // An empty value (property unset or unreadable) is not treated as unverified. Any
            // other non-"green" value, such as "orange", fails the check.
            bootState != "green" && bootState.isNotEmpty()
        } catch (_: Exception) {
            false
        }

        val oemUnlockAllowed = try {
            val oemUnlock = getSystemProperty("sys.oem_unlock_allowed")
            oemUnlock == "1"
        } catch (_: Exception) {
            false
        }

        // Only the boot state decides pass or fail; the OEM unlock flag changes only the detail
        // text.
        val passed = !bootUnverified
        val detail = when {
            bootUnverified -> "Verified boot state is not 'green' (unlocked or tampered)"
            oemUnlockAllowed -> "OEM unlock is enabled in developer options"
            else -> "Bootloader appears locked (verified boot: green)"
        }
        return TrustCheck("Bootloader Status", passed, detail)
    }

    private fun checkBuildKeys(): TrustCheck {
        val tags = Build.TAGS ?: ""
        val releaseKeys = tags.contains("release-keys")
        val testKeys = tags.contains("test-keys")
        // "release-keys" passes, and empty tags pass. "test-keys" without "release-keys" fails,
        // and any other tag string, such as "dev-keys", also fails.
        val passed = releaseKeys || (!testKeys && tags.isEmpty())

        val detail = when {
            testKeys -> "Build signed with test-keys (development/custom ROM)"
            releaseKeys -> "Build signed with release-keys (stock)"
            tags.isEmpty() -> "No build tags available"
            else -> "Build tags: $tags"
        }
        return TrustCheck("Build Integrity", passed, detail)
    }

    private fun checkDebuggable(context: Context): TrustCheck {
        // FLAG_DEBUGGABLE is a bit in the flags mask, so it is tested with a bitwise and rather
        // than equality.
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val detail = if (debuggable) "App is built in debug mode" else "Release build"
        return TrustCheck("Debug Mode", !debuggable, detail)
    }

    private fun checkEmulator(): TrustCheck {
        val indicators = listOf(
            Build.FINGERPRINT.contains("generic", ignoreCase = true),
            Build.MODEL.contains("Emulator", ignoreCase = true),
            Build.MODEL.contains("Android SDK", ignoreCase = true),
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true),
            Build.HARDWARE.contains("goldfish", ignoreCase = true),
            Build.HARDWARE.contains("ranchu", ignoreCase = true),
            Build.PRODUCT.contains("sdk", ignoreCase = true),
            Build.PRODUCT.contains("emulator", ignoreCase = true),
            File("/dev/qemu_pipe").exists(),
            File("/dev/goldfish_pipe").exists()
        )
        // Two indicators are needed. For example, a "generic" fingerprint alone scores 1 and
        // counts as physical, while adding "goldfish" hardware scores 2 and marks an emulator.
        val emulatorScore = indicators.count { it }
        val isEmulator = emulatorScore >= 2

        val detail = if (isEmulator) {
            "Emulator detected (${emulatorScore} indicators)"
        } else {
            "Physical device"
        }
        return TrustCheck("Physical Device", !isEmulator, detail)
    }

    private fun checkSELinux(): TrustCheck {
        val status = try {
            // Sources are tried in order: the boot property, then the sysfs enforce file ("1" or
            // "0"), then getenforce output. An exception in the property read or in the command
            // lands in the outer catch as "unknown".
            getSystemProperty("ro.boot.selinux").ifEmpty {
                // Try reading enforce status from /sys
                val enforce = try {
                    File("/sys/fs/selinux/enforce").readText().trim()
                } catch (_: Exception) { "" }
                when (enforce) {
                    "1" -> "Enforcing"
                    "0" -> "Permissive"
                    else -> Runtime.getRuntime().exec("getenforce").let { p ->
                        p.inputStream.bufferedReader().use { it.readText() }.also { p.destroy() }
                    }.trim()
                }
            }
        } catch (_: Exception) {
            "unknown"
        }

        // Reduce the raw status to Enforcing, Permissive or unknown
        val mode = when {
            // Matching ignores case and searches for a substring, so a raw value like "enforcing"
            // or "Enforcing\n" normalises to "Enforcing".
            status.contains("Enforcing", ignoreCase = true) -> "Enforcing"
            status.contains("Permissive", ignoreCase = true) -> "Permissive"
            else -> "unknown"
        }
        // "unknown" passes, so a device whose status cannot be read is not flagged.
        val passed = mode == "Enforcing" || mode == "unknown"
        return TrustCheck("SELinux", passed, "SELinux: $mode")
    }

    /**
     * Uses reflection because android.os.SystemProperties is not part of the public SDK. A null
     * result, a non-String result or any reflection failure all become "".
     */
    private fun getSystemProperty(key: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            method.invoke(null, key) as? String ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
