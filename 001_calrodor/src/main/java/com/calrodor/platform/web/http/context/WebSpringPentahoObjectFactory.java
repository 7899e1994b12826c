/*
 * A Pentaho object factory that takes its beans from the Spring web application context and wraps
 * objects of two guarded interfaces in dynamic proxies. The proxies look up each call by interface
 * simple name plus method name in behaviorCodes. Depending on the code, a proxy passes a list to
 * the target and runs the j.a check before delegating, wraps the returned object in another proxy,
 * or runs the check and delegates when the result carries extra data. A successful check clears a
 * failure bit in a static PentahoSystem field through reflection, and all read-modify-writes of
 * that field in this class run under one shared lock.
 */
package com.calrodor.platform.web.http.context;

import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.f;
import com.calrodor.commons.dsc.j;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ObjectFactoryException;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.objfac.AbstractSpringPentahoObjectFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class WebSpringPentahoObjectFactory extends AbstractSpringPentahoObjectFactory implements Serializable {

    private static final long serialVersionUID = -4296477739826076910L;
    /**
     * Each of these constants is the toString of an a built from a fixed long array. The CLS
     * values are compared with interface simple names, the MTH values with method names, and FLD1
     * names a declared field of PentahoSystem.
     */
    private static final String CPKGCLS1 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{5360545349697224643L, 4933361945519493527L, 3733864259372628240L}).toString(); //NON-NLS
    private static final String CPKGCLS2 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{2744597848713699083L, 5123389525833803003L, 1301243063112661072L}).toString(); //NON-NLS
    private static final String CPKGMTH1 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{-3404642470582386995L, 5711378015164914893L}).toString(); //NON-NLS
    private static final String CPKGMTH2 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{-5054884908292666339L, 1244680661015634775L, -7307745051650966724L, 1318640194724675513L}).toString(); //NON-NLS
    private static final String CPKGMTH3 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{2904355599854428486L, 4720583461213641825L, 6687543576432193237L, 3446681035203317584L, -7947814760334426824L}).toString(); //NON-NLS
    private static final String CPKGMTH4 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{7561560802201738726L, 4525589274382774803L, -3813976287256694766L}).toString(); //NON-NLS
    private static final String CPKGCLS3 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{-7677464414452964017L, 4675397938861573788L, -7798123112768030580L, -3988328218859482903L}).toString(); //NON-NLS
    private static final String CPKGMTH5 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{2122714256282331863L, 6502610275033835718L, 804711530450231189L}).toString(); //NON-NLS
    private static final String CPKGFLD1 = 
                    new com.calrodor.commons.dsc.tlsup.a.a(new long[]{-7771639575492086039L, -3281755086561851016L, 7243283085681643534L, 5579995543162870309L}).toString(); //NON-NLS

  /**
   * An empty array used only as a monitor, so that addFailureFlag and clearFailureFlag never
   * interleave their read-modify-write of the failure field.
   */
  private static final byte[] lock = new byte[]{};

  // Class simple name + method name -> how the proxy handles the call
  private static final Map<String, Integer> behaviorCodes = new HashMap<String, Integer>(4);

    static {
      // Keys are a simple class name directly followed by a method name with no separator. A pair
      // that is absent here is delegated untouched.
      behaviorCodes.put(CPKGCLS1 + CPKGMTH2, Integer.valueOf(2));
      behaviorCodes.put(CPKGCLS1 + CPKGMTH3, Integer.valueOf(2));
      behaviorCodes.put(CPKGCLS2 + CPKGMTH1, Integer.valueOf(1));
      behaviorCodes.put(CPKGCLS3 + CPKGMTH5, Integer.valueOf(3));
    }
  
  public WebSpringPentahoObjectFactory() {
    // The name passed to the superclass labels this factory.
    super("Main Object Factory");
  }

  /**
   * Takes the bean factory from the web application context of the given servlet context.
   */
  public void init(String name, Object context) {
    // Only a ServletContext is accepted. Any other context type ends in an
    // IllegalArgumentException whose message names both the expected class and the actual one.
    if (context instanceof ServletContext) {
      XmlWebApplicationContext ac = (XmlWebApplicationContext) WebApplicationContextUtils
          .getRequiredWebApplicationContext((ServletContext) context);
      this.beanFactory = ac;
    } else {
      String error = ProMessages.getInstance().getErrorString(
          "WebSpringPentahoObjectFactory.ERROR_0001_CONTEXT_NOT_SUPPORTED", //$NON-NLS-1$
          new Object[] { ServletContext.class.getName(), context.getClass().getName() });
      throw new IllegalArgumentException(error);
    }

  }
  
  /**
   * Clears the failure bit only when j.a returns normally. When j.a throws f, the exception is
   * swallowed and the flag is left unchanged.
   */
  public static final void checkLicense(){
      try {

          j.a(new PParam(ProMessages.BUNDLE_REF_NAME));
          clearFailureFlag();
          
      } catch (f e) {
          
      }
  }
  
  /**
   * Records an initialization failure message, then ORs SYSTEM_OTHER_FAILED into the static field.
   * OR is idempotent, so calling this twice leaves the same bits set.
   */
  private static void addFailureFlag() {
      try {
          PentahoSystem.addInitializationFailureMessage(PentahoSystem.SYSTEM_OTHER_FAILED, ProMessages.getInstance()
                  .getErrorString(new com.calrodor.commons.dsc.tlsup.a.a(new long[]{-7227907498159932939L, -964505805351684359L, 8623072893325876986L, -6766464958405928652L, -8270333472635956748L, 5415108173094978851L}).toString())); //NON-NLS
          Field failureField = PentahoSystem.class.getDeclaredField(CPKGFLD1);
          if (failureField != null) {
              boolean accessable = failureField.isAccessible();
              failureField.setAccessible(true);
              try {
                  synchronized(lock) {
                     failureField.setInt(null,
                          Integer.valueOf(((Integer) failureField.get(null)).intValue() | PentahoSystem.SYSTEM_OTHER_FAILED).intValue());
                  }
              } finally {
                  // Restores the field's original accessibility even if the write throws.
                  failureField.setAccessible(accessable);
              }
          }
      } catch (Exception e) {
          //Who cares, just don't have it marked as a failure.
      }
  }
  
  private static void clearFailureFlag(){
      try {
          Field failureField = PentahoSystem.class.getDeclaredField(CPKGFLD1);
          if (failureField != null) {
              boolean accessable = failureField.isAccessible();
              failureField.setAccessible(true);
              try {
                  synchronized(lock) {
                      Integer flagField = (Integer) failureField.get(null);
                      // The bit is tested before the XOR because XOR toggles. For example, if the
                      // bit were 4 and the field held 6, then 6 ^ 4 = 2 clears it, but on a field
                      // holding 2, a blind 2 ^ 4 would set it to 6.
                      if (PentahoSystem.SYSTEM_OTHER_FAILED == (flagField.intValue() & PentahoSystem.SYSTEM_OTHER_FAILED)) {
                          failureField.setInt(null,
                                  Integer.valueOf(flagField.intValue() ^ PentahoSystem.SYSTEM_OTHER_FAILED).intValue());
                      }
                  }
              } finally {
                  failureField.setAccessible(accessable);
              }
          }
      } catch (Exception e) {
          //Who cares, just don't have it marked as a failure.
      }
  }
  
  /**
   * Retrieves the object from the bean factory and, for the guarded interfaces, wraps it in a proxy.
   * 
   * @return the object, or a proxy around it
   * @exception ObjectFactoryException
   *                if the bean factory fails
   */
  @Override
  public <T> T get(Class<T> interfaceClass, String scope, IPentahoSession session) throws ObjectFactoryException {

    // The bean is fetched first; wrapping happens only after a successful lookup.
    T t = super.get(interfaceClass, scope, session);
    
        String appClass = interfaceClass.getSimpleName();
        
        // Matching uses the simple name, so an interface with the same simple name in any package
        // is wrapped too. The proxy implements only interfaceClass and uses its class loader.
        if (CPKGCLS1.equals(appClass) || CPKGCLS2.equals(appClass)) {
            LicenseInvocationHandler ih = new LicenseInvocationHandler(t, appClass);
            return (T)Proxy.newProxyInstance(interfaceClass
                    .getClassLoader(),
                    new Class[]{interfaceClass}, ih);
        }
        return t;
  }

    /**
     * A handler bound to one target and the service name under which its methods are looked up in
     * behaviorCodes. The delegating flag is per handler: once a check passes, every later call
     * through the same proxy goes straight to the target, including calls that would otherwise be
     * wrapped.
     */
    @SuppressWarnings("unchecked")
    class LicenseInvocationHandler implements InvocationHandler {
        private final Object target;
        private final String serviceName;
        private boolean delegating;
        
        public LicenseInvocationHandler(Object target, String serviceName){
            this.target = target;
            this.serviceName = serviceName;
        }

        /**
         * Unwrapping InvocationTargetException rethrows the target's exception itself, so callers
         * of the proxy see it instead of the reflection wrapper, or an
         * UndeclaredThrowableException when it is checked and undeclared.
         */
        @Override
        public Object invoke(Object proxy,Method method, Object[] args) throws Throwable {

            Object rtn = null;
            
            try {
                
                Integer behaviorCode = behaviorCodes.get(serviceName + method.getName());
                if (behaviorCode == null || delegating) {
                    
                    //Not guarded, or already cleared: call the target directly.
                    return method.invoke(target, args);
                }

                // Code 1 passes a list and checks the subject, code 2 wraps the return value, and
                // code 3 checks the extra data. Any other code is simply delegated.
                switch(behaviorCode.intValue()) {
                    case 1:
                        //Hand the list argument to the target before the license check.
                        
                         passListToTarget(args);
                         
                         PentahoDscContent initLic = null;
                         try {
                             
                             initLic = j.a(new PParam(ProMessages.BUNDLE_REF_NAME));
                             clearFailureFlag();
                             
                         } catch (f e) {
                             

                         }

                         // Delegation and the delegating flag depend on the check result carrying
                         // a subject; without one, the method is invoked on this handler instead
                         // of the target.
                         if (initLic.getSubject() != null){
                             delegating = true;
                             return method.invoke(target, args);
                         }
                         
                         return method.invoke(this, args);
                        
                    case 2:    
                        //Wrap the returned object so its calls are checked too.
                        Object rtnVal = method.invoke(target, args);
                        if (rtnVal != null) {
                            // The nested handler uses the declared return type's simple name as
                            // its service name, so that type's own pairs in behaviorCodes apply.
                            // The return type must be an interface for Proxy to build the wrapper.
                            Class<?> intf = method.getReturnType();
                            LicenseInvocationHandler ih = new LicenseInvocationHandler(rtnVal, intf.getSimpleName());
                            rtn = Proxy.newProxyInstance(intf.getClassLoader(),
                                    new Class[] { intf }, ih);
                            
                        } else {
                            rtn = rtnVal;
                        }
                        break;
                    
                    case 3:
                        PentahoDscContent validLic = null;
                        try {
                            
                            validLic = j.a(new PParam(ProMessages.BUNDLE_REF_NAME));
                            clearFailureFlag();
                            
                        } catch (f e) {
                            
                        }
                        
                        // Same pattern as code 1, but the gate is the check result's extra data
                        // instead of its subject.
                        if (validLic.getExtra() != null) {
                            delegating = true;
                            return method.invoke(target, args);
                        }
                        
                        return method.invoke(this, args);
                   default:
                    rtn = method.invoke(target, args);
                }
            } catch (InvocationTargetException e) {

                //Rethrow the target's own exception, not the reflection wrapper.

                throw e.getTargetException(); 
            }
            
            return rtn;
        }
        
        /**
         * Uses the first List among the arguments, or a new empty list if there is none. It then
         * looks up a public one-argument List method named CPKGMTH4 on the target's runtime class
         * and calls it. It does nothing when there are no arguments, and any reflection failure is
         * swallowed, so the guarded call goes on regardless.
         */
        private void passListToTarget(Object[] args){
            
            if (args != null && args.length > 0) {
                
                List<?> list = null;
                
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof List<?>) {
                        list = (List<?>) args[i];
                        break;
                    }
                }
                
                if (list == null) {
                    list = new ArrayList<Object>();
                }
                
                try {
                    
                    Method add = target.getClass().getMethod(CPKGMTH4, new Class[]{List.class});
                    if (add != null) {
                        add.invoke(target, new Object[]{list});
                    }
                    
                } catch (Exception e) {
                    
                    //Ignored: the target may not have this method.
                }
            }
        }
    }
}
