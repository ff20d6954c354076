// Stands in for com.torrofen.scanning.sane.Sane, the JNI binding of the native SANE library of the
// scan pack (lib_sane), which is not part of this build: only the calls the scan screen makes. As
// with the native library, init needs the pack's library file (lib/libsanejni.so in the pack's
// folder); scanners are then reached over the SANE network protocol (SaneNet) at the hosts of the
// pack's net.conf. Each call runs off the main thread; one device is open at a time. A scan writes
// its page as a JPEG file.
package com.torrofen.scanning.sane

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object Sane {

    class Device(val name: String, val vendor: String, val model: String, val type: String)

    class Range(val min: Any, val max: Any, val quant: Any)

    /** An option with its value as Boolean, Int, Double or String (null for groups and buttons). */
    class Option(
        val index: Int,
        val name: String?,
        val title: String?,
        val desc: String?,
        val type: Int,
        val unit: Int,
        val size: Int,
        val enabled: Boolean,
        val value: Any?,
        val constraintType: Int,
        val constraintRange: Range?,
        val constraintList: List<Any>?,
    )

    private var hosts: List<String>? = null
    private var device: SaneNet? = null

    /** 0 when the library is ready. */
    suspend fun init(libDir: String, cacheDir: String, debug: Boolean): Int = withContext(Dispatchers.IO) {
        if (!File(libDir, "lib/libsanejni.so").isFile) {
            throw UnsatisfiedLinkError("$libDir/lib/libsanejni.so not found")
        }
        hosts = SaneNet.hosts(libDir)
        0
    }

    /** The status and the scanners found. */
    suspend fun getDevices(): Pair<Int, List<Device>> = withContext(Dispatchers.IO) {
        val found = SaneNet.devices(hosts ?: emptyList())
        if (found == null) Pair(SaneNet.STATUS_IO_ERROR, emptyList())
        else Pair(0, found.map { Device(it[0], it[1], it[2], it[3]) })
    }

    suspend fun openDevice(device: Device): Int = withContext(Dispatchers.IO) {
        this@Sane.device?.close()
        this@Sane.device = SaneNet.open(device.name)
        if (this@Sane.device == null) SaneNet.STATUS_IO_ERROR else 0
    }

    suspend fun closeDevice() = withContext(Dispatchers.IO) {
        device?.close()
        device = null
    }

    suspend fun exit() = withContext(Dispatchers.IO) {
        closeDevice()
        hosts = null
    }

    /** The status and the open device's options. */
    suspend fun getOptions(): Pair<Int, List<Option>> = withContext(Dispatchers.IO) {
        val net = device ?: return@withContext Pair(SaneNet.STATUS_INVAL, emptyList<Option>())
        try {
            Pair(0, readOptions(net))
        } catch (e: java.io.IOException) {
            Pair(SaneNet.STATUS_IO_ERROR, emptyList<Option>())
        }
    }

    /** Sets an option's value; answers the status and the options as they are then. */
    suspend fun setOption(option: Option, value: Any): Pair<Int, List<Option>> = withContext(Dispatchers.IO) {
        val net = device ?: return@withContext Pair(SaneNet.STATUS_INVAL, emptyList<Option>())
        try {
            val words = when (value) {
                is Boolean -> intArrayOf(if (value) 1 else 0)
                is Int -> intArrayOf(value)
                is Double -> intArrayOf(Math.round(value * 65536).toInt())
                else -> null
            }
            val status = net.control(option.index, 1, words ?: value.toString())[0] as Int
            Pair(status, readOptions(net))
        } catch (e: java.io.IOException) {
            Pair(SaneNet.STATUS_IO_ERROR, emptyList<Option>())
        }
    }

    /**
     * Scans one page into a JPEG file at path; onProgress (called in the caller's context) gets the
     * percentage read and answers true to stop. Answers the status, the width and the height (0 and
     * no file when stopped).
     */
    suspend fun startScan(path: String, onProgress: (Int) -> Boolean): Triple<Int, Int, Int> {
        val caller = coroutineContext
        return withContext(Dispatchers.IO) {
            val net = device ?: return@withContext Triple(SaneNet.STATUS_INVAL, 0, 0)
            try {
                var told = -1
                val frame = net.scan { expected, received ->
                    val percent = if (expected > 0) (received.toLong() * 100 / expected).toInt() else 0
                    // The caller hears of each new percentage, in its own context.
                    told == percent || !runBlocking(caller.minusKey(Job)) { onProgress(percent) }.also { told = percent }
                }
                val image = net.image(frame)
                SaneNet.writeJpeg(image, path)
                Triple(0, image.width, image.height)
            } catch (e: SaneNet.SaneException) {
                // A scan the caller stopped is no error; it leaves no page.
                Triple(if (e.status == SaneNet.STATUS_CANCELLED) 0 else e.status, 0, 0)
            } catch (e: java.io.IOException) {
                Triple(SaneNet.STATUS_IO_ERROR, 0, 0)
            }
        }
    }

    private fun readOptions(net: SaneNet): List<Option> {
        val options = ArrayList<Option>()
        val descriptors = net.descriptors()
        // Option 0 is the count of options, not a setting.
        for (i in 1 until descriptors.size) {
            val d = descriptors[i] ?: continue
            val enabled = d.cap and SaneNet.CAP_INACTIVE == 0
            val value = if (!enabled || d.type >= SaneNet.TYPE_BUTTON) null
            else (net.control(i, 0, null)).let { if (it[0] == 0) valueOf(d.type, it[1]) else null }
            options.add(
                Option(
                    i, d.name, d.title, d.desc, d.type, d.unit, d.size, enabled, value, d.constraintType,
                    d.range?.let { Range(number(d.type, it[0]), number(d.type, it[1]), number(d.type, it[2])) },
                    d.words?.map { number(d.type, it) } ?: d.strings,
                )
            )
        }
        return options
    }

    private fun valueOf(type: Int, read: Any?): Any? = when {
        read is String -> read
        read is IntArray && read.isNotEmpty() -> if (type == SaneNet.TYPE_BOOL) read[0] != 0 else number(type, read[0])
        else -> null
    }

    private fun number(type: Int, word: Int): Any = if (type == SaneNet.TYPE_FIXED) word / 65536.0 else word
}
