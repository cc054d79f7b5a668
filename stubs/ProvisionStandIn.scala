// Stand-in provisioning: packs StandInMongod as the mongod archive that flapdoodle would download,
// and stores it in flapdoodle's download cache, so the test kit starts the stand-in instead.
package uk.co.quarilix.mongodb.stub

import de.flapdoodle.embed.mongo.distribution.Version
import de.flapdoodle.embed.mongo.transitions.Mongod
import de.flapdoodle.embed.process.config.store.Package
import de.flapdoodle.embed.process.store.LocalDownloadCache
import de.flapdoodle.reverse.StateID
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}

import java.net.URL
import java.nio.file.{Files, Path, Paths}
import java.util.zip.GZIPOutputStream

object ProvisionStandIn:

  def main(args: Array[String]): Unit =
    val state = Mongod.instance().transitions(Version.Main.V6_0).walker().initState(StateID.of(classOf[Package]))
    val distPackage = try state.current() finally state.close()
    val java = Paths.get(System.getProperty("java.home"), "bin", "java")
    val launcher =
      s"""#!/bin/sh
         |exec '$java' -cp '${System.getProperty("java.class.path")}' ${StandInMongod.getClass.getName.stripSuffix("$")} "$$@"
         |""".stripMargin.getBytes("UTF-8")
    val archive = Files.createTempFile("mongod-stand-in", ".tgz")
    val tar = TarArchiveOutputStream(GZIPOutputStream(Files.newOutputStream(archive)))
    try
      val entry = TarArchiveEntry("mongodb-stand-in/bin/mongod")
      entry.setMode(493) // rwxr-xr-x
      entry.setSize(launcher.length)
      tar.putArchiveEntry(entry)
      tar.write(launcher)
      tar.closeArchiveEntry()
    finally tar.close()
    val url = URL(distPackage.url())
    val cache = LocalDownloadCache(Files.createDirectories(Paths.get(System.getProperty("user.home"), ".embedmongo", "archives")))
    Files.deleteIfExists(cache.archivePath(url, distPackage.archiveType()))
    println(s"Stand-in mongod stored at ${cache.store(url, distPackage.archiveType(), archive)}")
