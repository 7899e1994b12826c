/*
 * Checks that the platform's temporary output directory exists and that a file in it can be
 * created, written and read back, giving one result per check. performTest resolves the directory
 * through the application context and runs the checks in order, each gated on the outcome held in
 * its shared local result. A failed or skipped step turns every later step into a WARN bypass
 * result. The create check deletes its file, so the write check recreates it at the recorded path,
 * and the read check compares its first line with TEST_SUCCESS_CONTENT before the file is removed.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticTestResult;
import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.i18n.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 *
 * Run diagnostics tests for the system temporary file location
 * 
 */
public class TempDirectoryTester extends BaseDiagnosticTest {

  private static final long serialVersionUID = -5949434660011619175L;

  /**
   * Relative name passed to the application context's getFileOutputPath, which turns it into the
   * directory actually checked.
   */
  public static final String TMP_DIR = "tmp" ; //$NON-NLS-1$
  public static final  String TEST_FILE_PREFIX = "tempdirectorytester" ; //$NON-NLS-1$
  public static final String TEST_FILE_SUFFIX = ".test" ; //$NON-NLS-1$
  /**
   * Written with no line break, which testReadFile relies on because it compares only the first
   * line.
   */
  public static final String TEST_SUCCESS_CONTENT = "test successful" ; //$NON-NLS-1$

  public static final String EXISTS_TEST_ID = "tmpdirExists" ; //$NON-NLS-1$
  public static final String CREATE_TEST_ID = "tmpdirCreate" ; //$NON-NLS-1$
  public static final String WRITE_TEST_ID = "tmpdirWrite" ; //$NON-NLS-1$
  public static final String READ_TEST_ID = "tmpdirRead" ; //$NON-NLS-1$
  
  public static final String TEST_IDS[] = {
      EXISTS_TEST_ID, CREATE_TEST_ID, WRITE_TEST_ID, READ_TEST_ID
  } ;
  
  @Override
  public IDiagnosticTest.CanRunStatus getCanRunDiagnostic() {
    return IDiagnosticTest.CanRunStatus.OK_TO_RUN_TEST;
  }

  
  @Override
  public String getName() {
    return Messages.getMessage("TempDirectoryTester.NAME"); //$NON-NLS-1$
  }

  @Override
  public String getDescription() {
    return Messages.getMessage("TempDirectoryTester.USER_DESCRIPTION"); //$NON-NLS-1$
  }
  
  @Override
  public String getId() {
    return "TempDirectoryTester" ; //$NON-NLS-1$
  }

  
  /**
   * Passes only when the path exists and is a directory, so a regular file at that path fails; the
   * absolute path is the description so the report shows which location was checked.
   */
  public DiagnosticTestResult testDirectoryExists( File fileDir ) {

    String description = fileDir.getAbsolutePath() ;

    ResultCode resultCode = ResultCode.PASS ;
    String resultMessage = Messages.getMessage("TempDirectoryTester.DIRECTORY_EXISTS") ; //$NON-NLS-1$
    if (!fileDir.exists() || !fileDir.isDirectory() ) {
      resultCode = ResultCode.FAIL ;
      resultMessage = Messages.getMessage("TempDirectoryTester.DIRECTORY_DOES_NOT_EXISTS") ; //$NON-NLS-1$
    }

    DiagnosticTestResult result = new DiagnosticTestResult( resultCode, EXISTS_TEST_ID, description, "" ,
        resultMessage, null ) ; //$NON-NLS-1$
    return result ; 
  }

  /**
   * File.createTempFile picks a unique name from the prefix and suffix inside fileDir; an
   * IOException gives FAIL with its message. The absolute path is used only on PASS, since
   * tempFile stays null after a failure.
   */
  public DiagnosticTestResult testCreateFile(File fileDir) {

    ResultCode resultCode = ResultCode.PASS ;
    File tempFile = null ;
    String resultMessage = Messages.getMessage("TempDirectoryTester.CAN_CREATE_FILES") ; //$NON-NLS-1$
    try {
      tempFile = File.createTempFile(TEST_FILE_PREFIX, TEST_FILE_SUFFIX, fileDir) ;
    } catch (IOException e) {
      resultCode = ResultCode.FAIL ;
      resultMessage = Messages.getFormattedMessage("TempDirectoryTester.CREATE_FILES_EXCEPTION", e.getMessage()) ; //$NON-NLS-1$
    }

    DiagnosticTestResult result = new DiagnosticTestResult( resultCode, CREATE_TEST_ID,
                  Messages.getFormattedMessage("TempDirectoryTester.PERFORMING_CREATION_TEST",
                     tempFile != null ? tempFile.getName() : "" ),
                  resultCode == ResultCode.PASS ? tempFile.getAbsolutePath() : "",
                  resultMessage, null) ; //$NON-NLS-1$
    
    // The file is removed right away, and the write check recreates it from the path in this
    // result; the catch keeps any failure here, including when no file was made, from changing the
    // result.
    try {
      tempFile.delete() ;
    } catch (Exception e) {/* ignored */}
    
    return result ;
  }

