/* Stand-in for the BI host platform's SOAP envelope helper. */
package org.pentaho.platform.engine.services;

public class SoapHelper {

  public static String getSoapHeader() {
    return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n<SOAP-ENV:Body>\n";
  }

  public static String getSoapFooter() {
    return "</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>";
  }

  public static String openSoapResponse() {
    return "<ExecuteActivityResponse xmlns:m=\"http://pentaho.org\">\n";
  }

  public static String closeSoapResponse() {
    return "</ExecuteActivityResponse>\n";
  }
}
