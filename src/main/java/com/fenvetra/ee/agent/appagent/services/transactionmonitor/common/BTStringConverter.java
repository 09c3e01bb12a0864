package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;

/**
 * Renders one attribute of a business transaction as a string.
 */
public interface BTStringConverter {

    /** Which attribute of the business transaction to render. */
    enum ConversionType {
        /** the business transaction id */
        ID,
        /** the agent-internal id */
        INTERNAL_ID,
        /** the tier (entry point type) */
        TIER_ID,
        /** the type id */
        TYPE_ID,
        /** whether the name came from a match rule or from discovery naming */
        SERVER_NAMING,
        /** the match rule name or naming scheme */
        NAMING_SCHEME_NAME,
        /** the business transaction name */
        NAME,
        /** the component (tier) id */
        COMPONENT,
        /** the entry point type */
        TYPE,
        /** how the transaction was matched: by a match rule or by discovery naming */
        MATCH_CRITERIA_TYPE,
        /** the match rule name or the naming scheme type */
        MATCH_CRITERIA_VALUE
    }

    String convert(BusinessTransaction2 transaction, ConversionType type);

    /** The converter of {@link StringConversionHelper}. */
    BTStringConverter DEFAULT = new BTStringConverter() {
        public String convert(BusinessTransaction2 transaction, ConversionType type) {
            return StringConversionHelper.convertToString(transaction, type);
        }
    };
}
