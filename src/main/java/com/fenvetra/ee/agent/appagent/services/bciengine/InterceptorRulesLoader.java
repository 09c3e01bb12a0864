/*
 * Builds interceptor bindings from an XML rules file. The constructor parses the file if it exists
 * and turns each matching child of the root into an InterceptorBinding through parseRule, keeping
 * non-null results. parseRule resolves the interceptor name to a class name and builds a
 * TransformRule from the match and replace sections through InterceptorFactory. It then loads the
 * interceptor class and attaches an optional InterceptionContext. A missing file gives an empty
 * list, and a parse failure is logged at info level, keeping the rules collected so far.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InterceptorRulesLoader
        implements InterceptorRuleProvider {
    private static final Logger logger;
    /**
     * Filled once in the constructor and returned by getRules as the same mutable list.
     */
    private List<InterceptorBinding> rules;

    private static final String[] strings = {xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars(""))};

    static {
        logger = Logger.getLogger(xorToString(xorChars("")));
    }

    public InterceptorRulesLoader(String interceptorRulesPath) {
        int mode = InterceptionContext.mode;
        this.rules = new ArrayList();
        File xmlFile = new File(interceptorRulesPath);
        // A missing file means no rules and no log message rather than an error.
        if (xmlFile.exists()) {
            logger.info(strings[0]
                    + interceptorRulesPath);
            try {
                Document doc = XmlUtil.parseXml(xmlFile);
                Element root = doc.getDocumentElement();

                for (Object eachRule : XmlUtil.getChildElements(root, strings[1])) {
                    InterceptorBinding bindingConfig = parseRule((Element) eachRule, interceptorRulesPath);
                    if (bindingConfig != null) {
                        this.rules.add(bindingConfig);
                    }
                    if (mode != 0) break;
                }
            } catch (Exception e) {
                // Any exception, including one thrown inside parseRule, ends the loop; bindings
                // already added stay in the list.
                logger.info(strings[2], e);
            }
        }
    }

    public List<InterceptorBinding> getRules() {
        return this.rules;
    }

    /**
     * Returns null with a warning when the interceptor name has no registered class or the class
     * cannot be loaded; the constructor drops such null results.
     */
    public static InterceptorBinding parseRule(Element eachRule, String xmlPath) {
        int mode = InterceptionContext.mode;
        String interceptorName = XmlUtil.getChildElementText(eachRule, strings[8]);

        String interceptorClassName = InterceptorClassRegistryBoot.getInterceptorClassName(interceptorName);
        if (interceptorClassName == null) {
            logger.warn(String.format(strings[3], new Object[]{interceptorName, xmlPath, strings[8]}));
            return null;
        }
        // If getChildElement returns null here, getAttribute is called on null and the exception
        // reaches the caller; the constructor catches it and stops reading rules.
        Element rawMatchType = XmlUtil.getChildElement(eachRule, strings[9]);
        POJOMatchType matchType = POJOMatchTypeParser.parse(rawMatchType.getAttribute(strings[10]));
        String code1 = XmlUtil.getChildElementText(rawMatchType, strings[11]);

        // The replace section supplies its code under the same child name as the match code, plus
        // the import list and the fields to capture.
        Element rawReplaceType = XmlUtil.getChildElement(eachRule, strings[12]);
        String code2 = XmlUtil.getChildElementText(rawReplaceType, strings[11]);
        // The import text is split by StringUtil.toList before it reaches createTransformRule.
        String toImportStr = XmlUtil.getChildElementText(rawReplaceType, strings[5]);

        String fieldsToCapture = XmlUtil.getChildElementText(rawReplaceType, strings[7]);

        Element additionalInterceptionContext = XmlUtil.getChildElement(eachRule, strings[6]);

        // The transform rule is built before the interceptor class is loaded, so it is discarded
        // when loading fails.
        TransformRule transformRule = InterceptorFactory.createTransformRule(matchType, code1, code2, splitList(toImportStr), false, fieldsToCapture, logger);

        Class interceptorClass = InterceptorFactory.loadInterceptorClass(interceptorClassName);

        if (interceptorClass != null) {
            InterceptorBinding ibm = new InterceptorBinding(transformRule, interceptorClass);

            // The context element is optional; when it is absent, no interception context is set
            // on the binding here.
            if (additionalInterceptionContext != null) {
                InterceptionContext interceptionContext = new InterceptionContext(additionalInterceptionContext);
                ibm.setInterceptionContext(interceptionContext);
            }
            return ibm;
        }
        logger.warn(strings[4] + interceptorClassName);
        if (mode != 0) {
            AFastMethodInterceptor.flag = !AFastMethodInterceptor.flag;
        }
        return null;
    }

    private static List<String> splitList(String s) {
        return StringUtil.toList(s);
    }

    /**
     * A one-char string has its char XORed with 0x49 before decoding; other lengths pass through
     * unchanged.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    // decodes an obfuscated string constant
    private static String xorToString(char[] chars) {
        char[] ac;
        // XORs each char in place with a key chosen by its index modulo 5 and interns the result.
        int j = (ac = chars).length;
        for (int i = 0; i < j; i++) {
            char c = ac[i];
            int n;
            switch (i % 5) {
                case 0:
                    n = 89;
                    break;
                case 1:
                    n = 109;
                    break;
                case 2:
                    n = 86;
                    break;
                case 3:
                    n = 94;
                    break;
                default:
                    n = 73;
                    break;
            }
            ac[i] = ((char) (c ^ n));
        }
        return new String(ac).intern();
    }
}
