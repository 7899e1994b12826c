/*
 * Reads and verifies DSC certificates that come as a file, an input stream or an existing
 * CertificateInfo, and lists every certificate that DscParser reports. The file methods open a
 * buffered stream and pass it to the matching stream method. The stream methods hand the data to
 * DscParser, and toInfo turns each parsed content object into a CertificateInfo with a computed
 * expired flag. Every public static method of the reader catches any exception, logs it at debug
 * level when allowed, and rethrows it as a DscException. That exception's message is decoded by
 * StringDecoder from an EncodedString.
 */
package com.calrodor.commons.dsc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.calrodor.commons.dsc.util.StringDecoder;
import com.calrodor.commons.dsc.tlsup.util.EncodedString;

public class CertificateReader {
  /**
   * Shared logger for all static methods. Debug output also needs DscConfig.isDebugEnabled(), so
   * both switches must be on.
   */
  private static final Log LOG = LogFactory.getLog(CertificateReader.class);
  
  /**
   * verify the certificate in the provided file 
   * @param certificate {@link File} containing a pentaho DSC certificate
   * @throws DscException if the certificate could not be verified
   */
  public static void verifyFile(final File certificate) throws DscException {
    // Declared outside the try so the finally block can close it. It stays null if validation
    // fails, and closeQuietly ignores null.
    BufferedInputStream biStream = null;
    try {
    	// Validate throws IllegalArgumentException inside the try, so a null or missing file
    	// reaches the caller as a DscException, not an unchecked exception.
    	Validate.notNull(certificate);
    	Validate.isTrue(certificate.exists());
    	biStream = new BufferedInputStream(new FileInputStream(certificate));
    	// A DscException thrown by verifyStream is caught below and wrapped in a second
    	// DscException.
    	verifyStream(biStream); 
    } catch (Exception e) {
    	// DscConfig is checked first, so the log level is only queried when the library's own
    	// debug switch is on.
    	if (DscConfig.isDebugEnabled() && LOG.isDebugEnabled()) {
    		LOG.debug(new EncodedString(new long[]{8750560312475792944L, -91503060232572425L,
    				-5753465794519154845L, 1368211796612477776L}).toString(), e);
    	}
    	// The original exception is kept as the cause, so the underlying parser failure stays in
    	// the stack trace.
    	throw new DscException(StringDecoder.decode(new EncodedString(new long[]{-9124813521588567862L,
    			-4200093283435411384L, -8226483991325411562L, 5913553932867065175L, 1547925720956638460L,
    			1903746068760417012L, -1547226623010249271L, -5843253139858073437L}).toString()),e);
    } finally {
      // Runs on both success and failure. This method owns the stream it opened, because
      // verifyStream does not close it.
      IOUtils.closeQuietly(biStream);
    }
  }
  
  /**
   * Read a certificate from a provided file
   * @param certificate {@link File} containing a pentaho DSC certificate
   * @throws DscException if the certificate could not be read
   * @return {@link CertificateInfo}
   */
  public static CertificateInfo readFile(final File certificate) throws DscException {
    BufferedInputStream biStream = null;
    try {
    	Validate.notNull(certificate);
    	Validate.isTrue(certificate.exists());
    	biStream = new BufferedInputStream(new FileInputStream(certificate));
    	// The result is computed before the finally block closes the stream, so parsing completes
    	// while the stream is still open.
    	return readStream(biStream); 
    } catch (Exception e) {
    	if (DscConfig.isDebugEnabled() && LOG.isDebugEnabled()) {
    		LOG.debug(new EncodedString(new long[]{6295676783281030792L, 9105815182503051310L,
    				-6159813152125622408L, -3238136357623198591L, -6136427726612177477L, 8711878131275049271L})
    				.toString(), e);
    	}
    	throw new DscException(StringDecoder.decode(new EncodedString(new long[]{-525831882165818530L,
    			-6438272162261835891L, -4026768620821674381L, 2066111699357341689L, -8800172568462092475L,
    			9048886887946145365L, 1007802424068408094L, -3682016709671681782L}).toString()),e);
    } finally {
      IOUtils.closeQuietly(biStream);
    }
  }
  
