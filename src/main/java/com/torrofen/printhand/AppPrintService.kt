/*
 * Exposes the app's printers to the Android print framework and runs system print jobs through the
 * app's own printer pipeline. The discovery session reports every app printer, matching framework
 * ids to printers by comparing the id's localId with the printer name. When the framework tracks a
 * printer, the session connects to it, loads its options, caches them in capabilitiesByPrinter and
 * turns them into framework capabilities. A queued job is checked, its document is copied to a
 * cache file, and its attributes are mapped back onto the cached options before printing.
 * Cancellations are recorded in cancelledJobs, which the print callback reads on each call.
 */
package com.torrofen.printhand

import android.app.PendingIntent
import android.os.Build
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintJobId
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import com.torrofen.printhand.helpers.PrinterManagerHelper
import constraints.applyConstraint
import constraints.findConstraint
import app.print.layout.DriverCatalog
import app.print.layout.PrinterDriverDocument
import app.driver.DriverInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import util.LabelPair
import options.AttributeOption
import options.ColorModeAttribute
import options.DuplexAttribute
import options.MediaList
import options.ResolutionList
import app.core.Printer
import app.printing.PrinterMatcher
import app.printing.PreviewRenderer
import app.printing.PrintStatus
import document.DocumentRenderer
import resources.Drawables
import resources.Strings
import app.diagnostics.PrintOptionLabels.detailFor
import app.diagnostics.PrintOptionLabels.optionLabel as getPaperLabel
import app.diagnostics.PrintOptionLabels.optionLabel as getResolutionLabel
import app.diagnostics.PrintOptionLabels.jobTitle

/**
 * Coroutines started here run on a MainScope, so framework calls such as setStatus and complete
 * are made on the main thread; the scope is cancelled in onDestroy.
 */
class AppPrintService:PrintService() {

