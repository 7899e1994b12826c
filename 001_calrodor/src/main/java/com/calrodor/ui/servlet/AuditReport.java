/*
 * Serves an ad-hoc audit report page in which request parameters pick a grouping dimension,
 * measures, a display mode, a sort and filters. doPost builds one SQL statement from them over the
 * component (C), instance (I) and session (S) audit tables, whose table and column names come from
 * ServerStatsDialect. The page is a selection form followed by one of three things: the SQL text,
 * a chart drawn by ChartHelper from a widget file, or an HTML table filled from the rows an action
 * sequence returns when given the SQL as its query. Filter drop-downs come from loadSelectOptions,
 * which keeps each list's rows in the HTTP session and hands them to buildSelect. All markup is
 * buffered, then written between the templater's header and footer after the fixed script and
 * breadcrumb markup.
 */
package com.calrodor.ui.servlet;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.f;
import com.calrodor.commons.dsc.j;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.commons.connection.IPentahoResultSet;
import org.pentaho.platform.api.engine.IActionParameter;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ISolutionEngine;
import org.pentaho.platform.api.engine.IUITemplater;
import org.pentaho.platform.engine.core.solution.SimpleParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.services.solution.SolutionHelper;
import org.pentaho.platform.uifoundation.chart.ChartHelper;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.util.messages.Messages;
import org.pentaho.platform.web.servlet.ServletBase;

public class AuditReport extends ServletBase {

  private static final long serialVersionUID = 4959617031285311098L;

  private static final Log logger = LogFactory.getLog(AuditReport.class);
  /**
   * Value a ticked HTML checkbox submits; the five measure parameters are compared with it, and an
   * unticked box sends no parameter at all, so its value is null.
   */
  private static final String CHECKED_VALUE = "on";

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
      IOException {
    // The selection form is submitted with method='get', so this delegation is the path by which a
    // report is actually produced.
    doPost(request, response);
  }

  @Override
  public Log getLogger() {
    return AuditReport.logger;
  }

  /**
   * Appends a filter drop-down for fieldName to sb, reading its rows from the HTTP session when
   * present and otherwise running that field's list action once. If the action fails or gives no
   * "query-result" output, nothing is appended and the table cell stays empty. The attribute is
   * rewritten with rs.memoryCopy() on every call, hit or miss, before buildSelect reads rs through
   * next().
   */
  private void loadSelectOptions(final String fieldName, final String selectedValue, final HttpSession session,
      final StringBuffer sb, final IPentahoSession pentahoSession) {
    // One cache entry per field, e.g. "fstatus" gives the key "pentaho_admin_audit_fstatus".
    final String sessionAttr = "pentaho_admin_audit_" + fieldName;
    IPentahoResultSet rs = (IPentahoResultSet) session.getAttribute(sessionAttr);

    if (rs == null) {
      // The list query is a per-field action, e.g. "admin/audit/fuser_list.xaction", run with no
      // parameters and no output stream.
      final ISolutionEngine engine = SolutionHelper.execute("Audit Report", pentahoSession, "admin/audit/"
          + fieldName + "_list.xaction", new HashMap(), null);
      // status 6 marks a successful execution
      if (engine.getStatus() != 6) {
        return;
      }
      final IActionParameter param = engine.getExecutionContext().getOutputParameter("query-result");
      if (param == null) {
        return;
      }
      rs = param.getValueAsResultSet();
    }
    // Covers a cached attribute that was null and an output parameter whose value is not a result
    // set.
    if (rs == null) {
      return;
    }
    session.setAttribute(sessionAttr, rs.memoryCopy());
    buildSelect(fieldName, selectedValue, sb, rs);
  }