  /**
   * verify the certificate on the provided stream 
   * @param certificate InputStream containing a pentaho DSC certificate
   * @throws DscException if the certificate could not be verified
   */
  public static void verifyStream(final InputStream certificate) throws DscException {
    try {
    	Validate.notNull(certificate);
    	// The stream is left open here. Closing it is the caller's job, as verifyFile and readFile
    	// do.
    	DscParser.verifyStream(certificate); 
    } catch (Exception e) {
    	if (DscConfig.isDebugEnabled() && LOG.isDebugEnabled()) {
    		LOG.debug(new EncodedString(new long[]{9018831625387333315L, 9049978037674930571L,
    				8244326384517037548L, 6383693764185983860L}).toString(), e);
    	}
    	throw new DscException(StringDecoder.decode(new EncodedString(new long[]{-9124813521588567862L,
    			-4200093283435411384L, -8226483991325411562L, 5913553932867065175L, 1547925720956638460L,
    			1903746068760417012L, -1547226623010249271L, -5843253139858073437L}).toString()),e);
    } 
  }
  
  /**
   * Read a certificate from a provided InputStream
   * @param certificate containing a pentaho DSC certificate
   * @throws DscException if the certificate could not be read
   */ 
  public static CertificateInfo readStream(final InputStream certificate) throws DscException {
    try {
    	Validate.notNull(certificate);
    	// Parsing and conversion share one try, so a failure in either becomes the same
    	// DscException.
    	return toInfo(DscParser.parse(certificate));
    } catch (Exception e) {
    	if (DscConfig.isDebugEnabled() && LOG.isDebugEnabled()) {
    		LOG.debug(new EncodedString(new long[]{191057889253861511L, -958029454380981829L,
    				6600253507687635292L, -2617878541254252035L, -3972914765955809481L, 7427542124142805904L})
    				.toString(), e);
    	}
    	throw new DscException(StringDecoder.decode(new EncodedString(new long[]{-525831882165818530L,
    			-6438272162261835891L, -4026768620821674381L, 2066111699357341689L, -8800172568462092475L,
    			9048886887946145365L, 1007802424068408094L, -3682016709671681782L}).toString()),e);
    } 
  } 
  
  /**
   * read all the available certificates
   * @return {@link List} with {@link CertificateInfo} representing all the certificates available
   * @throws DscException 
   */
  public static List<CertificateInfo> listAll() throws DscException {
    try {
      // An empty contents list yields an empty result. A failure converting any single entry
      // aborts the whole call, and no partial list is returned.
      List<CertificateInfo> cis = new ArrayList<CertificateReader.CertificateInfo>();
      List<PentahoDscContent> contents = DscParser.listContents();
      CertificateInfo tmp;
      for (PentahoDscContent pentahoDscContent : contents) {
        tmp = toInfo(pentahoDscContent);
        cis.add(tmp);
      }
      // Sorts by subject through CertificateInfo.compareTo. A null subject throws
      // NullPointerException, which the catch turns into a DscException.
      Collections.sort(cis);
      return cis;
    } catch (Exception e) {
    	if (DscConfig.isDebugEnabled() && LOG.isDebugEnabled()) {
    		LOG.debug(new EncodedString(new long[]{5440992311704509075L, 8304975137541426341L,
    				-2705475168661401320L, 1373071959774313354L, 1131319619217388855L, -5566991231568281459L,
    				4741510061058049793L}).toString(), e);
    	}
    	throw new DscException(StringDecoder.decode(new EncodedString(new long[]{2549565459210312635L,
    			-8226217163757230374L, -6589689000718148413L, -4110268942578120938L, 7326594181438943374L,
    			-6102857951341850768L, -8312370633089708700L, 2648022628696578984L, -447067805668423766L})
    			.toString()),e);
    }
  }
  
  /**
   * convert a parsed certificate to a {@link CertificateInfo}; it is marked as expired
   * when the current date lies outside its validity period.
   */
  private static CertificateInfo toInfo(PentahoDscContent pentahoDscContent) {
    // The flag covers both "not yet valid" and "past expiry". With notAfter one second before now,
    // now.after(notAfter) is true, so it is flagged. With now exactly equal to notAfter, the
    // strict comparison leaves it unflagged. A null bound counts as unbounded on that side.
    boolean expired = false;
    final Date now = new Date();
    final Date notBefore = pentahoDscContent.getNotBefore();
    if (notBefore != null && now.before(notBefore)) {
      expired = true;
    }
    final Date notAfter = pentahoDscContent.getNotAfter();
    if (notAfter != null && now.after(notAfter)) {
      expired = true;
    }
    return new CertificateInfo(pentahoDscContent.getAlias(),
        pentahoDscContent.getSubject(), pentahoDscContent.getHolder(), notBefore,
        notAfter, expired, pentahoDscContent.getVersionPattern(), pentahoDscContent.getLevel());
  }
  
