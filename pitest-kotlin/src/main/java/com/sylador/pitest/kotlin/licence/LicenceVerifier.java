/*
 * Finds and checks the licence for a Kotlin mutation run by resolving the working and report
 * directories to real paths, then handing them to the licence lookup.
 */
package com.sylador.pitest.kotlin.licence;

import com.sylador.pitest.licence.Licence;
import com.sylador.pitest.licence.LicencePathFinder;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;

import org.pitest.mutationtest.config.ReportOptions;

public class LicenceVerifier {

  public static Licence findLicence(ReportOptions data) {
    try {
      Path workingDir = Paths.get("").toRealPath();
      // toRealPath throws IOException if the report directory does not exist yet.
      Path reportPath = Paths.get(data.getReportDir()).toRealPath();
      LicencePathFinder licenceFinder = new LicencePathFinder(workingDir);
      return Licence.findAndCheckLicence(Clock.systemUTC(), reportPath, data.getProjectBase(), licenceFinder, "KOTLIN");
    } catch (IOException e) {
      // Path resolution failures surface as an unchecked exception, so callers need no throws
      // clause.
      throw new IllegalStateException("IOException while looking for licence");
    }
  }
}
