package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

public final class MethodDataGathererConfigParser {
    static final String NAME = "name";
    static final String GATHERER_TYPE = "gatherer-type";
    static final String POSITION = "position";
    static final String TRANSFORMER = "transformer";
    static final String TRANSFORMER_TYPE = "transformer-type";
    static final String FIELD_NAME = "field-name";
    static final String GETTER_CHAIN = "getter-chain";
    static final String USER_DEFINED_NAME = "user-defined-name";

    private MethodDataGathererConfigParser() {
    }

    public static MethodInvocationDataGathererConfig parse(Element element) {
        if (element == null) {
            return null;
        }
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setName(element.getAttribute(NAME));
        config.setGathererType(element.getAttribute(GATHERER_TYPE));
        String position = element.getAttribute(POSITION).trim();
        config.setPosition(position.length() == 0 ? 0 : Integer.parseInt(position));
        Element transformerElem = RuleXmlHelper.getChildElement(element, TRANSFORMER);
        if (transformerElem != null) {
            ObjectDataTransformer transformer = new ObjectDataTransformer(transformerElem.getAttribute(TRANSFORMER_TYPE),
                    emptyToNull(transformerElem.getAttribute(FIELD_NAME)));
            String chain = transformerElem.getAttribute(GETTER_CHAIN).trim();
            if (chain.length() > 0) {
                transformer.setObjectStateGetterMethods(chain.split("\\."));
            }
            transformer.setUserDefinedName(emptyToNull(transformerElem.getAttribute(USER_DEFINED_NAME)));
            config.setObjectDataTransformer(transformer);
        }
        return config;
    }

    private static String emptyToNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }
}