  /**
   * verify an existing {@link CertificateInfo}
   * @throws DscException if an exception has occurred during the verification 
   */
  public static void verifyInfo(CertificateInfo certificate) throws DscException {
    try {
    	// A null certificate throws NullPointerException inside the try and so becomes a
    	// DscException. Only the alias and version pattern are checked. The stored dates and
    	// expired flag are not consulted.
    	DscParser.verifyAlias(certificate.getAlias(), certificate.getVersionPattern());
    } catch (Exception e) {
    	if (DscConfig.isDebugEnabled() && LOG.isDebugEnabled()) {
    		LOG.debug(new EncodedString(new long[]{-6299830973977313630L, 3777986694451867955L,
    				-5472815682821784006L, 8209294144493282505L, 2523833505869021998L}).toString(), e);
    	}
    	throw new DscException(StringDecoder.decode(new EncodedString(new long[]{8724705958528181921L,
    			572136482317089164L, -1068803142852705150L, -2011878105217176485L, -2423084936701028403L,
    			-8036880360261925976L, 7161025753549108119L, 5801781785203877670L}).toString()),e);
    } 
  }

  /**
   * Value object built by toInfo. Fields are set only in the constructor and have no setters. The
   * Date and principal references are stored and returned as given, not copied. Natural ordering
   * is by subject.
   */
  public static class CertificateInfo implements Comparable {
    private String alias;
    private String subject;
    private Date notBefore;
    private Date notAfter;
    private boolean expired;
    private X500Principal holder;
    private String versionPattern;
    /**
     * Boxed Integer passed straight through, so it may be null.
     */
    private Integer level;

    public CertificateInfo(String alias, String subject, X500Principal holder, Date notBefore,
        Date notAfter, boolean expired, String versionPattern, Integer level) {
      this.alias = alias;
      this.subject = subject;
      this.notBefore = notBefore;
      this.notAfter = notAfter;
      this.expired = expired;
      this.holder = holder;
      this.versionPattern = versionPattern;
      this.level = level;
    }

    @Override
    public String toString() {
      // Writes one labelled line per field, with each label prefix taken from an EncodedString.
      // Null fields print as "null", except holder, whose explicit toString() call throws
      // NullPointerException when it is null.
      final StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw);
      pw.println(new EncodedString(new long[]{4286521629645869599L,
          -7012961697539767441L}).toString() +  alias);
      pw.println(new EncodedString(new long[]{-1132068614925163445L,
          -2484674652005013613L, -5177217817338218455L}).toString() +  subject);
      pw.println(new EncodedString(new long[]{2869922909875453870L, 2904634236617194023L,
          -760848756410241506L}).toString() +  notBefore);
      pw.println(new EncodedString(new long[]{-311379013618598077L, 5490964789885213402L,
          -574434450429681343L}).toString() +  notAfter);
      pw.println(new EncodedString(new long[]{7322783338030687586L, 5753217633167488751L,
          8455950251277801384L}).toString() +  expired);
      pw.println(new EncodedString(new long[]{-5506832340827581875L,
          -3748661796111366432L, -1146517472324275301L}).toString() +  versionPattern);
      pw.println(new EncodedString(new long[]{6177114440799923660L,
          -3177900397885016747L}).toString() +  holder.toString());
      pw.println(new EncodedString(new long[]{6542799192164108734L, 652588138469866225L,
          7371175477085416933L}).toString() +  level);
      sw.flush();
      return sw.toString();
    }
    
    public String getSubject() {
      return subject;
    }

    public Date getNotBefore() {
      return notBefore;
    }

    public Date getNotAfter() {
      return notAfter;
    }

    public boolean isExpired() {
      return expired;
    }

    public X500Principal getHolder() {
      return holder;
    }

    public String getVersionPattern() {
      return versionPattern;
    }

    public String getAlias() {
      return alias;
    }

    public Integer getLevel() {
      return level;
    }

    /**
     * compare 2 CertificateInfo by their subject.
     */
    public int compareBySubject(CertificateInfo o) {
      // Uses String.compareTo, which is case-sensitive and lexicographic. A null subject on either
      // side throws NullPointerException.
      return this.subject.compareTo(o.subject);
    }

    @Override
    public int compareTo(Object o) {
      // Comparable is raw here, so passing anything that is not a CertificateInfo throws
      // ClassCastException.
      return this.compareBySubject ((CertificateInfo)o);
    }
  }
}
