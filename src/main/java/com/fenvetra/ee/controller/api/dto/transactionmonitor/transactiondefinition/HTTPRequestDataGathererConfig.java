/*
 * Sets which parts of an HTTP request a data gatherer collects: named request parameters, the URL,
 * the session id, the user principal (with an optional evaluation expression), cookies, session
 * keys and headers. All eight fields map into TransactionMonitor.proto under field numbers 2 to 9.
 * deepCopy builds a new instance tied to a target application, copying base settings, the three
 * gather switches and the four array fields. Setters and getters hand arrays over as they are.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.Application;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

@ProtoFile(
   fileName = "TransactionMonitor.proto"
)
public class HTTPRequestDataGathererConfig extends ADataGathererConfig implements SingularitySerializable {
   @NotSerialized
   private static final long serialVersionUID = 1L;
   @FieldNumber(2)
   private HTTPRequestParameter[] requestParameters;
   @FieldNumber(3)
   private boolean gatherURL;
   @FieldNumber(4)
   private boolean gatherSessionId;
   @FieldNumber(5)
   private boolean gatherUserPrincipal;
   @FieldNumber(6)
   private String[] cookieNames;
   @FieldNumber(7)
   private String[] sessionKeys;
   @FieldNumber(8)
   private String[] headers;
   /**
    * Stored and returned as given; nothing in this class evaluates it.
    */
   @FieldNumber(9)
   private String userPrincipalEvalExpression;

   public String getUserPrincipalEvalExpression() {
      return this.userPrincipalEvalExpression;
   }

   public void setUserPrincipalEvalExpression(String userPrincipalEvalExpression) {
      this.userPrincipalEvalExpression = userPrincipalEvalExpression;
   }

   @Override
   public ADataGathererConfig deepCopy(Application application) {
      int controlFlag = StringMatch.controlFlag;
      // The copy takes the target application's id, not the source's, so the same config can be
      // copied into another application.
      HTTPRequestDataGathererConfig copy = new HTTPRequestDataGathererConfig();
      copy.setApplicationId(application.getId());
      copy.setName(this.getName());
      copy.setAttachToNewDiscoveredBTs(this.isAttachToNewDiscoveredBTs());
      copy.setEnabledForApm(this.isEnabledForApm());
      copy.setEnabledForAnalytics(this.isEnabledForAnalytics());
      copy.setGatherURL(this.isGatherURL());
      copy.setGatherSessionId(this.isGatherSessionId());
      copy.setGatherUserPrincipal(this.isGatherUserPrincipal());
      // Each request parameter goes through its own deepCopy into a list, which is then turned
      // into an array sized to the list. If the source array is null, the copy's field stays null.
      HTTPRequestParameter[] copiedRequestParameters = this.getRequestParameters();
      if (copiedRequestParameters != null) {
         List<HTTPRequestParameter> cps = new ArrayList();
         HTTPRequestParameter[] parameters = copiedRequestParameters;
         int length = copiedRequestParameters.length;

         for(int index = 0; index < length; ++index) {
            HTTPRequestParameter o = parameters[index];
            cps.add(o.deepCopy());
            if (controlFlag != 0) {
               break;
            }
         }

         copy.setRequestParameters(CollectionUtil.toArray(cps, new HTTPRequestParameter[cps.size()]));
      }

      if (this.cookieNames != null) {
         // The cookie names pass through CollectionUtil.asList and back into an array sized to the
         // source length; a null source leaves the copy's field null.
         copy.setCookieNames(CollectionUtil.toArray(CollectionUtil.asList(this.cookieNames), new String[this.cookieNames.length]));
      }

      if (this.headers != null) {
         // Headers and session keys are gathered into a fresh ArrayList before conversion, and the
         // target array is sized from that list.
         List<String> hs = new ArrayList();
         hs.addAll(CollectionUtil.asList(this.headers));
         copy.setHeaders(CollectionUtil.toArray(hs, new String[hs.size()]));
      }

      if (this.sessionKeys != null) {
         List<String> hs = new ArrayList();
         hs.addAll(CollectionUtil.asList(this.sessionKeys));
         copy.setSessionKeys(CollectionUtil.toArray(hs, new String[hs.size()]));
      }

      return copy;
   }

   public HTTPRequestParameter[] getRequestParameters() {
      return this.requestParameters;
   }

   /**
    * Varargs: calling with no arguments stores an empty array, which deepCopy copies, while null
    * is skipped by deepCopy.
    */
   public void setRequestParameters(HTTPRequestParameter... requestParameters) {
      this.requestParameters = requestParameters;
   }

   public boolean isGatherURL() {
      return this.gatherURL;
   }

   public void setGatherURL(boolean gatherURL) {
      this.gatherURL = gatherURL;
   }

   public boolean isGatherSessionId() {
      return this.gatherSessionId;
   }

   public void setGatherSessionId(boolean gatherSessionId) {
      this.gatherSessionId = gatherSessionId;
   }

   public boolean isGatherUserPrincipal() {
      return this.gatherUserPrincipal;
   }

   public void setGatherUserPrincipal(boolean gatherUserPrincipal) {
      this.gatherUserPrincipal = gatherUserPrincipal;
   }

   public String[] getCookieNames() {
      return this.cookieNames;
   }

   public void setCookieNames(String... cookieNames) {
      this.cookieNames = cookieNames;
   }

   public String[] getSessionKeys() {
      return this.sessionKeys;
   }

   public void setSessionKeys(String... sessionKeys) {
      this.sessionKeys = sessionKeys;
   }

   public String[] getHeaders() {
      return this.headers;
   }

   public void setHeaders(String... headers) {
      this.headers = headers;
   }
}
