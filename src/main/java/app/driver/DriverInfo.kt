/*
 * Every query (name, copies, banding, options) builds a new driver instance through
 * config.createDriver, so nothing set on one instance carries over to the next. startPrint builds
 * one more, lets it register its options and selects the chosen values. It then calls writeJob
 * with an OutputSink that turns the driver's callbacks into this class's interfaces. The printer
 * side supplies a JobSender, and the job flows as nested callbacks: JobWriter for the streams,
 * Pages and PageWriter for each page, Bands and BandSink for each band.
 */
package app.driver

import android.content.Context
import android.graphics.Bitmap
import app.driver.config.DriverConfig
import app.driver.impl.BasePrintDriver
import app.driver.impl.DriverContext
import app.driver.impl.JobStarter
import app.driver.impl.OutputSink
import app.driver.impl.PageSource
import app.printing.ErrorCallback
import options.AttributeOption
import options.OptionRegistry
import util.LabelPair
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A driver chosen for a printer: the driver family (config) and the driver id in it, with the
 * make and model of the printer it was chosen for. It offers the driver's options and runs a
 * job through the driver: the driver writes its commands through a JobWriter that the printer
 * hands to its transport, page by page and band by band.
 */
class DriverInfo(
    private val config: DriverConfig,
    val id: String,
    private val make: String?,
    private val model: String?,
) {
    /** How the driver search matched it for the older printer screens (DriverType's order: 2 generic). */
    @JvmField
    var type = 0

    /** A new driver instance; each has its own option objects. */
    private fun createDriver(): BasePrintDriver = config.createDriver(id, model)

    fun make(): String? = make

    fun model(): String? = model

    /**
     * A new wrapper over the same config on each call.
     */
    fun family(): Family = Family(config)

    fun deviceModel(): DeviceModel = DeviceModel(make, model)

    /** The driver's own name, as the printer settings show it. */
    fun getName(): String = createDriver().description

    fun getDriverName(): String = getName()

    /**
     * Like getName and supportsBanding, this answers from a freshly built driver.
     */
    fun needsSoftwareCopies(): Boolean = createDriver().needsSoftwareCopies()

    /** Whether the driver takes a page in bands rather than whole. */
    fun supportsBanding(): Boolean = createDriver().usesStripes()

    /** Each option the driver offers: its values, and the one selected by default. */
    fun optionPairs(context: Context): List<LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue?>> =
        registerOptions(context).map { LabelPair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue?>(it.options, it.selected) }

    private fun registerOptions(context: Context): List<AttributeOption<*>> {
        // A Recording rather than a plain registry, so the options come back as a list in
        // registration order.
        val registry = Recording()
        createDriver().registerOptions(context, registry)
        return registry.all
    }

    /** Keeps the registration order, which is the order the options are shown in. */
    private class Recording : OptionRegistry() {
        val all = ArrayList<AttributeOption<*>>()
        override fun register(option: AttributeOption<*>) {
            // super keeps the OptionRegistry's own registration; the list only adds the order.
            super.register(option)
            all.add(option)
        }
    }

    /**
     * Runs one job: the driver's options are set to the chosen values (matched by option value
     * class and name), then the driver writes the job through sender. sheets is the number of
     * pages the job sends, paperHeight the page height in points.
     */
    @Throws(IOException::class)
    fun startPrint(
        context: Context,
        errorCallback: ErrorCallback,
        chosen: List<*>,
        paperHeight: Int,
        sheets: Int,
        copies: Int,
        collate: Boolean,
        bidirectional: Boolean,
        directPort: Boolean,
        info: Any?,
        sender: JobSender,
    ) {
        // A fresh driver per job, so options selected here stay with this job.
        val driver = createDriver()
        val registry = OptionRegistry()
        val recording = Recording()
        // The driver registers into a Recording only to list its options. Each option is then
        // given its chosen value and registered into registry, the one the DriverContext carries.
        driver.registerOptions(context, recording)
        for (option in recording.all) {
            select(option, chosen)
            registry.register(option)
        }
        val dc = DriverContext(registry, paperHeight, sheets, copies, collate, bidirectional)
        // Each layer forwards to the next. The sink sends the job with a null format, and the
        // driver's job body gets the transport's streams. Every page the driver starts calls
        // pages.write once, and each band reaches the driver's callback with its row y and bitmap.
        driver.writeJob(context, errorCallback, dc, OutputSink { _, body ->
            sender.send(null, JobWriter { input, output, pages ->
                body.write(input, output, JobStarter { pageBody ->
                    pages.write(PageWriter { sequence, hasContent, bands ->
                        pageBody.write(sequence, hasContent, PageSource { callback ->
                            bands.write(BandSink { y, bitmap -> callback.write(y, bitmap) })
                        })
                    })
                })
            })
        })
    }

    private fun <T : AttributeOption.OptionValue> select(option: AttributeOption<T>, chosen: List<*>) {
        for (value in chosen) {
            if (value !is AttributeOption.OptionValue) continue
            // Matches on exact runtime class and name, e.g. a chosen value of the option's own
            // class named A4 selects that option's A4; a value of another class is passed over.
            option.options.firstOrNull { it.javaClass == value.javaClass && it.name == value.name }?.let {
                // The loop goes on after a match, so the last matching chosen value wins; with
                // none, the driver's default stays.
                option.selected = it
            }
        }
    }

    /** The driver family a driver belongs to; its id names the native pack it needs, if any. */
    class Family(private val config: DriverConfig) {
        /**
         * The config's name serves as the family id.
         */
        fun id(): String = config.name
    }

    /** The printer model a driver was chosen for. */
    class DeviceModel(private val make: String?, private val model: String?) {
        fun make(): String? = make
        fun name(): String? = model
    }

    /** Hands the job to the transport: format is what the job is, where the transport must say. */
    fun interface JobSender {
        fun send(format: OutputFormat?, writer: JobWriter)
    }

    /** Writes the job on the printer's streams; pages then writes each page. */
    fun interface JobWriter {
        fun writeJob(input: InputStream?, output: OutputStream, pages: Pages)
    }

    fun interface Pages {
        @Throws(IOException::class)
        fun write(pageWriter: PageWriter)
    }

    /** Writes one page, with its running number in the job, from the bands it is given. */
    fun interface PageWriter {
        @Throws(IOException::class)
        fun writePage(sequence: Int, hasContent: Boolean, bands: Bands)
    }

    fun interface Bands {
        @Throws(IOException::class)
        fun write(sink: BandSink)
    }

    /** Receives the bands of a page, top first, each with its top row in dots. */
    fun interface BandSink {
        @Throws(IOException::class)
        fun write(y: Int, bitmap: Bitmap)
    }
}
