/*
 * Checks the SMTP mail settings and can send a test message. performTest reads each setting from
 * the settings file through PathBasedSystemSettings, with empty text as the default, and adds rows
 * in a fixed order. The host, sender, user id and password rows are graded PASS or WARN, and the
 * file-exists row PASS or FAIL. A final row reports the send test, which runs only when the
 * required settings are present and neither the constructor nor mail.run.send.test has turned
 * sending off.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticAttribute;
import com.calrodor.diagnostics.base.DiagnosticTestResult;
import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest.CanRunStatus;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.i18n.Messages;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.dom4j.Document;
import org.dom4j.Node;
import org.pentaho.platform.engine.core.system.PathBasedSystemSettings;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.SystemSettings;
import org.pentaho.platform.util.logging.Logger;

public class EmailTest extends BaseDiagnosticTest {
	private static final long serialVersionUID = -6313849334527111375L;

	/**
	 * Settings file read for every row and for the JavaMail properties.
	 */
	static final String configPath = "smtp-email/email_config.xml";
	private static final String mailerName = "smtpsend";

	/**
	 * Starts as true. A mail.run.send.test value of false sets this field to false and nothing
	 * sets it back, so later performTest calls on the same instance skip sending even if the
	 * setting changes.
	 */
	private boolean runSendTest = true;

	public EmailTest() {
	}

	/**
	 * Passing false skips the send step. When the settings are complete, the last row then reports
	 * PASS with the not-run message.
	 */
	public EmailTest(boolean runSendTest) {
		this.runSendTest = runSendTest;
	}

	public CanRunStatus getCanRunDiagnostic() {
		return CanRunStatus.OK_TO_RUN_TEST;
	}

	public String getName() {
		return "EmailTester"; //$NON-NLS-1$
	}

	public String getId() {
		return "EmailTester"; //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.getMessage("EmailTester.USER_DESCRIPTION"); //$NON-NLS-1$
	}

	public List<IDiagnosticDisplay> performTest() throws DiagnosticException {
		SystemSettings systemSettings = new PathBasedSystemSettings();

		Document document = systemSettings.getSystemSettingsDocument(configPath);
		// A null document means the file was not loaded, so the first row is FAIL with the value
		// "false".
		boolean emailFileExists = (document != null);

		List<IDiagnosticDisplay> diagnosticResults = new ArrayList<IDiagnosticDisplay>();

		/****** EMAIL CONFIG FILE EXISTS [True] *********/
		diagnosticResults.add(new DiagnosticTestResult(emailFileExists, "EmailFileExists", "Email File Exists", "Email File Exists", ""
				+ emailFileExists, null));

		/****** TRANSPORT PROTOCOL [mail.transport.protocol] *********/
		String transportProtocol = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.transport.protocol", "");
		diagnosticResults.add(new DiagnosticAttribute("TransportProtocol", "Transport Protocol", "Transport Protocol", transportProtocol, null));
		
		/****** JAVAMAIL DEBUG [mail.debug] *********/
		String javaMailDebug = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.debug", "");
		diagnosticResults.add(new DiagnosticAttribute("JavaMailDebug", "Java Mail Debug", "Java Mail Debug", javaMailDebug, null));

		/****** SMTP HOST [mail.smtp.host] *********/
		String smtpHost = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.smtp.host", "");
		diagnosticResults.add(new DiagnosticTestResult(smtpHost.equals("") ? ResultCode.WARN : ResultCode.PASS, "SMTPHost", "SMTP Host", "SMTP Host", smtpHost,
				null));
		
		/****** SMTP PORT [mail.smtp.port] *********/
		String smtpPort = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.smtp.port", "");
		diagnosticResults.add(new DiagnosticAttribute("SMTPPort", "SMTP Port", "SMTP Port", smtpPort, null));

		/****** START TLS ENABLE (true, false) [mail.smtp.starttls.enable] *********/
		String tlsEnable = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.smtp.starttls.enable", "");
		diagnosticResults.add(new DiagnosticAttribute("StartTLSEnable", "Start TLS Enable", "Start TLS Enable", tlsEnable, null));
		
		/****** SMTP AUTH [True] [mail.smtp.auth] *********/
		String smtpAuth = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.smtp.auth", "");
		// Only a case-insensitive "true" turns authentication on: "TRUE" does, while "yes" or an
		// empty value does not. This flag decides whether missing credentials count as warnings
		// and whether the session gets an Authenticator.
		boolean amAuthenticated = "true".equalsIgnoreCase(smtpAuth);

		diagnosticResults.add(new DiagnosticAttribute("SMTPAuth", "SMTP Auth", "SMTP Auth", smtpAuth, null));
		
		/****** SMTP SSL [True/False]  *********/
		String smtpSsl = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.smtp.ssl", "");
		diagnosticResults.add(new DiagnosticAttribute("SMTPSSL", "SMTP SSL", "SMTP SSL", smtpSsl, null));
		
		/****** SMTP QUIT WAIT - Used when connecting to gmail  *********/
		String quitWait = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/properties/mail.smtp.quitwait", "");
		diagnosticResults.add(new DiagnosticAttribute("SMTPQuitWait", "SMTP Quit Wait", "SMTP Quit Wait, Used when connecting to gmail", quitWait, null));
		
		/****** POP3 (Server) *********/
		String pop3Server = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/mail.pop3", "");
		diagnosticResults.add(new DiagnosticAttribute("POP3Server", "POP3 Server", "POP3 Server", pop3Server, null));
		
		/****** MAIL.FROM.DEFAULT *********/
		String mailFromDefault = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/mail.from.default", "");
		diagnosticResults.add(new DiagnosticTestResult(mailFromDefault.equals("") ? ResultCode.WARN : ResultCode.PASS, "MailFromDefault", "Mail From Default", "Mail From Default", mailFromDefault,
				null));

		/****** MAIL.USERID *********/
		String mailUserId = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/mail.userid", "");	
		// An empty user id is a WARN only when authentication is on. Without authentication it
		// still grades PASS.
		diagnosticResults.add(new DiagnosticTestResult(amAuthenticated && mailUserId.equals("") ? ResultCode.WARN : ResultCode.PASS, "MailUserID", "Mail User ID", "Mail User ID", mailUserId, null));

		/****** MAIL.PASSWORD *********/
		String mailPassword = systemSettings.getSystemSetting(EmailTest.configPath,"email-smtp/mail.password", "");
		// The row shows only whether a password exists, as "true" or "false", never the password
		// text. A password of only spaces such as "  " counts as missing here, while the send
		// check below tests for an exactly empty string.
		boolean mailPasswordExists = mailPassword != null && mailPassword.trim().length() > 0;
		diagnosticResults.add(new DiagnosticTestResult(amAuthenticated && !mailPasswordExists ? ResultCode.WARN : ResultCode.PASS, "MailPasswordExists", "Mail Password Exists", "Mail Password Exists", ""
				+ mailPasswordExists, null));

		/****** SEND EMAIL TEST *********/
		ResultCode sendTestResult = ResultCode.WARN;
		// Every branch below replaces the text, and only a send that is turned off or that
		// succeeds sets PASS.
		String testMessage = "";
		// The settings count as not configured when the host or sender is empty, or when
		// authentication is on and the user id or password is empty. For example, auth true with
		// user "u" and password "" stops here with WARN.
		if (smtpHost.equals("") //$NON-NLS-1$
				|| ((mailPassword.equals("") || mailUserId.equals("")) && amAuthenticated) //$NON-NLS-1$
				|| mailFromDefault.equals("")) { //$NON-NLS-1$
			testMessage = Messages.getMessage("EmailTester.NOT_CONFIGURED"); //$NON-NLS-1$
		} else {
			// The default is "true", so only an explicit case-insensitive "false" turns sending
			// off.
			String enabled = systemSettings.getSystemSetting(EmailTest.configPath, "email-smtp/mail.run.send.test", "true");
			if (enabled.equalsIgnoreCase("false")) { //$NON-NLS-1$
				runSendTest = false;
			}
			// sendTest
			if (runSendTest) {
				// Every child of email-smtp/properties becomes a JavaMail property keyed by its
				// element name, so a mail.smtp.host element with the text h gives
				// mail.smtp.host=h. Any failure here is swallowed, and the session is built from
				// whatever was collected.
				Properties props = new Properties();
				try {
					org.pentaho.platform.api.engine.ISystemSettings systemSettingsDoc = PentahoSystem.getSystemSettings();
					Document doc = systemSettingsDoc.getSystemSettingsDocument(configPath);
					List propertyNodes = doc.selectNodes("/email-smtp/properties/*"); //$NON-NLS-1$
					for (Iterator it = propertyNodes.iterator(); it.hasNext();) {
						Node node = (Node) it.next();
						props.put(node.getName(), node.getText());
					}
				} catch (Exception e) {
					// could be bad config data or no file, continue anyway.
				}
				Session session = null;

				if (amAuthenticated){
					// The Authenticator returns the user id and password captured from the locals
					// above whenever JavaMail asks for credentials.
					session = Session.getInstance(props, new Authenticator() {

						protected PasswordAuthentication getPasswordAuthentication() {
							String myUserId = mailUserId;
							String myPassword = mailPassword;
							return new PasswordAuthentication(myUserId, myPassword);
						}
					});
				} else{
					session = Session.getInstance(props);				
				}
				try {
					// The message goes from and to mail.from.default, so a successful test arrives
					// in the sender's own mailbox. InternetAddress.parse also accepts a
					// comma-separated list of recipients.
					Message message = new MimeMessage(session);
					message.setFrom(new InternetAddress(mailFromDefault));
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailFromDefault));
					message.setSubject(Messages.getMessage("EmailTester.SUBJECT")); //$NON-NLS-1$
					message.setText(Messages.getMessage("EmailTester.MESSAGE")); //$NON-NLS-1$
					message.setHeader("X-Mailer", mailerName); //$NON-NLS-1$
					message.setSentDate(new Date());
					// Transport.send connects with the session properties, sends and closes.
					// Reaching the next line means it threw nothing, so the row becomes PASS.
					Transport.send(message);
					testMessage = Messages.getFormattedMessage("EmailTester.MESSAGE_SENT_TO", mailFromDefault); //$NON-NLS-1$
					sendTestResult = ResultCode.PASS;
				} catch (Exception e) {
					// Any failure, from address parsing to the connection, is logged and leaves
					// the row at WARN with the exception's message.
					Logger.error(EmailTest.class, Messages.getMessage("EmailTester.NOT_CONFIGURED"), e); //$NON-NLS-1$
					testMessage = Messages.getFormattedMessage("EmailTester.ERROR_MESSAGE", e.getMessage()); //$NON-NLS-1$
				}
			} else {
				// A send that is turned off counts as PASS, not WARN.
				sendTestResult = ResultCode.PASS;
				testMessage = Messages.getMessage("EmailTester.USER_SEND_TEST_NOT_RUN"); //$NON-NLS-1$
			}
		}
		// Always appended last, so a call that completes returns fourteen rows.
		diagnosticResults.add(new DiagnosticTestResult(sendTestResult, "SendEmailTest", "Send Email Test", "Send Email Test", testMessage, null));
		return diagnosticResults;
	}

	public String getDiagnosticTestHelpLink() {
		return null;
	}

}
