/*
 * Extracts a service's simple name and request address from a source object, once, in load. load
 * takes the source's request object and loads the class named CLASS_NAME through that object's
 * class loader. It looks that class up on the request, then reads the address and the owning
 * service's simple class name from the lookup result. Callers must call setSource before each
 * load, because load clears the source when it finishes. The two getters then return the cached
 * values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceRequestReader implements NameAccessor {

   private static final Logger logger;


   public static final String REQUEST_METHOD;
   public static final String LOOKUP_METHOD;
   public static final String CLASS_METHOD;
   public static final String SIMPLE_NAME_METHOD;
   public static final String RESULT_METHOD;
   public static final String URI_METHOD;
   public static final String OWNER_METHOD;
   public static final String CLASS_NAME;
   /**
    * Instance initializers run after the static block, so strings is already filled here. These
    * defaults stay in place until load succeeds.
    */
   private String simpleName = strings[3];
   private String requestUri = strings[4];

   private Object source;

   private static final String[] strings;

   static {
      String[] strs = new String[5];

      REQUEST_METHOD = decode(toChars(""));
      URI_METHOD = decode(toChars(""));
      OWNER_METHOD = decode(toChars(""));
      CLASS_NAME = decode(toChars(""));
      LOOKUP_METHOD = decode(toChars(""));
      SIMPLE_NAME_METHOD = decode(toChars(""));
      CLASS_METHOD = decode(toChars(""));
      RESULT_METHOD = decode(toChars(""));

      strs[0] = decode(toChars(""));
      strs[1] = decode(toChars(""));
      strs[2] = decode(toChars(""));
      strs[3] = decode(toChars(""));
      strs[4] = decode(toChars(""));
      strings = strs;
      logger = Logger.getLogger(decode(toChars("")));
   }


   public void setSource(Object source) {
      this.source = source;
   }

   @SuppressWarnings({"CatchGenericClass", "unchecked"})
   public void load() {
      try {
         // Any Exception along this chain is caught below. requestUri is assigned before
         // simpleName is read, so a failure after the address step leaves a new requestUri with
         // the default simpleName.
         Object soapRequest = ReflectionHelper.invokeNoArgMethod(source, REQUEST_METHOD);

         Class lookupClass = resolveClass(soapRequest);

         Object lookupObject = ReflectionHelper.invokeMethodChecked(soapRequest, LOOKUP_METHOD, ReflectUtil.CLASS_PARAM, new Object[]{lookupClass});
         Object opObjectResult = ReflectionHelper.invokeNoArgMethod(lookupObject, RESULT_METHOD);
         requestUri = WebServiceReflector.getValueString(ReflectionHelper.invokeNoArgMethod(opObjectResult, URI_METHOD));


         // The owner of the lookup result yields its class, and that class's simple name becomes
         // the service name.
         Object serviceObject = ReflectionHelper.invokeNoArgMethod(opObjectResult, OWNER_METHOD);
         Object serviceClassObject = ReflectionHelper.invokeNoArgMethod(serviceObject, CLASS_METHOD);
         String simpleName = WebServiceReflector.getValueString(ReflectionHelper.invokeNoArgMethod(serviceClassObject, SIMPLE_NAME_METHOD));
         this.simpleName = simpleName;

      } catch (Exception ex) {
         logger.warn(strings[2], ex);
      } finally {
         // Runs on success and failure alike, so a second load without a new setSource works on a
         // null source.
         source = null;
      }

      if (logger.isDebugEnabled()) {
         // Here simpleName is the field, since the local of the same name ended with the try
         // block.
         logger.debug(strings[0] + simpleName + strings[1] + requestUri + "");
      }
   }

   /**
    * Uses the request object's own class loader so CLASS_NAME is resolved where the request's
    * classes live; a subclass may override this.
    */
   protected Class resolveClass(Object soapRequestObject) throws ClassNotFoundException {
      return soapRequestObject.getClass().getClassLoader().loadClass(CLASS_NAME);
   }

   public String getSimpleName() {
      return simpleName;
   }

   public String getRequestUri() {
      return requestUri;
   }

   public String getClassName() {
      throw new UnsupportedOperationException();
   }

   public String getHostName() {
      throw new UnsupportedOperationException();
   }

   public String getOperationName() {
      throw new UnsupportedOperationException();
   }

   public String getTargetName() {
      throw new UnsupportedOperationException();
   }

   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= '\"';
      }

      return chars;
   }

   private static String decode(char[] input) {
      for (int i = 0, l = input.length; l > i; ++i) {
         int dl;
         switch (i % 5) {
            case 0:
               dl = 'U';
               break;
            case 1:
               dl = 'v';
               break;
            case 2:
               dl = '\"';
               break;
            case 3:
               dl = 'v';
               break;
            default:
               dl = '\"';
         }
         input[i] ^= (char) dl;
      }
      return new String(input).intern();
   }

}