    /**
     * Inner, so it can reach the service's printers, scope and printerManager.
     */
    inner class DiscoverySession:PrinterDiscoverySession(){
        override fun onStartPrinterDiscovery(priorityList: List<PrinterId>){
            val printers=getPrinters()
            val printerIds=printers.map(PrinterInfo::getId)
            // Keeps reported ids with no app printer of the same name; for example, if "A" and "B"
            // were reported and only "B" still exists, only A's id is removed.
            val removableIds=printerIds.mapNotNull{ id->
                id.takeIf{ this@AppPrintService.getPrinters().none{printer->printer.name==id.localId} }
            }
            removePrinters(removableIds)
            // Every current app printer is re-added with freshly built info, which replaces any
            // entry already reported under the same id.
            addPrinters(this@AppPrintService.getPrinters().map{it.buildPrinterInfo()})
        }
        override fun onValidatePrinters(printerIds: List<PrinterId>){
            // Ids without a matching app printer are skipped here, not removed.
            addPrinters(printerIds.mapNotNull{ printerId->
                this@AppPrintService.getPrinters().find{it.name==printerId.localId}?.buildPrinterInfo()
            })
        }
        override fun onStartPrinterStateTracking(printerId: PrinterId){
            // Capabilities are loaded in the background; an id with no matching printer gets no
            // update.
            this@AppPrintService.getPrinters().find{it.name==printerId.localId}?.let{printer->
                scope.launch{
                    loadCapabilities(this@AppPrintService,printer,printerId)
                }
            }
        }
        override fun onStopPrinterDiscovery() {}
        override fun onStopPrinterStateTracking(printerId: PrinterId) {}
        override fun onDestroy() {}
        /**
         * Suspends until the printer has connected and delivered its options, then reports the
         * printer as idle with capabilities, or as unavailable.
         */
        private suspend fun loadCapabilities(service:AppPrintService,printer:Printer,printerId:PrinterId){
            val capabilities=suspendCoroutine<List<Pair<List<AttributeOption.OptionValue>,AttributeOption.OptionValue>>?>{continuation->
                service.printerManager.connectPrinter(printer,{result->
                    if(result.succeeded){
                        // Each loaded option becomes a pair of all its allowed values and its
                        // default value; the code below picks options by the type of that default.
                        printer.loadOptions(service,{options->continuation.resume((options as List<LabelPair<List<AttributeOption.OptionValue>,AttributeOption.OptionValue>>).map{Pair(it.first(),it.second())})})
                    }else{
                        // A failed connection yields null, which marks the printer unavailable
                        // below.
                        continuation.resume(null)
                    }
                })
            }
            // Options are cached whenever the connection succeeded, even if no capabilities can be
            // built from them.
            val printerCapabilities=capabilities?.let{options->
                capabilitiesByPrinter[printerId]=options
                val mediaSizes=ArrayList<PrintAttributes.MediaSize>()
                var defaultMediaSize:PrintAttributes.MediaSize?=null
                // Starting at Int.MAX_VALUE lets the first paper size set each margin; the four
                // variables come from destructuring the array.
                var (minLeft,minTop,minRight,minBottom)=IntArray(4){Int.MAX_VALUE}
                options.find{it.second is MediaList.MediaSize}?.let{(values,default)->
                    for(value in values!!){
                        // Paper sizes with a height of -1 are left out of both the size list and
                        // the margin minimums.
                        if(value is MediaList.MediaSize&&value.height!=-1){
                            // Paper sizes are in points, the print framework expects mils
                            val size=PrintAttributes.MediaSize(value.name,getPaperLabel(value,service),value.width*1000/72,value.height*1000/72)
                            mediaSizes.add(size)
                            // Default matching is by identity with the option's default object,
                            // not by equality.
                            if(value===default){
                                defaultMediaSize=size
                            }
                            // Each margin is the smallest over all listed sizes; with left margins
                            // of 18 and 12 points, minLeft ends as 12*1000/72 = 166 mils.
                            minLeft=Math.min(minLeft,value.leftMargin*1000/72)
                            minTop=Math.min(minTop,value.topMargin*1000/72)
                            minRight=Math.min(minRight,value.rightMargin*1000/72)
                            minBottom=Math.min(minBottom,value.bottomMargin*1000/72)
                        }
                    }
                }
                // No usable paper size means no capabilities, and the printer is then reported
                // unavailable.
                if(mediaSizes.isEmpty()){
                    null
                }else{
                    val builder=PrinterCapabilitiesInfo.Builder(printerId)
                    for(size in mediaSizes){
                        // Exactly one size is flagged as default: the one matching the option
                        // default, or else the first size listed.
                        builder.addMediaSize(size,size===(defaultMediaSize?:mediaSizes.first()))
                    }
                    builder.setMinMargins(PrintAttributes.Margins(minLeft,minTop,minRight,minBottom))
                    // The resolution id is the value name, so a job's resolution can be matched
                    // back to the same value when printing.
                    options.find{it.second is ResolutionList.Resolution}?.let{(values,default)->
                        for(value in values!!){
                            if(value is ResolutionList.Resolution){
                                builder.addResolution(PrintAttributes.Resolution(value.name,getResolutionLabel(value,service),value.xDpi,value.yDpi),value===default)
                            }
                        }
                    }
                    var colorModes=0
                    var defaultColorMode=0
                    options.find{it.second is ColorModeAttribute.Value}?.let{(values,default)->
                        for(value in values!!){
                            // Values whose id is neither "gray" nor "color" map to 0 and add
                            // nothing to the mask.
                            val mode=when((value as ColorModeAttribute.Value).id){
                                "gray"->PrintAttributes.COLOR_MODE_MONOCHROME
                                "color"->PrintAttributes.COLOR_MODE_COLOR
                                else->0
                            }
                            colorModes=colorModes or mode
                            if(value===default){
                                defaultColorMode=mode
                            }
                        }
                    }
                    // Without a color mode beyond monochrome, offer both with color as default
                    if(colorModes==0||colorModes==PrintAttributes.COLOR_MODE_MONOCHROME){
                        // For example, a printer offering only "gray" ends with both modes and
                        // color as default, which replaces a gray default.
                        colorModes=PrintAttributes.COLOR_MODE_MONOCHROME or PrintAttributes.COLOR_MODE_COLOR
                        defaultColorMode=PrintAttributes.COLOR_MODE_COLOR
                    }
                    builder.setColorModes(colorModes,defaultColorMode)
                    var duplexModes=0
                    var defaultDuplexMode=0
                    options.find{it.second is DuplexAttribute.DuplexMode}?.let{(values,default)->
                        for(value in values!!){
                            // Each recognized name adds its framework bit; unrecognized names add
                            // 0.
                            val mode=when(value.name){
                                "None"->PrintAttributes.DUPLEX_MODE_NONE
                                "DuplexNoTumble"->PrintAttributes.DUPLEX_MODE_LONG_EDGE
                                "DuplexTumble"->PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                                else->0
                            }
                            duplexModes=duplexModes or mode
                            if(value===default){
                                defaultDuplexMode=mode
                            }
                        }
                    }
                    // Duplex modes are set only when at least one name was recognized.
                    if(duplexModes>0){
                        builder.setDuplexModes(duplexModes,defaultDuplexMode)
                    }
                    builder.build()
                }
            }
            // If the session no longer holds this printer, nothing is reported.
            getPrinters().find{it.id==printerId}?.let{printerInfo->
                addPrinters(listOf(PrinterInfo.Builder(printerInfo).apply{
                    printerCapabilities?.let{setCapabilities(it)}
                }.setStatus(if(printerCapabilities!=null){PrinterInfo.STATUS_IDLE}else{PrinterInfo.STATUS_UNAVAILABLE}).build()))
            }
        }
    }

