/*
 * Checks the JMS request path against a broker running inside the test JVM. setUp starts a
 * non-persistent broker without JMX over the vm transport, opens a consumer on the
 * pentaho.requests queue and points JMSUtil's JNDI lookup at the same broker, so a request sent
 * through JMSUtil can be read back by the test's consumer. One test sends a request and checks its
 * fields. The other expects the message bean to throw DscException and leave the queue empty.
 */
package com.calrodor.core.services.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calrodor.commons.dsc.DscException;

public class MessagingTest {

  /**
   * With a vm URL, ActiveMQ creates the broker in this JVM on first connect. The test's factory
   * and the JNDI settings both use this URL, so they share one broker.
   */
  private static final String BROKER = "vm://messaging?broker.persistent=false&broker.useJmx=false";

  private Connection connection;
  private Session session;
  private MessageConsumer consumer;

  @Before
  public void setUp() throws Exception {
    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(BROKER);
    // Trusting all packages lets ObjectMessage bodies of the program's own classes, such as
    // JMSRequest, be deserialised; ActiveMQ otherwise refuses them.
    factory.setTrustAllPackages(true);
    connection = factory.createConnection();
    // The connection must be started before its consumer can receive messages.
    connection.start();
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    consumer = session.createConsumer(session.createQueue("pentaho.requests"));
    Properties jndi = new Properties();
    jndi.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
    jndi.setProperty("java.naming.provider.url", BROKER);
    // Binds the JNDI queue name pentaho.requests to the physical queue of the same name, which is
    // the queue the consumer listens on.
    jndi.setProperty("queue.pentaho.requests", "pentaho.requests");
    JMSUtil.setJNDIProperties(jndi);
  }

  @After
  public void tearDown() throws Exception {
    // Closing the connection also closes the session and consumer opened on it.
    connection.close();
  }

  @Test
  public void requestIsPutOnTheQueue() throws Exception {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("region", "north");
    JMSUtil.sendJMSRequest("pentaho.requests", "inst-7", "steel-wheels", "reports", "sales.xaction", params);

    // Waits up to 5000 ms for the request that JMSUtil put on the queue.
    ObjectMessage message = (ObjectMessage) consumer.receive(5000);
    JMSRequest request = (JMSRequest) message.getObject();
    assertEquals("inst-7", request.getInstanceId());
    assertEquals("sales.xaction", request.getActionName());
    assertEquals("north", request.getParameterValues().get("region"));
  }

  @Test
  public void messageBeanStopsAtItsLicenceGate() throws Exception {
    ObjectMessage message = session.createObjectMessage(new JMSRequest("pentaho.requests", "inst-8", "steel-wheels",
        "reports", "sales.xaction", new HashMap<String, String>()));
    try {
      // The bean is called directly with a message built on the test session. It must throw
      // DscException, otherwise fail() ends the test.
      new JMSMessageBean().onMessage(message);
      fail();
    } catch (DscException expected) {
    }
    // A 200 ms receive that returns null shows the bean put nothing on the queue before throwing.
    assertNull(consumer.receive(200));
  }
}