  /**
   * Writes a select named fieldName whose first option is "All" with an empty value, selected when
   * selectedValue is null; doPost turns an empty filter into null, so choosing "All" re-renders as
   * selected and adds no condition. Only the first column of each row is used. A null first column
   * becomes the "_null_" option, which doPost turns into an "is null" test for the user filter.
   */
  private void buildSelect(final String fieldName, final String selectedValue, final StringBuffer sb,
      final IPentahoResultSet rs) {
    sb.append("<select id='").append(fieldName).append("' name='").append(fieldName).append("'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    sb.append("<option value='' " + ((selectedValue == null) ? "selected" : "") + ">All</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // next() returns null once the rows are used up, which ends the loop; an empty result set
    // yields just the "All" option.
    Object[] values = rs.next();
    while (values != null) {
      if (values[0] == null) {
        sb.append("<option value='_null_' " + (("_null_".equals(selectedValue)) ? "selected" : "") + ">null</option>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      } else {
        sb.append("<option value='").append(escapeHtml(values[0].toString())).append("' ")//$NON-NLS-1$ //$NON-NLS-2$
          .append((values[0].equals(selectedValue) ? "selected" : "")).append(">").append(escapeHtml(values[0].toString())).append("</option>");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
      }
      values = rs.next();
    }
    sb.append("</select>"); //$NON-NLS-1$
  }
  

  @Override
  @SuppressWarnings("unchecked")
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
      IOException {
    // If j.a throws f, the request fails with a ServletException carrying its message before
    // systemEntryPoint is called, so no page is written and the finally block is never entered.
    PentahoDscContent extra = null;
    try {
      extra = j.a(new PParam(ProMessages.BUNDLE_REF_NAME));
    } catch (f e1) {
      throw new ServletException(e1.getLocalizedMessage());
    }
    // Paired with systemExitPoint in the finally block at the end of this method, so the exit runs
    // even when building the page throws.
    PentahoSystem.systemEntryPoint();
    try {

      // The dialect supplies the date formats, the start, user, hour and count column names and
      // the three table names used in the SQL below.
      ServerStatsDialect dialect = ServerStatsDialect.detect();
      
      //
      // get the session
      //
      final HttpSession session = request.getSession();

      //
      // set the response type
      //
      response.setCharacterEncoding(LocaleHelper.getSystemEncoding());

      //
      // get the current pentaho session
      //
      final IPentahoSession pentahoSession = PentahoSessionHolder.getSession();

      //
      // get the "desc" ( description ) parameter from the query string. It
      // will appear at the top of the page.
      //
      final String desc = request.getParameter("desc");

      //
      // shell html to encapsulate the content
      //
      String header = "";
      // Header and footer stay empty unless the templater returns fragments; when there is no
      // templater, only the header is set, to an error message.
      String footer = "";

      //
      // get the templater
      //
      IUITemplater templater = (IUITemplater) PentahoSystem.get(IUITemplater.class, pentahoSession);
      // When extra.getExtra() is null the templater is dropped, so the page gets the bad-template
      // message as its header instead of the standard markup.
      if (extra.getExtra() == null) {
        templater = null;
      }
      // breakTemplate splits template.html around the content; the page title is the "desc"
      // parameter, or the localized default when it is absent.
      if (templater != null) {

        //
        // use the templater to get the standard web page markup
        //
        final String[] fragments = templater.breakTemplate("template.html", //$NON-NLS-1$
            (desc == null) ? ProMessages.getInstance().getString("AuditReport.USER_AUDIT_REPORT") : desc, pentahoSession); //$NON-NLS-1$
        if ((fragments != null) && (fragments.length > 0)) {
          header = fragments[0];
        }
        if ((fragments != null) && (fragments.length > 1)) {
          footer = fragments[1];
        }
      } else {
        header = Messages.getInstance().getString( "UI.ERROR_0002_BAD_TEMPLATE_OBJECT" ); //$NON-NLS-1$
      }

      String count = request.getParameter((extra.getConsumerAmount() > 0) ? "count" : "total");
      String total = request.getParameter((extra.getConsumerAmount() == 0) ? "count" : "total");
      // Each measure is "on" when its checkbox was ticked and null otherwise.
      String min = request.getParameter("min");
      String max = request.getParameter("max");
      String avg = request.getParameter("avg");

      String show = request.getParameter((extra.getConsumerAmount() > 0) ? "show" : "show2");
      String show2 = request.getParameter((extra.getConsumerAmount() <= Integer.MAX_VALUE) ? "show2" : "show");
      // sort picks at most one of the order-by clauses further down; "invalid" or any unknown
      // value matches none of them.
      String sort = request.getParameter("sort");
      // When "on", the finished SQL is shown instead of being run.
      String showQuery = request.getParameter("showquery");

      // Filter values as posted by the drop-downs; an empty string, i.e. the "All" option, is
      // turned into null below.
      String fstatus = request.getParameter("fstatus");
      String fcomp = request.getParameter("fcomp");
      String fsessiontype = request.getParameter("fsessiontype");
      String fservice = request.getParameter("fservice");
      String fcontent = request.getParameter("fcontent");
      String fuser = request.getParameter("fuser");

      String date1 = request.getParameter("date1");
      String date2 = request.getParameter("date2");
      // pov decides which of the two selection-panel divs starts visible: "hide" shows the
      // collapsed bar, anything else the full form.
      String pov = request.getParameter("pov");

      if (StringUtils.isEmpty(pov)) {
        pov = "show";
      }

      // Both formats come from the dialect and are lenient, so out-of-range fields roll over
      // instead of failing.
      SimpleDateFormat dsdf = new SimpleDateFormat(dialect.getDateFormat());
      dsdf.setLenient(true);
      SimpleDateFormat dstdf = new SimpleDateFormat(dialect.getDateTimeFormat());
      dstdf.setLenient(true);

      Date d1 = null;
      Date d2 = null;
      String dStr1 = null;
      String dStr2 = null;

      // The start date is tried against four patterns in turn: the dialect's date-time, the
      // dialect's date, yyyy-MM-dd HH:mm:ss, and yyyy-MM-dd. Each failure leaves d1 null so the
      // next pattern is tried. A date-only value such as one in yyyy-MM-dd form ends at midnight.
      if (date1 != null) {
        try {
          d1 = dstdf.parse(date1);
        } catch (Exception ex) {
          d1 = null;
        }
        if (d1 == null) {
          try {
            d1 = dsdf.parse(date1);
          } catch (Exception ex) {
            d1 = null;
          }
        }
        if (d1 == null) {
          try {
            d1 = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(date1);
          } catch (Exception ex) {
            d1 = null;
          }
        }
        if (d1 == null) {
          try {
            d1 = (new SimpleDateFormat("yyyy-MM-dd")).parse(date1);
            d1.setHours(0);
            d1.setMinutes(0);
            d1.setSeconds(0);
          } catch (Exception ex) {
            d1 = null;
          }
        }
        // The parsed date is re-formatted with the dialect's date-time pattern, so whatever the
        // user typed reaches the SQL in one form; if no pattern matched, dStr1 stays null and no
        // lower bound is applied.
        if (d1 != null) {
          dStr1 = dstdf.format(d1);
        }
      }

      // The end date follows the same four-pattern order, but any date-only match is moved to
      // 23:59:59. A date-only end bound then still covers records stamped later that same day.
      if (date2 != null) {
        try {
          d2 = dstdf.parse(date2);
        } catch (Exception ex) {
          d2 = null;
        }
        if (d2 == null) {
          try {
            d2 = dsdf.parse(date2);
            d2.setHours(23);
            d2.setMinutes(59);
            d2.setSeconds(59);
          } catch (Exception ex) {
            d2 = null;
          }
        }
        if (d2 == null) {
          try {
            d2 = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(date2);
          } catch (Exception ex) {
            d2 = null;
          }
        }
        if (d2 == null) {
          try {
            d2 = (new SimpleDateFormat("yyyy-MM-dd")).parse(date2);
            d2.setHours(23);
            d2.setMinutes(59);
            d2.setSeconds(59);
          } catch (Exception ex) {
            d2 = null;
          }
        }
        if (d2 != null) {
          dStr2 = dstdf.format(d2);
        }
      }

      // Detail mode lists raw rows: no aggregate columns, no group by and no order by are added to
      // the SQL.
      boolean detail = "detail".equals(show2);

      // When no measure is ticked, count is forced on, so a summary always has at least one
      // aggregate and the form re-renders with Count checked.
      if (!CHECKED_VALUE.equals(count) &&
          !CHECKED_VALUE.equals(total) &&
          !CHECKED_VALUE.equals(min) &&
          !CHECKED_VALUE.equals(max) &&
          !CHECKED_VALUE.equals(avg)) {
        count = CHECKED_VALUE;
      }

      // Null, not empty, is the sign that a filter adds no condition and pulls no table into the
      // FROM list.
      if (StringUtils.isEmpty(fstatus)) {
        fstatus = null;
      }
      if (StringUtils.isEmpty(fcomp)) {
        fcomp = null;
      }
      if (StringUtils.isEmpty(fsessiontype)) {
        fsessiontype = null;
      }
      if (StringUtils.isEmpty(fservice)) {
        fservice = null;
      }
      if (StringUtils.isEmpty(fcontent)) {
        fcontent = null;
      }
      if (StringUtils.isEmpty(fuser)) {
        fuser = null;
      }

      // Maximum number of data rows written in table and detail mode; further rows are not shown.
      int limit = 100;

      StringBuffer sql = new StringBuffer();
      sql.append("select ");
      StringBuffer groupBy = new StringBuffer();
      StringBuffer orderBy = new StringBuffer();
      boolean hasSession = false;
      boolean hasInstance = false;
      boolean hasComponent = false;

      // Drill-down target for the chosen dimension, a selectItem call with a "_category_"
      // placeholder; it stays empty for the day, month and hour dimensions and for detail rows.
      String itemUrl = "";

      // Each branch adds the grouping column with its display alias, the matching group-by
      // expression, the table flag it needs and the filter its drill-down sets.
      if ("sessiontype".equals(show)) {
        sql.append("S.session_type as \"Session Type\"");
        groupBy.append("S.session_type");
        hasSession = true;
        itemUrl = "javascript:selectItem( \"fsessiontype\", \"_category_\" )";
      } else if ("servicetype".equals(show)) {
        sql.append("I.service_id as \"Service Type\"");
        groupBy.append("I.service_id");
        hasInstance = true;
        itemUrl = "javascript:selectItem( \"fservice\", \"_category_\" )";
      } else if ("content".equals(show)) {
        // Detail for content lists raw instance rows, so groupBy stays empty and no group by is
        // emitted later.
        if (detail) {
          sql.append("I.").append(dialect.getStartColumn()).append(" as \"Date and Time\", ");
          sql.append("I.status as \"Status\", ");
          sql.append("I.").append(dialect.getUserColumn()).append(" as \"User Id\", ");
          sql.append("I.session_id as \"Session Id\", ");
          sql.append("I.service_id as \"Service Id\", ");
          sql.append("I.content_id as \"Content Id\", ");
          sql.append("I.engine_id as \"Engine Id\", ");
          sql.append("I.instance_id as \"Instance Id\", ");
          sql.append("I.message as \"Message\", ");
          sql.append("I.duration as \"Duration\" ");
        } else {
          sql.append("I.content_id as \"Content Id\"");
          groupBy.append("I.content_id");
          itemUrl = "javascript:selectItem( \"fcontent\", \"_category_\" )";
        }        
        hasInstance = true;
      } else if ("component".equals(show)) {
        if (detail) {
          sql.append("I.").append(dialect.getStartColumn()).append(" as \"Date and Time\", ");
          sql.append("C.status as \"Status\", ");
          sql.append("I.").append(dialect.getUserColumn()).append(" as \"User Id\", ");
          sql.append("C.session_id as \"Session Id\", ");
          sql.append("C.service_id as \"Service Id\", ");
          sql.append("C.content_id as \"Content Id\", ");
          sql.append("C.instance_id as \"Instance Id\", ");
          sql.append("C.message as \"Message\", ");
          sql.append("C.instance_duration as \"Content Duration\", ");
          sql.append("C.duration as \"Duration\" ");
        } else {
          sql.append("C.component_id as \"Component\"");
          groupBy.append("C.component_id");
          itemUrl = "javascript:selectItem( \"fcomp\", \"_category_\" )";
        }
        hasComponent = true;
      } else if ("user".equals(show)) {
        sql.append("S.user_id as \"User Id\"");
        groupBy.append("S.user_id");
        hasSession = true;
        itemUrl = "javascript:selectItem( \"fuser\", \"_category_\" )";
      } else if ("status".equals(show)) {
        sql.append("I.status as \"Status\"");
        groupBy.append("I.status");
        hasInstance = true;
        itemUrl = "javascript:selectItem( \"fstatus\", \"_category_\" )";
      } else if ("days".equals(show)) {
        // The time dimensions set a fixed ascending orderBy, which takes precedence over the sort
        // parameter further down.
        sql.append("I.dayOfWeek as \"Day of Week\"");
        groupBy.append("I.dayOfWeek");
        orderBy.append("I.dayOfWeek asc");
        hasInstance = true;
      } else if ("month".equals(show)) {
        sql.append("I.dayOfMonth as \"Day of Month\"");
        groupBy.append("I.dayOfMonth");
        orderBy.append("I.dayOfMonth asc");
        hasInstance = true;
      } else if ("hours".equals(show)) {
        // The hour expression comes from the dialect and is reused for select, group by and order
        // by, so all three stay the same.
        String hour = "I."+dialect.getHourColumn();
        sql.append(hour).append(" as \"Hour\"");
        groupBy.append(hour);
        orderBy.append(hour).append(" asc");
        hasInstance = true;
      }

      // The count alias comes from the dialect and is quoted the same way in the count sort
      // clauses further down, so the two must match.
      if (!detail && CHECKED_VALUE.equals(count)) {
        sql.append(", count(*) as \"").append(dialect.getCountColumn()).append("\" ");
      }
      // Each duration measure reads C.duration when components are involved, otherwise I.duration.
      // A session dimension has no duration of its own, so it reads I.duration and sets
      // hasInstance to pull the instances table in. Example: show=user with total ticked gives
      // "select S.user_id as "User Id", sum(I.duration) as "Total Duration"" from the instances
      // and sessions tables joined on session_id.
      if (!detail && CHECKED_VALUE.equals(total)) {
        if (hasComponent) {
          sql.append(", sum(C.duration) as \"Total Duration\" ");
        } else if (hasInstance) {
          sql.append(", sum(I.duration) as \"Total Duration\" ");
        } else if (hasSession) {
          sql.append(", sum(I.duration) as \"Total Duration\" ");
          hasInstance = true;
        }
      }
      if (!detail && CHECKED_VALUE.equals(min)) {
        if (hasComponent) {
          sql.append(", min(C.duration) as \"Min Duration\" ");
        } else if (hasInstance) {
          sql.append(", min(I.duration) as \"Min Duration\" ");
        } else if (hasSession) {
          sql.append(", min(I.duration) as \"Min Duration\" ");
          hasInstance = true;
        }
      }
      if (!detail && CHECKED_VALUE.equals(max)) {
        if (hasComponent) {
          sql.append(", max(C.duration) as \"Max Duration\" ");
        } else if (hasInstance) {
          sql.append(", max(I.duration) as \"Max Duration\" ");
        } else if (hasSession) {
          sql.append(", max(I.duration) as \"Max Duration\" ");
          hasInstance = true;
        }
      }
      if (!detail && CHECKED_VALUE.equals(avg)) {
        if (hasComponent) {
          sql.append(", avg(C.duration) as \"Avg Duration\" ");
        } else if (hasInstance) {
          sql.append(", avg(I.duration) as \"Avg Duration\" ");
        } else if (hasSession) {
          sql.append(", avg(I.duration) as \"Avg Duration\" ");
          hasInstance = true;
        }
      }

      if ((fstatus != null) && !(hasInstance || hasComponent)) {
        hasInstance = true;
      }
      if (fcomp != null) {
        hasComponent = true;
      }
      if ((fsessiontype != null) || (fuser != null)) {
        hasSession = true;
      }
      if ((fservice != null) || (fcontent != null)) {
        hasInstance = true;
      }

      sql.append(" from ");
      if (hasComponent) {
        sql.append(" ").append(dialect.getComponentsTable()).append(" C");
      }
      if (hasInstance || (hasComponent && hasSession)) {
        if (hasComponent) {
          sql.append(" , ");
        }
        sql.append(" ").append(dialect.getInstancesTable()).append(" I");
      }
      if (hasSession) {
        if (hasComponent || hasInstance) {
          sql.append(" , ");
        }
        sql.append(" ").append(dialect.getSessionsTable()).append(" S");
      }

      // sqlCond collects every WHERE condition; each later block adds " and " first when the
      // buffer is non-empty, so the conditions are joined correctly in any mix.
      StringBuffer sqlCond = new StringBuffer();
      if (hasSession && hasComponent) {
        sqlCond.append(" S.session_id=I.session_id and I.instance_id=C.instance_id ");
      } else if (hasSession && hasInstance) {
        sqlCond.append(" S.session_id=I.session_id ");
      } else if (hasInstance && hasComponent) {
        sqlCond.append(" I.instance_id=C.instance_id ");
      }

      if (dStr1 != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        if (hasComponent) {
          sqlCond.append("C.").append(dialect.getStartColumn()).append(" >= '").append(dStr1).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (hasInstance) {
          sqlCond.append("I.").append(dialect.getStartColumn()).append(" >='").append(dStr1).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (hasSession) {
          if (hasComponent | hasInstance) {
            sqlCond.append(" and ");
          }
          sqlCond.append("S.").append(dialect.getStartColumn()).append(" >='").append(dStr1).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      // The upper bound follows the same table choice as the lower bound, with <= in place of >=.
      if (dStr2 != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        if (hasComponent) {
          sqlCond.append("C.").append(dialect.getStartColumn()).append(" <='").append(dStr2).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (hasInstance) {
          sqlCond.append("I.").append(dialect.getStartColumn()).append(" <='").append(dStr2).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (hasSession) {
          if (hasComponent | hasInstance) {
            sqlCond.append(" and ");
          }
          sqlCond.append("S.").append(dialect.getStartColumn()).append(" <='").append(dStr2).append("' "); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      // filter values are quoted SQL literals, so embedded quotes are doubled
      if (fstatus != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        if (hasComponent) {
          sqlCond.append("C.status='").append(StringUtils.replace(fstatus, "'", "''")).append("' ");
        } else {
          sqlCond.append("I.status='").append(StringUtils.replace(fstatus, "'", "''")).append("' ");
        }
      }
      if (fcomp != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        sqlCond.append("C.component_id='").append(StringUtils.replace(fcomp, "'", "''")).append("' ");
      }
      if (fsessiontype != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        sqlCond.append("S.session_type='").append(StringUtils.replace(fsessiontype, "'", "''")).append("' ");
      }
      if (fservice != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        sqlCond.append("I.service_id='").append(StringUtils.replace(fservice, "'", "''")).append("' ");
      }
      if (fcontent != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        sqlCond.append("I.content_id='").append(StringUtils.replace(fcontent, "'", "''")).append("' ");
      }
      if (fuser != null) {
        if (sqlCond.length() > 0) {
          sqlCond.append(" and ");
        }
        // "_null_" is the sentinel value of the null option from buildSelect; for users it becomes
        // "is null", since an equality test would never match a null id.
        if (fuser.equals("_null_")) {
          sqlCond.append("S.user_id is null ");
        } else {
          sqlCond.append("S.user_id='").append(StringUtils.replace(fuser, "'", "''")).append("' ");
        }
      }
      // WHERE is added only when there is at least one join or filter condition.
      if (sqlCond.length() > 0) {
        sql.append(" where ");
        sql.append(sqlCond);
      }

      // Without a dimension, groupBy is empty and the aggregates run over all matching rows as a
      // single row.
      if (!detail && (groupBy.length() > 0)) {
        sql.append(" group by ");
        sql.append(groupBy);
      }
      // In summary mode a fixed orderBy wins; otherwise each sort value matches at most one of
      // these tests, so at most one order by clause is added. The item sorts order by the group-by
      // expression.
      if (!detail) {
        if (orderBy.length() > 0) {
          sql.append(" order by ");
          sql.append(orderBy);
        } else {
          if ("countDesc".equals(sort)) {
            sql.append(" order by \"").append(dialect.getCountColumn()).append("\" desc");
          }
          if ("countAsc".equals(sort)) {
            sql.append(" order by \"").append(dialect.getCountColumn()).append("\" asc");
          }
          if ("totalDesc".equals(sort)) {
            sql.append(" order by \"Total Duration\" desc");
          }
          if ("totalAsc".equals(sort)) {
            sql.append(" order by \"Total Duration\" asc");
          }
          if ("minDesc".equals(sort)) {
            sql.append(" order by \"Min Duration\" desc");
          }
          if ("minAsc".equals(sort)) {
            sql.append(" order by \"Min Duration\" asc");
          }
          if ("maxDesc".equals(sort)) {
            sql.append(" order by \"Max Duration\" desc");
          }
          if ("maxAsc".equals(sort)) {
            sql.append(" order by \"Max Duration\" asc");
          }
          if ("avgDesc".equals(sort)) {
            sql.append(" order by \"Avg Duration\" desc");
          }
          if ("avgAsc".equals(sort)) {
            sql.append(" order by \"Avg Duration\" asc");
          }
          if ("itemDesc".equals(sort)) {
            sql.append(" order by ").append(groupBy).append(" desc");
          }
          if ("itemAsc".equals(sort)) {
            sql.append(" order by ").append(groupBy).append(" asc");
          }
        }
      }

      // sb collects the form first and then the result section; htmlContent is the finished string
      // for the chosen display mode.
      String htmlContent;
      StringBuffer sb = new StringBuffer();

      // povdiv2 holds the full form and is visible unless pov is "hide"; povdiv1, written later,
      // shows in the opposite case.
      sb.append("<div id='povdiv2' style='display:" + (("hide".equals(pov)) ? "none" : "block") + "'>\n");

      // The hide link swaps the two divs in the browser without a new request.
      sb.append("Selection Panel <a href='javascript:void' onclick=\" document.getElementById('povdiv2').style.display='none';document.getElementById('povdiv1').style.display='block';\">"+ProMessages.getInstance().getString("AuditReport.HIDE_OPTIONS")+"</a>\n"); //          //$NON-NLS-1$

      // The form id 'pov' is what selectItem looks up, and method='get' sends the submission
      // through doGet.
      sb.append("<form id='pov' method='get'>\n");
      sb.append("<div style='border:2px solid #cccccc'>\n");

      sb.append("<table width='100%' border='0'>\n");
      sb.append("<tr><td colspan='100'>Select Measures<br/>");
      // The checkboxes use the values after the default above, so a request with no measure shows
      // Count ticked.
      sb.append("<input type='checkbox' id='count' name='count' "+((CHECKED_VALUE.equals(count) ? "checked" : ""))+"/>"+ProMessages.getInstance().getString("AuditReport.COUNT"));
      sb.append("<input type='checkbox' id='total' name='total' "+((CHECKED_VALUE.equals(total) ? "checked" : ""))+"/>"+ProMessages.getInstance().getString("AuditReport.TOTAL_DURATION"));
      sb.append("<input type='checkbox' id='avg' name='avg' "+((CHECKED_VALUE.equals(avg) ? "checked" : ""))+"/>"+ProMessages.getInstance().getString("AuditReport.AVG_DURATION"));
      sb.append("<input type='checkbox' id='max' name='max' "+((CHECKED_VALUE.equals(max) ? "checked" : ""))+"/>"+ProMessages.getInstance().getString("AuditReport.MAX_DURATION"));
      sb.append("<input type='checkbox' id='min' name='min' "+((CHECKED_VALUE.equals(min) ? "checked" : ""))+"/>"+ProMessages.getInstance().getString("AuditReport.MIN_DURATION"));
      sb.append("</td></tr>\n");
      sb.append("<tr>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.REPORT_ON")+"</td>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.DISPLAY_AS")+"</td>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.SORT_BY")+"</td>");
      sb.append("<td></td>");
      sb.append("</tr>\n");

      sb.append("<tr>");
      sb.append("<td><select id='show' name='show'>");
      // The "invalid" prompt option matches no dimension branch; chosen as the display mode, it
      // falls through to "No Data To Display".
      sb.append("<option value='invalid'>"+ProMessages.getInstance().getString("AuditReport.SELECT")+"</option>");
      sb.append("<option value='sessiontype' " + (("sessiontype".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.SESSION_TYPE")+"</option>");
      sb.append("<option value='servicetype' " + (("servicetype".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.SERVICE_TYPE")+"</option>");
      sb.append("<option value='content' " + (("content".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.CONTENT_ID")+"</option>");
      sb.append("<option value='component' " + (("component".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.COMPONENT")+"</option>");
      sb.append("<option value='user' " + (("user".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.USER")+"</option>");
      sb.append("<option value='status' " + (("status".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.STATUS")+"</option>");
      sb.append("<option value='hours' " + (("hours".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.HOUR")+"</option>");
      sb.append("<option value='days' " + (("days".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.DAY_OF_WEEK")+"</option>");
      sb.append("<option value='month' " + (("month".equals(show)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.DAY_OF_MONTH")+"</option>");
      sb.append("</select></td>");
      sb.append("<td><select id='show2' name='show2'>");
      sb.append("<option value='invalid'>"+ProMessages.getInstance().getString("AuditReport.SELECT")+"</option>");
      sb.append("<option value='table' " + (("table".equals(show2)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.SUMMARY_TABLE")+"</option>");
      sb.append("<option value='detail' " + (("detail".equals(show2)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.DETAIL_TABLE")+"</option>");
      sb.append("<option value='chart' " + (("chart".equals(show2)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.CHART")+"</option>");
      sb.append("<option value='top10' " + (("top10".equals(show2)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.TOP_10_CHART")+"</option>");
      sb.append("<option value='top20' " + (("top20".equals(show2)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.TOP_20_CHART")+"</option>");
      sb.append("</select></td>");
      sb.append("<td><select id='sort' name='sort'>");
      sb.append("<option value='invalid'>"+ProMessages.getInstance().getString("AuditReport.SELECT")+"</option>");
      sb.append("<option value='countDesc' " + (("countDesc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.COUNT_DESCENDING")+"</option>");
      sb.append("<option value='countAsc' " + (("countAsc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.COUNT_ASCENDING")+"</option>");
      sb.append("<option value='totalDesc' " + (("totalDesc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.TOTAL_DURATION_DESCENDING")+"</option>");
      sb.append("<option value='totalAsc' " + (("totalAsc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.TOTAL_DURATION_ASCENDING")+"</option>");
      sb.append("<option value='avgDesc' " + (("avgDesc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.AVG_DURATION_DESCENDING")+"</option>");
      sb.append("<option value='avgAsc' " + (("avgAsc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.AVG_DURATION_ASCENDING")+"</option>");
      sb.append("<option value='maxDesc' " + (("maxDesc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.MAX_DURATION_DESCENDING")+"</option>");
      sb.append("<option value='maxAsc' " + (("maxAsc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.MAX_DURATION_ASCENDING")+"</option>");
      sb.append("<option value='minDesc' " + (("minDesc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.MIN_DURATION_DESCENDING")+"</option>");
      sb.append("<option value='minAsc' " + (("minAsc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.MIN_DURATION_ASCENDING")+"</option>");
      sb.append("<option value='itemDesc' " + (("itemDesc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.ITEM_DESCENDING")+"</option>");
      sb.append("<option value='itemAsc' " + (("itemAsc".equals(sort)) ? "selected" : "") + ">"+ProMessages.getInstance().getString("AuditReport.ITEM_ASCENDING")+"</option>");
      sb.append("</select></td>");
      sb.append("</tr>\n");

      sb.append("<tr><td colspan='100'>"+ProMessages.getInstance().getString("AuditReport.FILTERS")+"<br/>");
      sb.append("<table><tr>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.START_DATE")+"</td>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.END_DATE")+"</td>");
      sb.append("<td width='1'></td>");
      sb.append("</tr>\n");

      sb.append("<tr>");
      sb.append("<td nowrap>");
      // The date inputs echo the user's own text, escaped, only when it parsed; unparseable text
      // comes back empty, which shows that it was ignored.
      sb.append("<input name='date1' value='"+((dStr1 != null) ? escapeHtml(date1) : "")+"'> ");
      sb.append("<input type='button' value='Pick' onclick='displayDatePicker(\"date1\", false, \"ymd\", \"-\")'>");
      sb.append("</td>");
      sb.append("<td nowrap>");
      sb.append("<input name='date2' value='"+((dStr2 != null) ? escapeHtml(date2) : "")+"'> ");
      sb.append("<input type='button' value='Pick' onclick='displayDatePicker(\"date2\", false, \"ymd\", \"-\")'>");
      sb.append("</td>");
      sb.append("</tr>\n");

      sb.append("<tr>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.STATUS")+"</td>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.COMPONENT")+"</td>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.SESSION_TYPE")+"</td>");
      sb.append("</tr>\n");

      sb.append("<tr>");
      sb.append("<td>");
      // Each filter drop-down runs its list action on the first request of the HTTP session and
      // reads the stored rows afterwards.
      loadSelectOptions("fstatus", fstatus, session, sb, pentahoSession);
      sb.append("</td>");
      sb.append("<td>");
      loadSelectOptions("fcomp", fcomp, session, sb, pentahoSession);
      sb.append("</td>");
      sb.append("<td>");
      loadSelectOptions("fsessiontype", fsessiontype, session, sb, pentahoSession);
      sb.append("</td>");
      sb.append("</tr>\n");

      sb.append("<tr>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.USER")+"</td>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.CONTENT")+"</td>");
      sb.append("<td width='1'>"+ProMessages.getInstance().getString("AuditReport.SERVICE")+"</td>");
      sb.append("</tr>\n");

      sb.append("<tr>");
      sb.append("<td>");
      loadSelectOptions("fuser", fuser, session, sb, pentahoSession);
      sb.append("</td>");
      sb.append("<td>");
      loadSelectOptions("fcontent", fcontent, session, sb, pentahoSession);
      sb.append("</td>");
      sb.append("<td>");
      loadSelectOptions("fservice", fservice, session, sb, pentahoSession);
      sb.append("</td>");
      sb.append("</tr></table></td></tr>");

      sb.append("\n<tr><td colspan='4'><input type='checkbox' id='showquery' name='showquery' " + ((("on".equals(showQuery)) ? "checked" : "")) + "/>"+ProMessages.getInstance().getString("AuditReport.SHOW_QUERY"));
      sb.append("<p/><input type='submit' id='Go' name='Go' value='Go'/>");

      sb.append("\n</form></td></tr></table></div></div>");

      sb.append("\n<table>");
      // Showing the query takes precedence over every display mode: the SQL is escaped and printed
      // but never run.
      if ("on".equals(showQuery)) {
        sb.append("\n<tr><td colspan='100'><p/><br width='100%' size='1'/>");
        sb.append(escapeHtml(sql.toString()));
        sb.append("</td></tr>");
        htmlContent = sb.toString();
      } else if (("top10".equals(show2)) || ("top20".equals(show2))) {
        sb.append("\n<tr><td colspan='100'><table><tr><td>\n");
        final ArrayList messagesList = new ArrayList();
        final SimpleParameterProvider rawParameters = new SimpleParameterProvider();
        rawParameters.setParameter("image-width", "1000");
        rawParameters.setParameter("image-height", "500");
        rawParameters.setParameter("drill-url", itemUrl);
        if ("top10".equals(show2)) {
          rawParameters.setParameter("topX", "10");
        } else{
          rawParameters.setParameter("topX", "20");
        }
        rawParameters.setParameter("query", sql);
        ChartHelper.doChart("/public/pentaho-solutions/admin/audit/top10.flashwidget.xml", rawParameters,
            sb, pentahoSession, messagesList, null);
        
        sb.append("\n</td></tr></table></td></tr>\n");
        htmlContent = sb.toString();
      } else if ("chart".equals(show2)) {
        sb.append("\n<tr><td colspan='100'><table><tr><td>\n");
        final ArrayList messagesList = new ArrayList();
        final SimpleParameterProvider rawParameters = new SimpleParameterProvider();
        rawParameters.setParameter("image-width", "1000");
        rawParameters.setParameter("image-height", "500");
        rawParameters.setParameter("query", sql);
        ChartHelper.doChart("/public/pentaho-solutions/admin/audit/chart.flashwidget.xml", rawParameters,
            sb, pentahoSession, messagesList, null);
        
        sb.append("\n</td></tr></table></td></tr>\n");
        htmlContent = sb.toString();
      } else if (("table".equals(show2)) || ("detail".equals(show2))) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("query", sql.toString());
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ISolutionEngine engine = SolutionHelper.execute("Audit Report", pentahoSession, "admin/audit/audit1.xaction", params, baos);
        // status 6 marks a successful execution
        if (engine.getStatus() == 6) {
          final IActionParameter param = engine.getExecutionContext().getOutputParameter("query-result");
          if (param != null) {
            IPentahoResultSet rs = param.getValueAsResultSet();
            sb.append("\n<tr><td colspan='100'><table cellpadding='0' cellspacing='0'>");
              StringBuffer buf = new StringBuffer();
              // Without metadata no rows are written, though the surrounding table tags are still
              // added.
              if (rs.getMetaData() != null) {
                Object[][] colHeaders = rs.getMetaData().getColumnHeaders();
                Object[][] rowHeaders = rs.getMetaData().getRowHeaders();
                boolean hasColumnHeaders = (colHeaders != null) ? true : false;
                boolean hasRowHeaders = (rowHeaders != null) ? true : false;

                if (hasColumnHeaders) {
                  // One HTML row per column-header row, padded with an empty cell for each
                  // row-header column so the headers line up over the data.
                  for (int y = 0; y < colHeaders.length; y++) {
                    buf.append("\n<tr>");
                    if (hasRowHeaders) {
                      for (int x = 0; x < rowHeaders[0].length; x++) {
                        buf.append("<td></td>");
                      }
                    }
                    for (int x = 0; x < colHeaders[y].length; x++) {
                      buf.append("<td class=\"portlet-table-header\" >").append(colHeaders[y][x]).append("</td>");
                    }
                    buf.append("</tr>");
                  }
                }
                Object[] row = rs.next();
                int rowCount = 0;
                // Dates are shown as yyyy-MM-dd HH:mm:ss and non-integral numbers with two
                // decimals, e.g. 3.14159 prints as 3.14.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DecimalFormat df = new DecimalFormat("0.00");

                // Stops after limit rows (100) even if the result set has more.
                while ((row != null) && (rowCount < limit)) {
                	buf.append("\n<tr>");

                  if (hasRowHeaders) {
                    // Row-header cells are written from the last entry back to the first.
                    for (int x = rowHeaders[rowCount].length - 1; x >= 0; x--) {
                      buf.append("<td>").append(rowHeaders[rowCount][x].toString()).append("</td>");
                    }
                  }

                  for (int x = 0; x < row.length; x++) {
                    if (row[x] != null) {
                      Object vx = row[x];

                      String iu = null;
                      // Only the first column gets a drill-down target: "_category_" is replaced
                      // with the value escaped for JavaScript, and the whole URL is then
                      // HTML-escaped for the href. Example: a user value a'b becomes selectItem(
                      // "fuser", "a\'b" ), and in the attribute the quotes become &quot; and
                      // &#39;.
                      if (x == 0) {
                        iu = StringUtils.replaceOnce(itemUrl, "_category_", StringEscapeUtils.escapeJavaScript(row[x].toString()));
                      }

                      if (vx instanceof String) {
                        if (iu != null) {
                          buf.append("<td style='text-align:left'><a href='").append(escapeHtml(iu)).append("'>").append(escapeHtml(row[x].toString())).append("</a></td>");
                        } else {
                          buf.append("<td style='text-align:left'>").append(escapeHtml(row[x].toString())).append("</td>");
                        }
                      } else if (vx instanceof BigDecimal) {
                        // BigDecimal, Integer and Long print with toString; only other Number
                        // types go through the 0.00 format.
                        buf.append("<td style='text-align:right'>").append(row[x].toString()).append("</td>");
                      } else if ((vx instanceof Integer) || (vx instanceof Long)) {
                        buf.append("<td style='text-align:right'>").append(row[x].toString()).append("</td>");
                      } else if (vx instanceof Number) {
                        buf.append("<td style='text-align:right'>");
                        buf.append(df.format(row[x]));
                        buf.append("</td>");
                      } else if (vx instanceof Date) {
                        buf.append("<td style='text-align:right'>");
                        buf.append(sdf.format((Date) row[x]));
                        buf.append("</td>");
                      }
                    } else {
                      // A null value shows as "---", so each row keeps one cell per column.
                      buf.append("<td>---</td>");
                    }
                  }
                  buf.append("</tr>");
                  row = rs.next();
                  rowCount++;
                }
              }
              sb.append(buf);
            sb.append("\n</table></td></tr>");
          }//end of if (param != null)
        }//end of if (engine.getStatus() == 6)
        htmlContent = sb.toString();
      } else {
        // A missing or unknown display mode shows this message below the form instead of any
        // result.
        sb.append("\n<tr><td>No Data To Display</td></tr>");
        htmlContent = sb.toString();
      }

      // The writer is obtained after the character encoding was set at the top of the method, so
      // the encoding applies to the page. Output order is header, script, breadcrumbs, collapsed
      // panel, content, footer.
      final PrintWriter out = response.getWriter();
      out.println(header);

      // Defines selectItem, which the drill-down links in the table and charts call.
      writeSelectScript(out);

      writeBreadcrumbs(out);
      
      out.println(" ");
      
      // povdiv1 is the collapsed bar and is visible exactly when povdiv2 is hidden.
      out.print("  <div id='povdiv1' style='display:");
      if ("hide".equals(pov)) {
      	out.print("block");
      } else {
      	out.print("none");
      }
      out.println(";border-bottom:2px solid #cccccc;'>");
      
      out.println(" Selection Panel <a href='javascript:void' onclick=\"document.getElementById('povdiv1').style.display='none'; document.getElementById('povdiv2').style.display='block';\">(show)</a>");
      out.println("  </div>");

      out.println(" ");

      out.println(htmlContent);
      out.println(footer);
    } finally {
      PentahoSystem.systemExitPoint();
    }
  }

  /**
   * Replaces the five HTML-special characters with entities, e.g. a<b'c becomes a&lt;b&#39;c. A
   * null value throws NullPointerException on length(), which is why the date inputs are escaped
   * only when their parse succeeded.
   */
  private static String escapeHtml(final String value) {
    final StringBuffer buf = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Writes the selectItem script, which selects the option whose value matches in the drop-down
   * with the given id; the text 'null' is mapped to the "_null_" sentinel first. It does not
   * submit the form, so the user still presses Go. The page also loads js/utils.js.
   */
  private void writeSelectScript(final PrintWriter out) {
    out.println("  <script>");
    out.println("  function selectItem( name, value ) { ");
    out.println("    var form = document.getElementById('pov'); ");
    out.println("    var ctrl = document.getElementById( name ); ");
    out.println("    if( value == 'null' ) value = '_null_'; ");
    out.println("    if( ctrl ) { ");
    out.println("      if( ctrl.type == 'select-one' ) { ");
    out.println("        for(i=0;i<ctrl.options.length;i++) { ");
    out.println("          if(ctrl.options[i].value == value) {ctrl.selectedIndex=i;break;} ");
    out.println("        } ");
    out.println("      } ");
    out.println("    } ");
    out.println("  } ");
    out.println("  </script>");

    out.println("  <script language='JavaScript' src='js/utils.js'></script>");
    out.println("  ");
  }

  /**
   * Writes a fixed trail of three links, the last of which reloads the current page with
   * history.go(0).
   */
  private void writeBreadcrumbs(final PrintWriter out) {
    out.println("<table width='100%' class='content_table' border='0' cellpadding='0' cellspacing='0' height='20' style='padding-left: 5px; height: 24px;'>");
    out.println("   <tr>");
    out.println("      <td>");
    out.println("         <table>");
    out.println("            <tr>");
    out.println("               <td>");
    out.println(" ");
    out.println("                  <div class='icon_folder_sm'><a href='Administrator'>Administrator</a></div>");
    out.println("               </td>");
    out.println("               <td>");
    out.println("                  <div class='icon_folder_sm'><a href='AuditReportList'>Audit Reports</a></div>");
    out.println("               </td>");
    out.println("               <td>");
    out.println("                  <div class='icon_folder_sm'><a href='javascript:history.go(0)'>Ad-Hoc Report</a></div>");
    out.println("               </td>");
    out.println("            </tr>");
    out.println("         </table>");
    out.println("      </td>");
    out.println(" ");
    out.println("   </tr>");
    out.println("</table>");
  }
}
