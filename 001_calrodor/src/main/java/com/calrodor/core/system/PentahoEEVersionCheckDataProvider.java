/*
 * Builds a map of extra key and value entries for the version checker, gathered once when the
 * object is constructed. The keys are strings produced by EncodedString when the class loads. The
 * map records the current time, the class-load start time and the processor count. It adds current
 * and peak user counts from the UsageMonitor that UserCountListener stores in the servlet context,
 * and fields of the loaded DSC content together with a signature read from the user Preferences
 * tree. Failures while loading or reading the DSC content are stored as map entries rather than
 * thrown.
 */
package com.calrodor.core.system;

import com.calrodor.commons.dsc.DscContentLoader;
import com.calrodor.commons.dsc.DscException;
import com.calrodor.commons.dsc.DscPreferenceStore;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.commons.dsc.tlsup.codec.EncodedString;
import com.calrodor.messages.ProMessages;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.servlet.ServletContext;

import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.versionchecker.PentahoVersionCheckDataProvider;

/*
 * Extends Pentaho's Community Version Checker policy to add
 * more EE-specific information, such as the current and maximum
 * number of users.
 */
@SuppressWarnings("serial")
public class PentahoEEVersionCheckDataProvider extends PentahoVersionCheckDataProvider implements Serializable {
  
	private static final long serialVersionUID = -5933528428435201251L;
	/**
	 * Filled only by collectUsageInfo during construction; getExtraInformation hands out this same
	 * map.
	 */
	private Map<String, String> extraInformation = new HashMap<String, String>();
	/**
	 * Key for the message of any Throwable caught in the DSC block.
	 */
	private static final String exceptionKey = new EncodedString(new long[] {
	  -3024246751278654768L,
	  6994162793422807976L,
	  -4302248507118601446L,
	  2558628701315767912L
	}).toString();
	/**
	 * Key for the DscException message when the DSC content fails to load.
	 */
	private static final String dscErrorKey = new EncodedString(new long[] {
	  -7510141675322348930L,
	  -4897823102493964336L,
	  3961712913745428865L
	}).toString();
	private static final String issuedKey = new EncodedString(new long[] {
	  -8138351705105032094L,
	  562404716555261670L
	}).toString();
	private static final String currentTimeKey = new EncodedString(new long[] {
	  -1701477005961545285L,
	  8646981484820950759L
	}).toString();
	private static final String infoKey = new EncodedString(new long[] {
	  -1586013737682048585L,
	  -2057953607780308196L
	}).toString();
	private static final String notBeforeKey = new EncodedString(new long[] {
	  9072493569035366868L,
	  1148532141559377365L
	}).toString();
	private static final String notAfterKey = new EncodedString(new long[] {
	  -7460483710393513284L,
	  4375910076564256829L
	}).toString();
	private static final String startTimeKey = new EncodedString(new long[] {
	  3923994506785163542L,
	  7438059815887583791L
	}).toString();
	private static final String currentUsersKey = new EncodedString(new long[] {
	  -3708148099102230161L,
	  -2054632776286637557L
	}).toString();
	private static final String maxUsersKey = new EncodedString(new long[] {
	  7796125340240520766L,
	  1502590137360202636L
	}).toString();
	private static final String processorsKey = new EncodedString(new long[] {
	  6219046447739492661L,
	  5413743956317570964L
	}).toString();
	private static final String signatureKey = new EncodedString(new long[] {
	  4915368050804647955L,
	  -4956690272309084446L
	}).toString();
	/**
	 * Computed once at class initialisation, so every instance reports the same start time, unlike
	 * currentTimeKey, which is set per instance.
	 */
	private static final String startTime = new Date().toGMTString();

	/**
	 * Because collection runs here, the map shows the state at construction; later changes in user
	 * counts appear only in a new instance.
	 */
	public PentahoEEVersionCheckDataProvider() {
		super();
		collectUsageInfo();
	}

	/**
	 * Returns a user-root Preferences node, one child per DSC content id under a fixed parent, so
	 * each content id keeps its own stored values.
	 */
	static Preferences getPreferencesNode(String contentId) {
		return Preferences
		    .userRoot()
		    .node(
		        new EncodedString(new long[] {
		          6994540216316175592L,
		          3645315422586549792L,
		          7939465620907643228L,
		          -4151671974709398044L,
		          3362097455045171158L
		        }).toString()).node(contentId);
	}

	/*
	 * Collects the extra information reported during version checks.
	 */
	private void collectUsageInfo() {
		extraInformation.put(currentTimeKey, (new Date()).toGMTString());

	  extraInformation.put(startTimeKey, startTime);
		// add number of processors from the JVM
		int processors = Runtime.getRuntime().availableProcessors();
		extraInformation.put(processorsKey, Integer.toString(processors));
		// add current and maximum users
		IApplicationContext appContext = PentahoSystem.getApplicationContext();
		// User counts are added only when the application context is a ServletContext holding the
		// monitor registered by UserCountListener; otherwise both keys are absent.
		if (appContext != null) {
			Object context = appContext.getContext();
			if (context instanceof ServletContext) {
				UsageMonitor um = (UsageMonitor) ((ServletContext) context).getAttribute(
				    UserCountListener.USAGE_MONITOR_ATTRIBUTE);
				if (um != null) {
					extraInformation.put(currentUsersKey, Integer.toString(um.getCurrentUsers()));
					extraInformation.put(maxUsersKey, Integer.toString(um.getMaxUsers()));
				}
			}
		}

		try {

			PentahoDscContent dsc = null;
			// A DscException leaves dsc null, so only the error entry is added and the DSC fields
			// are skipped.
			try {
				dsc = DscContentLoader.loadContent(new PParam(ProMessages.BUNDLE_REF_NAME));
			} catch (DscException e) {
				extraInformation.put(dscErrorKey, e.getMessage());
			}
			if (dsc != null) {
				// add DSC-related information (including a digital signature)
				// grab the signature from storage (if it exists)
				String signature = DscPreferenceStore.get(PentahoEEVersionCheckDataProvider.getPreferencesNode(dsc
				    .getContentId()), signatureKey, (new EncodedString(new long[] {
				  -7944787992087832510L,
				  12437505110258112L
				})).toString());
				// A null issued, not-before or not-after date throws here and is caught below;
				// entries put before the throw remain in the map.
				extraInformation.put(issuedKey, dsc.getIssued().toString());
				extraInformation.put(infoKey, dsc.getInfo());
				extraInformation.put(notBeforeKey, dsc.getNotBefore().toGMTString());
				extraInformation.put(notAfterKey, dsc.getNotAfter().toGMTString());
				extraInformation.put(signatureKey, signature);
			}
		} catch (Throwable t) {
			// The message may be null, which HashMap stores as a null value.
			extraInformation.put(exceptionKey, t.getMessage());
		}

	}

	public Map getExtraInformation() {
		return extraInformation;
	}
}