    /**
     * Shared across service instances and keyed by framework ids; capabilitiesByPrinter is written
     * by loadCapabilities and read in printJobCoroutine.
     */
    companion object{
        val optionsByJob: MutableMap<PrintJobId, List<AttributeOption.OptionValue>> = mutableMapOf()

        val pendingJobs: MutableMap<PrintJobId, Any> = mutableMapOf()

        val capabilitiesByPrinter: MutableMap<PrinterId, List<Pair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>>> = mutableMapOf()
    }

    /**
     * The printer id's localId is the printer name, which is what every lookup in this class
     * compares against.
     */
    fun Printer.buildPrinterInfo():PrinterInfo{
        val builder=PrinterInfo.Builder(generatePrinterId(name),jobTitle(this,this@AppPrintService),PrinterInfo.STATUS_IDLE).apply{
            setDescription(detailFor(this@buildPrinterInfo,this@AppPrintService))
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                // Kinds 0 and 6 share an icon; any kind not listed gets the generic printer icon.
                setIconResourceId(when(kind){
                    0,6->Drawables.iconPrinterKind0
                    1->Drawables.iconPrinterKind1
                    3->Drawables.iconPrinterKind3
                    4->Drawables.iconPrinterKind4
                    5->Drawables.iconPrinterKind5
                    8->Drawables.iconPrinterKind8
                    11->Drawables.iconPrinterKind11
                    12->Drawables.iconPrinterKind12
                    else->Drawables.iconPrinter
                })
                // The name's hash code is the request code, so each printer gets its own
                // PendingIntent; from Android S on a mutability flag must be given explicitly.
                setInfoIntent(PendingIntent.getActivity(applicationContext,name.hashCode(),
                    PrinterActivity.createIntent(applicationContext,this@buildPrinterInfo,true),if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){PendingIntent.FLAG_MUTABLE}else{0}))
            }
        }
        return builder.build()
    }

    private fun getDriverName(driver:DriverInfo?)=app.getDriverKey(driver)
    private val premiumManager by lazy{(application as App).purchaseManager}
    /**
     * Jobs whose cancellation the framework has requested, read by the print callback in
     * printJobCoroutine.
     */
    private val cancelledJobs = mutableListOf<PrintJob>()
    private val scope=MainScope()
    private val printerManager by lazy{(applicationContext as App).documentEngine}
    private val driverStore by lazy{(applicationContext as App).libraryLoader}
    private val app by lazy{application as App}
    /**
     * toList takes a snapshot, so later changes to the manager's printers do not affect a lookup
     * in progress.
     */
    private fun getPrinters()=printerManager.printers.toList()
    override fun onCreatePrinterDiscoverySession():PrinterDiscoverySession{
        return DiscoverySession()
    }

    /**
     * A null driver name gives the "driver not loaded" text instead of a driver status.
     */
    private fun String?.toDriverName()=this?.let(driverStore::getStatusText)?:getString(Strings.driverNotLoaded)

    override fun onDestroy(){
        super.onDestroy()
        scope.cancel()
    }

    /**
     * The job is started at once; lookup is by printer name against the job's localId, and a
     * missing or unready printer fails the job.
     */
    override fun onPrintJobQueued(printJob:PrintJob){
        printJob.start()
        val printer=getPrinters().find{ it.name == printJob.info.printerId?.localId}
        if(printer!=null){
            if(!printer.isReady){
                AppLog.log(printer.name)

                AppLog.log(getPrinters().map{it.name}.toString())
                AppLog.report(IllegalStateException("Printer not configured"))

                printJob.fail(getString(Strings.printerNotConfigured))

                return
            }else{
                val currentDriver = printer.printerInfo
                val currentDriverName = getDriverName(currentDriver)

                // The driver is acceptable when the printer has no driver key, or its driver is up
                // to date or bundled.
                val ok = currentDriverName == null || driverStore.isUpToDate(currentDriverName) || driverStore.isBundled(currentDriverName)
                // Without premium only kinds 11, 5 and 8 may print; for example a kind 3 printer
                // is blocked.
                val forbidden = !premiumManager.isPremium && printer.kind !in arrayOf(11, 5, 8)
                // Kind 11 printers also need an entry in pendingJobs for this job before they can
                // print.
                val needsConfig = printer.kind == 11 && pendingJobs[printJob.id] == null

                if (!ok || forbidden || needsConfig) {
                    // These cases block the job instead of failing it.
                    printJob.block(getString(Strings.printJobBlocked))
                    return
                }

                scope.launch {
                    printJobCoroutine(printer,printJob)
                }

                return
            }
        }else{
            printJob.fail(getString(Strings.printerNotConfigured))

            return
        }
    }

    private suspend fun printJobCoroutine(printer: Printer, printJob: PrintJob){
        // An outdated driver is installed first and the coroutine resumes with the install
        // callback's non-null result; a printer without a driver key counts as ready.
        val driverVersion = getDriverName(printer.printerInfo)?.let { driverName ->
                driverStore.isUpToDate(driverName)||
                        suspendCoroutine { continuation ->
                            driverStore.install(driverName, { _, processed -> processed?.run(continuation::resume) })
                        }
            } ?: true

        if(!driverVersion){
            printJob.fail(getDriverName(printer.printerInfo).toDriverName())
            return
        }

        val document:ParcelFileDescriptor=printJob.document.data!!
        val fileDescriptor=document.fileDescriptor

        val (file,exception)=withContext(Dispatchers.IO){
            try{
                // The document is copied on the IO dispatcher to a time-stamped file in the
                // external cache, so it can be read after the framework's descriptor is released.
                val file= File(externalCacheDir,"print_service_${System.currentTimeMillis()}")
                FileInputStream(fileDescriptor).use{input->
                    FileOutputStream(file).use{output->
                        input.copyTo(output)
                    }
                }
                file to null
            }catch(e:IOException){
                null to e
            }
        }

        // The exception is only logged here; the job fails below because no file was produced.
        exception?.let{
            AppLog.log(printJob.document.info.name)
            AppLog.report(it)
        }

        if(file==null){
            printJob.fail(getString(Strings.documentNotRead))
            return
        }

        val printDocument=RenderedPrintDocument(file)
        // Orientation comes from the job's chosen media size, which must be set.
        printDocument.getSettings().setOrientation(if(printJob.info.attributes.mediaSize!!.isPortrait){"orientation_portrait"}else{"orientation_landscape"})

        val capabilities=capabilitiesByPrinter[printJob.info.printerId]?:emptyList()
        val jobOptions=optionsByJob[printJob.id]?:emptyList()
        // Prefer the value matching the job's attributes, then a value of the same kind chosen for the job
        val queue=capabilities.map{(values,default)->
            val id=when(default){
                is MediaList.MediaSize->printJob.info.attributes.mediaSize?.id
                is ResolutionList.Resolution->printJob.info.attributes.resolution?.id
                is ColorModeAttribute.Value->when(printJob.info.attributes.colorMode){
                    PrintAttributes.COLOR_MODE_MONOCHROME->"gray"
                    PrintAttributes.COLOR_MODE_COLOR->"color"
                    else->null
                }
                is DuplexAttribute.DuplexMode->when(printJob.info.attributes.duplexMode){
                    PrintAttributes.DUPLEX_MODE_NONE->"None"
                    PrintAttributes.DUPLEX_MODE_LONG_EDGE->"DuplexNoTumble"
                    PrintAttributes.DUPLEX_MODE_SHORT_EDGE->"DuplexTumble"
                    else->null
                }
                else->null
            }
            id?.let{selectedId->values.find{it.name==selectedId}}
                ?:jobOptions.find{it.javaClass==default.javaClass}
                ?:default
        }.toMutableList()
        // A constraint found among the capabilities may adjust the chosen values in place before
        // printing.
        findConstraint(capabilities)?.let{applyConstraint(queue,it)}

        // The coroutine stays suspended until the matcher receives a non-null result.
        val response=suspendCoroutine<PrintStatus>{continuation->
            printer.print(this,"print_service",printDocument,queue,printJob.info.copies,true,pendingJobs[printJob.id],
                Printer.buildOptionsSummary(printJob.info.copies,true,if(printJob.info.pages!=null){3}else{0},
                    printJob.info.pages?.let{pages->!(pages.size==1&&pages[0]==PageRange.ALL_PAGES)}?:false,0,false,1),
                object:PrinterMatcher{
                    // Progress is reported only from Android N on; for page 1 (zero-based) at 50%
                    // of a 4-page document the progress is (1+0.5)/4 = 0.375 and the status shows
                    // page 2.
                    override fun matches(page:Int?,progress:Int?,result:PrintStatus?,count:Int?):Boolean{
                        if(page!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            scope.launch{
                                printJob.setStatus(if(progress!!>0){
                                    getString(Strings.renderingPageProgress,page+1,progress)
                                }else{
                                    getString(Strings.renderingPage,page+1)
                                })
                                printJob.setProgress((page+progress.toFloat()/100)/printJob.document.info.pageCount)
                            }
                        }
                        if(result!=null){
                            // A non-null result must arrive only once, since resuming the same
                            // continuation twice throws.
                            continuation.resume(result)
                        }
                        // Tells the printer whether cancellation has been requested for this job.
                        return cancelledJobs.contains(printJob)
                    }
                })
        }
        // A response that neither succeeded nor failed leaves the job in its current state.
        if(response.succeeded){
            printJob.complete()
        }
        if(response.isFailed){
            printJob.fail(PrinterManagerHelper.describe(this,response))
        }
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob){
        // Recorded first so that the print callback sees the cancellation on its next call.
        cancelledJobs+=printJob
        printJob.cancel()
    }

    /**
     * Wraps the cached file in a PrinterDriverDocument rendered by DocumentRenderer, forwarding
     * content, options, id, type and rendering to it; getSettings exposes its settings so the
     * job's orientation can be set.
     */
    class RenderedPrintDocument(file:File):DriverCatalog(""){
        private val delegate=PrinterDriverDocument(DocumentRenderer(),file,"","")
        override fun getContent():AppLog.Options.Content?=delegate.getContent()
        override fun getOptions():List<*> =delegate.getOptions()
        override fun getId():String?=delegate.getId()
        override fun getType():String?=delegate.getType()
        override fun onRender(paper:MediaList.MediaSize,size:ResolutionList.Resolution,tileRequest:PreviewRenderer.TileRequest){
            delegate.render(paper,size,tileRequest)
        }
        fun getSettings():PrinterDriverDocument.Settings=delegate.getSettings()
    }

}