  /**
   * Opening the FileWriter creates or truncates the file, so this works on the path the create
   * check left behind. Only an exception while opening sets FAIL, because PrintWriter records
   * write errors instead of throwing them.
   */
  public DiagnosticTestResult testWriteFile(File tempFile, String content) {

    ResultCode resultCode = ResultCode.PASS ;
    String resultMessage = Messages.getMessage("TempDirectoryTester.CAN_WRITE_FILES") ; //$NON-NLS-1$
    PrintWriter out = null ;
    try {
      out = new PrintWriter(new FileWriter(tempFile)) ;
      out.write(content) ;
    } catch (IOException e) {
      resultCode = ResultCode.FAIL ;
      resultMessage = Messages.getFormattedMessage("TempDirectoryTester.WRITE_FILES_EXCEPTION", e.getMessage()) ; //$NON-NLS-1$
    } finally {
      if (out != null) {
        // Closing flushes the buffered content; without it the read check could find an empty
        // file.
        out.close() ;
      }
    }

    DiagnosticTestResult result = new DiagnosticTestResult( resultCode, WRITE_TEST_ID,
                  Messages.getFormattedMessage("TempDirectoryTester.PERFORMING_WRITE_TEST",
                     tempFile.getName() ),
                  "",
                  resultMessage, null) ; //$NON-NLS-1$
    
    return result ;
  }
  
  /**
   * Passes only when the first line equals expectedContent; a mismatch and an IOException get
   * separate failure messages, and a close error is ignored so it never alters the result.
   */
  public DiagnosticTestResult testReadFile(File tempFile, String expectedContent) {

    ResultCode resultCode = ResultCode.PASS ;
    BufferedReader in = null ;
    String resultMessage = Messages.getMessage("TempDirectoryTester.CAN_READ_FILES") ; //$NON-NLS-1$
    try {
      in = new BufferedReader(new FileReader(tempFile)) ;
      // Only the first line is compared, so expected content must not span lines; an empty file
      // fails the test.
      String actualContent = in.readLine() ;
      if (!expectedContent.equals(actualContent)) {
        resultCode = ResultCode.FAIL ;
        resultMessage = Messages.getMessage("TempDirectoryTester.READ_TEST_FAILED") ; //$NON-NLS-1$ 
      }
    } catch (IOException e) {
      resultCode = ResultCode.FAIL ;
      resultMessage = Messages.getFormattedMessage("TempDirectoryTester.READ_FILES_EXCEPTION", e.getMessage()) ; //$NON-NLS-1$
    } finally {
      if (in != null) {
        try {
          in.close() ;
        } catch (IOException e) {/* ignored */}
      }
    }
    
    DiagnosticTestResult result = new DiagnosticTestResult( resultCode, READ_TEST_ID,
        Messages.getFormattedMessage("TempDirectoryTester.PERFORMING_READ_TEST",
           tempFile.getName() ),
        "",
        resultMessage, null) ; //$NON-NLS-1$
    
    return result ;
  }

  /**
   * Returns an empty list without an application context, otherwise four results in TEST_IDS
   * order. Trace: a missing directory gives an exists FAIL, and since result still holds that
   * FAIL, create, write and read each get a WARN bypass and nothing is deleted.
   */
  @Override
  public List<IDiagnosticDisplay> performTest() throws DiagnosticException {
    DiagnosticTestResult result = null ;
    List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
    IApplicationContext ctx = PentahoSystem.getApplicationContext();
    if (ctx != null) {
      String tempDirName = ctx.getFileOutputPath(getTempDirName());
      File fileDir = new File(tempDirName);
      
      result = testDirectoryExists(fileDir) ;
      results.add(result) ;
      // The bypass result is added but not assigned to result, so the earlier FAIL still drives
      // the later checks.
      if (result.getResultCode() == ResultCode.PASS) {
        result = testCreateFile(fileDir) ;
        results.add(result) ;
      } else {
        results.add(new DiagnosticTestResult(ResultCode.WARN, CREATE_TEST_ID, Messages
            .getMessage("TempDirectoryTester.BYPASS_CREATE_TEST"), "", "", null)) ; //$NON-NLS-1$ //$NON-NLS-2$
      }
      File tempFile = null ;
      if (result.getResultCode() == ResultCode.PASS) {
        tempFile = new File(result.getDescription()) ;
        result = testWriteFile(tempFile, TEST_SUCCESS_CONTENT) ;
        results.add(result) ;
      } else {
        results.add(new DiagnosticTestResult(ResultCode.WARN, WRITE_TEST_ID, Messages
            .getMessage("TempDirectoryTester.BYPASS_WRITE_TEST"), "", "", null)) ; //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (result.getResultCode() == ResultCode.PASS) {
        result = testReadFile(tempFile, TEST_SUCCESS_CONTENT) ;
        results.add(result) ;
      } else {
        results.add(new DiagnosticTestResult(ResultCode.WARN, READ_TEST_ID, Messages
            .getMessage("TempDirectoryTester.BYPASS_READ_TEST"), "", "", null)) ; //$NON-NLS-1$ //$NON-NLS-2$
      }
      
      // tempFile is non-null only when the create check passed and the write check ran.
      if (tempFile != null) {
        tempFile.delete() ;
      }
    }

    return results ;
  }


  @Override
  public String getDiagnosticTestHelpLink() {
    return null;
  }

  /**
   * Public and not final, so a subclass can point the checks at another relative directory.
   */
  public String getTempDirName() {
    return TMP_DIR ;
  }
}
