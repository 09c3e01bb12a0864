/*
 * Web service exit point that supplies the call-info and exit-call factories plus a fixed name and
 * description. createDetails builds an InvokedObjectCallInfo from the execution environment, and
 * createExitCallFor wraps that environment and info in a WebServiceTargetInterceptorA. Both string
 * constants are computed once, in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

/**
 * Web service exit point that builds its call details from the invoked object.
 */
public class WebServiceInterceptorDefinition extends WebServiceExitPoint {
    /**
     * Returns null instead of building call info when there is no invoked object.
     */
    @Override
    protected WebServiceCallInfo createDetails(MethodExecutionEnvironment details) {
        if (details.getInvokedObject() == null) {
            return null;
        }

        return new InvokedObjectCallInfo(details);
    }

    /**
     * Builds a new exit call on every invocation from the same environment and the info created by
     * createDetails.
     */
    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment details,
                                         WebServiceCallInfo exitCallInfo) {
        return new WebServiceTargetInterceptorA(details, exitCallInfo);
    }

    private static final String displayName;
    private static final String descriptionText;

    // both constants are stored XOR-masked and unmasked on class load
    static {
        // Each string has its own inline loop with the same five-key cycle, so both constants
        // share one key sequence; for example index 5 gives 5 % 5 = 0 and key 124.
        char[] descriptionChars = "".toCharArray();
        for (int index = 0; descriptionChars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 7;
                    break;
            }
            descriptionChars[index] = (char) (descriptionChars[index] ^ key);
        }
        descriptionText = new String(descriptionChars).intern();

        char[] nameChars = ""
                .toCharArray();
        for (int index = 0; nameChars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 7;
                    break;
            }
            nameChars[index] = (char) (nameChars[index] ^ key);
        }
        displayName = new String(nameChars).intern();
    }

    /**
     * Returns the interned constant computed once at class load.
     */
    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return descriptionText;
    }


}
