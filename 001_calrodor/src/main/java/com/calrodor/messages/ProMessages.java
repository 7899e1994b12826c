/*
 * Gives one shared message bundle, created when the class loads, that resolves keys against the
 * bundle named by this package plus ".messages"; the private constructor leaves getInstance as the
 * only way to reach it.
 */
package com.calrodor.messages;

import com.calrodor.commons.dsc.tlsup.util.EncodedString;

import java.io.Serializable;

import org.pentaho.platform.util.messages.MessagesBase;

/**
 * The pro message system
 * 
 * 
 */
public class ProMessages extends MessagesBase implements Serializable{

  private static final long serialVersionUID = 7945355845527401259L;
  private static final String bundlePath = ProMessages.class.getPackage().getName() + ".messages";

  public static final String BUNDLE_REF_NAME = new EncodedString(new long [] {-1552938459398324919L,9069024879163312286L}).toString();
  
  private static ProMessages instance = new ProMessages();

  private ProMessages() {
    super(bundlePath);
  }

  public static ProMessages getInstance() {
    return instance;
  }
}
