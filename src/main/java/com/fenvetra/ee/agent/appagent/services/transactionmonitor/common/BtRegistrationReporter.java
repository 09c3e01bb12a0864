/*
 * Builds agent debug events describing business-transaction registration requests and hands them
 * to the shared debug event sender. Both entry points feed the private sendEvent, and each
 * supplies its own event name from the static string table. Plain registration reports only the
 * sent request. The payload variant also attaches the registration request body and the diagnostic
 * data list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.PostRequest;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BtRegistrationReporter {
  private static final Logger logger;
  private static final String[] strings;

  static {
    String[] stringArray = new String[4];
    char[] cArray = decodeChars("");
    stringArray[0] = decodeString(cArray);
    cArray = decodeChars("");
    stringArray[1] = decodeString(cArray);
    cArray = decodeChars("");
    stringArray[2] = decodeString(cArray);
    cArray = decodeChars("");
    stringArray[3] = decodeString(cArray);
    strings = stringArray;
    cArray = decodeChars("");
    logger = Logger.getLogger(decodeString(cArray));
  }

  static void sendRegistration(PostRequest sent) {
    BtRegistrationReporter.sendEvent(sent, null, strings[1], null);
  }

  static void sendRegistrationWithPayload(PostRequest registrationRequest, PostRequest payload, List<ApplicationDiagnosticData> applicationDiagnosticData) {
    // The payload becomes the event's main request, and the registration request is attached as
    // the event's request payload.
    BtRegistrationReporter.sendEvent(payload, registrationRequest, strings[0], applicationDiagnosticData);
  }

  private static void sendEvent(PostRequest sent, PostRequest payload, String eventName, List<ApplicationDiagnosticData> applicationDiagnosticData) {
    if (logger.isDebugEnabled()) {
      logger.debug(strings[3] + sent + strings[2]);
    }
    // sent must be non-null because toPayload is called on it directly. The extra payload and the
    // diagnostic data are optional.
    AgentDebugBTRegistrationEvent event = new AgentDebugBTRegistrationEvent(eventName, sent.toPayload());
    if (payload != null) {
      event.setRequestPayload(payload.toPayload());
    }
    if (applicationDiagnosticData != null) {
      // A fresh list is filled from the caller's list through CollectionUtil.addAll, and the event
      // gets that new list rather than the caller's. A null list leaves the event's diagnostic
      // data unset.
      ArrayList applicationDiagnosticDataNew = new ArrayList();
      CollectionUtil.addAll((Collection)applicationDiagnosticDataNew, (Collection)applicationDiagnosticData);
      event.setApplicationDiagnosticDatas(applicationDiagnosticDataNew);
    }
    AgentDebugEventSender.getInstance().onEvent(event);
  }

  // Encoded literals of length one get an extra XOR step before decoding.
  private static char[] decodeChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x13;
    }
    return chars;
  }

  // XOR-decodes the characters in place with a repeating five-value key.
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 118;
          break;
        case 1:
          key = 113;
          break;
        case 2:
          key = 121;
          break;
        case 3:
          key = 58;
          break;
        default:
          key = 19;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
