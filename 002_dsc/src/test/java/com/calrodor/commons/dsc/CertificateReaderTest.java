/*
 * Checks that CertificateReader refuses everything: a PEM-shaped file, the read variant of that
 * file, arbitrary bytes through both stream methods, a certificate info record and a missing file
 * must each throw DscException. Listing the installed certificates must give an empty list.
 */
package com.calrodor.commons.dsc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;

public class CertificateReaderTest {

  @Test
  public void everyCertificateIsRefusedAndNoneIsInstalled() throws Exception {
    // deleteOnExit removes the temporary file when the JVM exits.
    File cert = File.createTempFile("license", ".lic");
    cert.deleteOnExit();
    FileOutputStream out = new FileOutputStream(cert);
    out.write("-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n".getBytes("UTF-8"));
    out.close();

    try {
      CertificateReader.verifyFile(cert);
      fail("verifyFile");
    } catch (DscException expected) {
    }
    try {
      CertificateReader.readFile(cert);
      fail("readFile");
    } catch (DscException expected) {
    }
    try {
      CertificateReader.verifyStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
      fail("verifyStream");
    } catch (DscException expected) {
    }
    try {
      CertificateReader.readStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
      fail("readStream");
    } catch (DscException expected) {
    }
    try {
      CertificateReader.verifyInfo(new CertificateReader.CertificateInfo("alias", "subject", null,
          new Date(0), new Date(), false, "1.*", 1));
      fail("verifyInfo");
    } catch (DscException expected) {
    }
    try {
      // Appending .missing names a file that does not exist; the reader must still report
      // DscException and not a plain I/O exception.
      CertificateReader.verifyFile(new File(cert.getPath() + ".missing"));
      fail("missing file");
    } catch (DscException expected) {
    }
    assertTrue(CertificateReader.listAll().isEmpty());
  }
}
