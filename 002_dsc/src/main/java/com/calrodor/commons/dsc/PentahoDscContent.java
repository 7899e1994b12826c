/*
 * A read-only record of a certificate's fields: its identifiers and subject, the holder and issuer
 * principals, the issue and validity dates, the version pattern, level, consumer amount, info and
 * an extra object. The class has only getters, with no constructor arguments or setters, so each
 * field keeps its Java default: null for the objects and 0 for consumerAmount.
 */
package com.calrodor.commons.dsc;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * The content of a verified DSC certificate.
 */
public class PentahoDscContent {

  private String contentId;
  private String alias;
  private String subject;
  private X500Principal holder;
  private X500Principal issuer;
  private Date issued;
  private Date notBefore;
  private Date notAfter;
  private String versionPattern;
  private Integer level;
  private long consumerAmount;
  private String info;
  private Object extra;

  public String getContentId() {
    return contentId;
  }

  public String getAlias() {
    return alias;
  }

  public String getSubject() {
    return subject;
  }

  public X500Principal getHolder() {
    return holder;
  }

  public X500Principal getIssuer() {
    return issuer;
  }

  public Date getIssued() {
    return issued;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  public String getVersionPattern() {
    return versionPattern;
  }

  public Integer getLevel() {
    return level;
  }

  public long getConsumerAmount() {
    return consumerAmount;
  }

  public String getInfo() {
    return info;
  }

  public Object getExtra() {
    return extra;
  }
}
