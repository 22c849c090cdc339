/*
 * Opens the sample's OGM structural-variant VCF through the ngsDataProvider set on the inherited
 * field. It parses the VCF with BnSvVcfParser for the organism and passes the events to
 * SvEventsCodec.
 */
package bd.nexus.process.ogm

import java.nio.file.{Files, Path}
import java.util.logging.{Level, Logger}

import bd.domainentities.core.Sample
import bd.nexus.io.bionano.SvEventsCodec
import bd.nexus.io.bionano.sv.BnSvVcfParser
import bd.nexus.platform.PlatformURIMapper
import bd.nexus.settings.AbstractSNVProcess
import legacy.bd.cgh.model.OrganismInfo

/**
 * Reads a sample's OGM SV VCF into SV events and writes them to svTempFile as gzip JSON.
 */
class OgmSvProcess extends AbstractSNVProcess {

  private val logger: Logger = Logger.getLogger(this.getClass.getPackage.getName)

  override def run(sample: Sample, organism: OrganismInfo, svTempFile: Path): Unit = {
    logger.log(Level.INFO, "Process OGM SV VCF file")

    // The caller must set the provider before run, because without it no stream can be opened.
    if (ngsDataProvider.isEmpty) throw new IllegalStateException("ngsDataProvider must be specified to read VCF")

    // The stored source URI is mapped to its client form before the provider opens it.
    val srcFileClientURI = PlatformURIMapper.clientUri(sample.dnaData.seqvarData.getSrcFileURI)
    val events = new BnSvVcfParser(organism).parseSample(ngsDataProvider.get.createInputStream(srcFileClientURI))
    SvEventsCodec.write(events, Files.newOutputStream(svTempFile))
  }
}
