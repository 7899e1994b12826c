/*
 * Servlet that renders the index page of audit reports, treating GET and POST alike. Inside a
 * platform entry/exit bracket it computes four start instants. It then writes the UI template
 * header, an inline script, a navigation header, sixteen report rows and the template footer. Each
 * row links to the AuditReport servlet with a fixed query, plus either a date parameter or, for
 * the last column, none. A content lookup decides whether that parameter is named date or date1,
 * and which day the month-to-date instant starts from.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.DscContentProvider;
import com.calrodor.commons.dsc.DscException;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IUITemplater;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.util.messages.Messages;
import org.pentaho.platform.web.servlet.ServletBase;

public class AuditReportList extends ServletBase {

  private static final long serialVersionUID = 1361159406756909520L;

  /**
   * One logger shared by every instance, returned by getLogger.
   */
  private static final Log logger = LogFactory.getLog( AuditReportList.class );

  public Log getLogger() {
    return logger;
  }

  @Override
  protected void doGet( final HttpServletRequest request, final HttpServletResponse response )
      throws ServletException, IOException {
    // GET requests are served exactly like POST.
    doPost( request, response );
  }

  @SuppressWarnings( "unchecked" )
  @Override
  protected void doPost( final HttpServletRequest request, final HttpServletResponse response )
      throws ServletException, IOException {

    PentahoDscContent c = null;
    try {
      // A lookup failure becomes a ServletException. This happens before systemEntryPoint, so no
      // exit call is owed on that path.
      c = DscContentProvider.getContent( new PParam( ProMessages.BUNDLE_REF_NAME ) );
    } catch ( DscException e ) {
      throw new ServletException( e );
    }

    // Paired with systemExitPoint in the finally block, so the exit runs even if writing the page
    // throws.
    PentahoSystem.systemEntryPoint();

    try {

      // Checked only when assertions are enabled. Otherwise a null c fails later at
      // getConsumerAmount with a NullPointerException.
      assert ( c != null );
      // Determine what DB we're using
      ServerStatsDialect sd = ServerStatsDialect.detect();

      // Must come before getWriter; the servlet API ignores setCharacterEncoding once the writer
      // has been obtained.
      response.setCharacterEncoding( LocaleHelper.getSystemEncoding() );

      IPentahoSession userSession = PentahoSessionHolder.getSession();

      SimpleDateFormat sdf = new SimpleDateFormat( sd.getDateFormat() );
      sdf.setLenient( true );
      // Lenient mode affects only parsing; every link below is formatted with this date-time
      // pattern.
      sdf = new SimpleDateFormat( sd.getDateTimeFormat() );
      sdf.setLenient( true );

      Calendar oneDayAgo = new GregorianCalendar();
      // Sets the day of month to 1 when consumerAmount is positive, and to 0 otherwise, then sets
      // the time to midnight. On 15 March, 1 gives 1 March 00:00:00. 0 makes the lenient calendar
      // roll back to the last day of February at 00:00:00.
      oneDayAgo.set( Calendar.DATE, c.getConsumerAmount() > 0 ? 1 : 0 );
      oneDayAgo.set( Calendar.HOUR_OF_DAY, 0 );
      oneDayAgo.set( Calendar.MINUTE, 0 );
      oneDayAgo.set( Calendar.SECOND, 0 );

      Calendar oneMonthAgo = new GregorianCalendar();
      // add clamps an impossible day: from 31 March it lands on the last day of February, at the
      // current time.
      oneMonthAgo.add( Calendar.MONTH, -1 );

      Calendar oneWeekAgo = new GregorianCalendar();
      // Seven days back, keeping the current time of day.
      oneWeekAgo.add( Calendar.DATE, -7 );

      Calendar oneRollingMonth = new GregorianCalendar();
      // Moves back a single day from now; buildReportRow puts this value in the first data column.
      oneRollingMonth.add( Calendar.DATE, -1 );

      // consumerAmount 0 picks "&date="; any other value, negatives included, picks "&date1=". A
      // negative amount therefore pairs "&date1=" with day 0 above.
      String prefix = c.getConsumerAmount() == 0 ? "&date=" : "&date1=";

      // Each text is the prefix plus the URL-encoded formatted instant. The one-argument
      // URLEncoder.encode uses the platform default charset and turns a space, such as one between
      // date and time, into '+'.
      String oneDayAgoText = prefix + URLEncoder.encode( sdf.format( oneDayAgo.getTime() ) );
      String oneMonthAgoText = prefix + URLEncoder.encode( sdf.format( oneMonthAgo.getTime() ) );
      String oneWeekAgoText = prefix + URLEncoder.encode( sdf.format( oneWeekAgo.getTime() ) );
      String oneRollingMonthText = prefix + URLEncoder.encode( sdf.format( oneRollingMonth.getTime() ) );

      String template = "", footer = "";

      //
      // attempt to fetch the ui template component that will dress up this
      // page for us. if the ui template component was found, we'll break out
      // the template into a header and footer.
      //
      // if the ui template could not be retrieved, we'll just print an error.
      //
      IUITemplater templater =
        PentahoSystem.get( IUITemplater.class, userSession );
      // Element 0 of breakTemplate goes before the report and element 1 after it; a null or
      // shorter array leaves the missing parts empty. Without a templater the page opens with an
      // error message instead and has no footer, but the report is still written.
      if ( templater != null ) {
        String pageTitle = ProMessages.getInstance().getString( "AuditReport.USER_AUDIT_REPORT" );
        String[] breaktemplate = templater.breakTemplate( "template.html", pageTitle, userSession );
        if ( ( breaktemplate != null ) && ( breaktemplate.length > 0 ) ) {
          template = breaktemplate[ 0 ];
        }
        if ( ( breaktemplate != null ) && ( breaktemplate.length > 1 ) ) {
          footer = breaktemplate[ 1 ];
        }

      } else {
        // templater is null
        template =
            Messages.getInstance().getString( "UI.ERROR_0002_BAD_TEMPLATE_OBJECT" ); //$NON-NLS-1$
      }

      // Obtained only after the encoding was set.
      PrintWriter out = response.getWriter();

      // Output order matters: template header, scripts, navigation and open tables, rows, closing
      // tags, footer.
      out.println( template );

      // Write scripts
      writeScripts( out );

      // Write the header
      writeHeader( out );

      out.println( "" );

      // Every row passes the four date texts in the same order: rolling, week, month, day.
      // buildReportRow rearranges them into the header's column order.
      out
          .println( buildReportRow(
              ProMessages.getInstance().getString( "AuditReportList.MOST_FREQ_USED_CONTENT" ),
              "AuditReport?count=on&show=content&show2=top20&sort=countDesc&pov=hide", oneRollingMonthText,
              oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out
          .println( buildReportRow(
              ProMessages.getInstance().getString( "AuditReportList.LEAST_FREQ_USED_CONTENT" ),
              "AuditReport?count=on&show=content&show2=top20&sort=countAsc&pov=hide", oneRollingMonthText,
              oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.MOST_FREQ_USED_COMPONENTS" ),
          "AuditReport?count=on&show=component&show2=top20&sort=countDesc&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.LEAST_FREQ_USED_COMPONENTS" ),
          "AuditReport?count=on&show=component&show2=top20&sort=countAsc&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      // CPU rows ask for total=on and sort by totalDesc, where the frequency rows above used
      // count=on.
      out
          .println( buildReportRow(
              ProMessages.getInstance().getString( "AuditReportList.MOST_CPU_BY_CONTENT" ),
              "AuditReport?total=on&show=content&show2=top20&sort=totalDesc&pov=hide", oneRollingMonthText,
              oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.MOST_CPU_BY_USER" ),
          "AuditReport?total=on&show=user&show2=top20&sort=totalDesc&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      // Duration rows request total, avg, max and min together and sort by avgDesc.
      out
          .println( buildReportRow(
              ProMessages.getInstance().getString( "AuditReportList.DURATION_BY_CONTENT" ),
              "AuditReport?total=on&avg=on&max=on&min=on&show=content&show2=table&sort=avgDesc&pov=hide",
              oneRollingMonthText, oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.DURATION_BY_COMPONENT" ),
          "AuditReport?total=on&avg=on&max=on&min=on&show=component&show2=table&sort=avgDesc&pov=hide",
          oneRollingMonthText, oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      // Failure rows filter with fstatus=fail and ask for detail output.
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.FAILURES_BY_CONTENT" ),
          "AuditReport?show=content&show2=detail&sort=invalid&fstatus=fail&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.FAILURES_BY_COMPONENT" ),
          "AuditReport?show=component&show2=detail&sort=invalid&fstatus=fail&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      // The six chart rows differ only in count or total and in month, days or hours.
      out
          .println( buildReportRow(
              ProMessages.getInstance().getString( "AuditReportList.REQUESTS_BY_DAY_OF_MONTH" ),
              "AuditReport?count=on&show=month&show2=chart&sort=invalid&pov=hide", oneRollingMonthText,
              oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out
          .println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.REQUESTS_BY_DAY_OF_WEEK" ),
              "AuditReport?count=on&show=days&show2=chart&sort=invalid&pov=hide", oneRollingMonthText,
              oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out
          .println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.REQUESTS_BY_HOUR_OF_DAY" ),
              "AuditReport?count=on&show=hours&show2=chart&sort=invalid&pov=hide", oneRollingMonthText,
              oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.CPU_BY_DAY_OF_MONTH" ),
          "AuditReport?total=on&show=month&show2=chart&sort=invalid&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.CPU_BY_DAY_OF_WEEK" ),
          "AuditReport?total=on&show=days&show2=chart&sort=invalid&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      out.println( buildReportRow( ProMessages.getInstance().getString( "AuditReportList.CPU_BY_HOUR_OF_DAY" ),
          "AuditReport?total=on&show=hours&show2=chart&sort=invalid&pov=hide", oneRollingMonthText,
          oneWeekAgoText, oneMonthAgoText, oneDayAgoText ) );
      // Closes the table and center that writeHeader left open; the two must stay paired.
      out.println( "  </table>" );

      out.println( "  </center>" );

      // Empty when no templater was found or the template had no second part.
      out.println( footer );
    } finally {
      // Runs on every path once systemEntryPoint has been called.
      PentahoSystem.systemExitPoint();
    }
  }

  /**
   * Emits a selectItem(name, value) function and then loads js/datepicker.js. The function finds
   * the element whose id is name. If that element is a single-select list, it picks the first
   * option whose value equals value, after mapping the string 'null' to '_null_'. Other control
   * types are left unchanged.
   */
  private void writeScripts( final PrintWriter out ) {
    out.println( "  <script>" );
    out
        .println( "  function selectItem( name, value ) { " );
    out
        .println( "    var form = document.getElementById('pov'); " );
    out
        .println( "    var ctrl = document.getElementById( name ); " );
    out
        .println( "    if( value == 'null' ) value = '_null_'; " );
    out
        .println( "    if( ctrl ) { " );
    out
        .println( "      if( ctrl.type == 'select-one' ) { " );
    out
        .println( "        for(i=0;i<ctrl.options.length;i++) { " );
    out
        .println( "          if(ctrl.options[i].value == value) {ctrl.selectedIndex=i;break;} " );
    out
        .println( "        } " );
    out
        .println( "      } " );
    out
        .println( "    } " );
    out
        .println( "  } " );
    out
        .println( "  </script>" );
    out.println( "  <script language='JavaScript' src='js/datepicker.js'></script>" );
  }

  /**
   * Writes a breadcrumb table linking to Administrator and to a reload of this page. It then opens
   * a centered 700px table, leaving it open for the rows, with a heading cell that links to
   * AuditReport. A column header row follows: one blank cell, then five period labels.
   */
  private void writeHeader( final PrintWriter out ) {
    out
        .println( "<table width='100%' class='content_table' border='0' cellpadding='0' cellspacing='0' height='20' style='padding-left: 5px; height: 24px;'>" );
    out.println( "   <tr>" );
    out.println( "      <td>" );
    out.println( "         <table>" );
    out.println( "            <tr>" );
    out.println( "               <td>" );
    out.println( "" );
    out.println( "                  <div class='icon_folder_sm'><a href='Administrator'>Administrator</a></div>" );
    out.println( "               </td>" );
    out.println( "               <td>" );
    out
        .println( "                  <div class='icon_folder_sm'><a href='javascript:history.go(0)'>Audit Reports</a></div>" );
    out.println( "               </td>" );
    out.println( "            </tr>" );
    out.println( "         </table>" );
    out.println( "      </td>" );
    out.println( "" );
    out.println( "   </tr>" );
    out.println( "</table>" );
    out.println( "" );
    out.println( "<center>" );
    out.println( "" );
    out.println( "  <table style='width:700px' border='0' cellpadding='0' cellspacing='0'>" );
    out.println( "      <tr>" );
    out.println( "        <td colspan='20' class='content_pagehead' style='text-align:center'>" );
    out.println( ProMessages.getInstance().getString( "AuditReportList.CLICK_FOR_STANDARD_REPORT" ) );
    // append followed by println keeps the link text and its closing tag on one output line.
    out.append( "          <a href='AuditReport'>" ).append(
        ProMessages.getInstance().getString( "AuditReportList.CLICK_FOR_AD_HOC_REPORT" ) );
    out.println( "</a>" );
    out.println( "        </td>" );
    out.println( "      </tr>" );
    out.println( "    <tr>" );
    out.println( "      <td></td>" );
    // This order fixes what each column in buildReportRow means; reordering here without changing
    // buildReportRow mislabels the links.
    writeHeaderCell( "AuditReportList.LAST_24_HOURS", out );
    writeHeaderCell( "AuditReportList.LAST_7_DAYS", out );
    writeHeaderCell( "AuditReportList.MONTH_TO_DATE", out );
    writeHeaderCell( "AuditReportList.ROLLING_MONTH", out );
    writeHeaderCell( "AuditReportList.ALL_TIME", out );
    out.println( "    </tr>" );

  }

  /**
   * Writes one centered header cell holding the localized text for messageKey, closed on the same
   * line.
   */
  private void writeHeaderCell( String messageKey, final PrintWriter out ) {
    out.append( "      <td class='portlet-table-header' style='text-align:center'>" ).append(
        ProMessages.getInstance().getString( messageKey ) );
    out.println( "</td>" );
  }

  /**
   * Splits at the first occurrence of delimiter, or returns null when there is none. "a=b=c" split
   * on "=" gives ["a", "b=c"]. An empty delimiter is found at index 0 and gives ["", whole
   * string].
   */
  private final String[] splitOnce( final String string, final String delimiter ) {
    int index = string.indexOf( delimiter );
    if ( index == -1 ) {
      return null;
    }
    String[] returnValue = new String[ 2 ];
    returnValue[ 0 ] = string.substring( 0, index );
    returnValue[ 1 ] = string.substring( index + delimiter.length() );
    return returnValue;
  }

  /**
   * Builds one table row: a description cell, then five arrow links. Each link is base, plus a
   * date parameter, plus the encoded description as desc.
   */
  private String buildReportRow( final String description, String base, String oneRollingMonthText,
      String oneWeekAgoText, String oneMonthAgoText, String oneDayAgoText ) {

    StringBuffer out = new StringBuffer();

    // Encoded only for the query string; the first cell shows description as passed in.
    String description2 = "&desc=" + URLEncoder.encode( description );

    // columns follow the header: last 24 hours, last 7 days, month to date, rolling month, all time
    out.append( "<tr><td style='text-align:right'>" + description + "</td>\n" );
    // The one-day-back text fills the first data column.
    out.append( "<td style='text-align:center'><a href='" + base + oneRollingMonthText + description2
      + "'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n" );
    out.append( "<td style='text-align:center'><a href='" + base + oneWeekAgoText + description2
      + "'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n" );
    // The day-of-month-based instant from doPost fills the third column.
    out.append( "<td style='text-align:center'><a href='" + base + oneDayAgoText + description2
      + "'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n" );
    // The instant one calendar month back fills the fourth column.
    out.append( "<td style='text-align:center'><a href='" + base + oneMonthAgoText + description2
      + "'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n" );
    // No date parameter at all, so base is followed directly by desc.
    out.append( "<td style='text-align:center'><a href='" + base + description2
      + "'><img width='20' height='20' src='/pentaho-style/images/arrow.png' border='0'/></a></td>\n" );

    out.append( "</tr>\n" );
    // Returned as one string so the caller writes the whole row with a single println.
    return out.toString();
  }

}
