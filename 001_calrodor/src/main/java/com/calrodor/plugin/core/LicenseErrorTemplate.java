/*
 * Loads an HTML template from system/custom/license_error_template.html under the solution root
 * and replaces the %error% and %text% placeholders with the given title and text. Any failure
 * while opening, mapping, decoding or closing the file returns the fixed DEFAULT_ERROR string
 * instead of a rendered page.
 */
package com.calrodor.plugin.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.pentaho.platform.engine.core.system.PentahoSystem;

public class LicenseErrorTemplate {
    
    private static final String DEFAULT_ERROR = "Could Not Load Error Template";
    
    public static String render(String title, String text) {
        String solutionRootPath = PentahoSystem.getApplicationContext().getSolutionRootPath();
        String filePath = solutionRootPath+File.separator+"system"+File.separator+"custom"+File.separator+"license_error_template.html";
        FileInputStream stream = null;
        String contents;
        try {
          stream = new FileInputStream(new File(filePath));
          FileChannel fc = stream.getChannel();
          // The whole file is mapped read-only from offset 0 to its current size and decoded in a
          // single pass.
          MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
          /* decode the template using the platform default charset */
          Charset charset = Charset.defaultCharset();
          contents = charset.decode(bb).toString();
        } catch ( Exception e ) {
          try {
            if (stream != null) {
              stream.close();
            }
          } catch(IOException e1) {
            return DEFAULT_ERROR;
          }
          return DEFAULT_ERROR;
        } finally {
          try {
            if (stream != null) {
              stream.close();
            }
          } catch(IOException e) {
            return DEFAULT_ERROR;
          }
        }
        // Every occurrence is replaced, title first, so a %text% inside the title is itself
        // replaced by text.
        return contents.replace( "%error%", title ).replace( "%text%", text );
    }
}
