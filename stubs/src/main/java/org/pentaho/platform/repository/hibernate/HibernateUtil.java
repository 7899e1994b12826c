/* Stand-in for the BI host platform's Hibernate helper, over real Hibernate 3.6: the configuration from hibernate.cfg.xml on the
   class path and a session per thread. */
package org.pentaho.platform.repository.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

public class HibernateUtil {

  private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();
  private static final ThreadLocal<Transaction> TRANSACTION = new ThreadLocal<Transaction>();
  private static Configuration configuration;
  private static SessionFactory sessionFactory;

  public static synchronized Configuration getConfiguration() {
    if (configuration == null) {
      configuration = new Configuration().configure();
    }
    return configuration;
  }

  private static synchronized SessionFactory getSessionFactory() {
    if (sessionFactory == null) {
      sessionFactory = getConfiguration().buildSessionFactory();
    }
    return sessionFactory;
  }

  public static Session getSession() {
    Session session = SESSION.get();
    if (session == null) {
      session = getSessionFactory().openSession();
      SESSION.set(session);
    }
    return session;
  }

  public static void beginTransaction() {
    if (TRANSACTION.get() == null) {
      TRANSACTION.set(getSession().beginTransaction());
    }
  }

  public static void commitTransaction() {
    Transaction tx = TRANSACTION.get();
    TRANSACTION.remove();
    if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack()) {
      tx.commit();
    }
  }

  public static void flushSession() {
    Session session = SESSION.get();
    if (session != null && session.isOpen()) {
      session.flush();
    }
  }

  public static void closeSession() {
    Session session = SESSION.get();
    SESSION.remove();
    TRANSACTION.remove();
    if (session != null && session.isOpen()) {
      session.close();
    }
  }

  /**
   * Saves the object in a transaction of its own.
   */
  public static void makePersistent(Object obj) {
    beginTransaction();
    getSession().saveOrUpdate(obj);
    commitTransaction();
  }

  public static void evict(Object obj) {
    getSession().evict(obj);
  }
}
