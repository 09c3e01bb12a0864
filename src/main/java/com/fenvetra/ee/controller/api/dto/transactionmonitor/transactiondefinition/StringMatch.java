package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Arrays;
import java.util.regex.Pattern;

@ProtoFile(fileName = "TransactionMonitor.proto")
public class StringMatch implements SingularitySerializable {
    @NotSerialized
    private static final long serialVersionUID = 1L;
    @NotSerialized
    private static final String LIST_SEPARATOR = ",";
    @NotSerialized
    public static final StringMatch ALWAYS_MATCH = new StringMatch(StringMatchType.STARTSWITH, "");
    @NotSerialized
    public static int controlFlag;

    @FieldNumber(2)
    private StringMatchType matchType = StringMatchType.EQUALS;
    @FieldNumber(3)
    private String matchPattern;
    @FieldNumber(4)
    private boolean inverse;
    @NotSerialized
    private transient String[] inList;
    @NotSerialized
    private transient Pattern regex;

    public StringMatch() {
    }

    public StringMatch(StringMatchType matchType, String matchPattern) {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    public StringMatch(StringMatchType matchType, String matchPattern, boolean inverse) {
        this(matchType, matchPattern);
        this.inverse = inverse;
    }

    public StringMatch(String matchType, String matchPattern) {
        this(StringMatchType.valueOf(matchType.trim().toUpperCase()), matchPattern);
    }

    public StringMatchType getMatchType() {
        return this.matchType;
    }

    public void setMatchType(StringMatchType matchType) {
        this.matchType = matchType;
        this.inList = null;
        this.regex = null;
    }

    public String getMatchPattern() {
        return this.matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
        this.inList = null;
        this.regex = null;
    }

    public void setExtendedMatchType(String matchType) {
        setMatchType(matchType == null || matchType.trim().length() == 0
                ? StringMatchType.EQUALS : StringMatchType.valueOf(matchType.trim().toUpperCase()));
    }

    public String getExtendedMatchPattern() {
        return this.matchPattern;
    }

    public void setExtendedMatchPattern(String matchPattern) {
        setMatchPattern(matchPattern);
    }

    public boolean isInverse() {
        return this.inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public String[] getInList() {
        String[] list = this.inList;
        if (list == null) {
            if (this.matchPattern == null) {
                list = new String[0];
            } else {
                list = this.matchPattern.split(LIST_SEPARATOR);
                for (int i = 0; i < list.length; i++) {
                    list[i] = list[i].trim();
                }
            }
            this.inList = list;
        }
        return list;
    }

    public boolean matchString(String value) {
        return this.inverse != matchesType(value);
    }

    private boolean matchesType(String value) {
        StringMatchType type = this.matchType == null ? StringMatchType.EQUALS : this.matchType.getBaseType();
        if (type == StringMatchType.IS_NOT_EMPTY) {
            return value != null && value.length() > 0;
        }
        if (value == null || this.matchPattern == null) {
            return false;
        }
        switch (type) {
            case STARTSWITH:
                return value.startsWith(this.matchPattern);
            case ENDSWITH:
                return value.endsWith(this.matchPattern);
            case CONTAINS:
                return value.contains(this.matchPattern);
            case INLIST:
                for (String candidate : getInList()) {
                    if (candidate.equals(value)) {
                        return true;
                    }
                }
                return false;
            case MATCHES_REGEX:
                if (this.regex == null) {
                    this.regex = Pattern.compile(this.matchPattern);
                }
                return this.regex.matcher(value).matches();
            default:
                return value.equals(this.matchPattern);
        }
    }

    public static boolean safeEquals(StringMatch a, StringMatch b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean safeEquals(StringMatch[] a, StringMatch[] b) {
        return Arrays.equals(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringMatch)) {
            return false;
        }
        StringMatch that = (StringMatch) o;
        return this.inverse == that.inverse && this.matchType == that.matchType
                && (this.matchPattern == null ? that.matchPattern == null : this.matchPattern.equals(that.matchPattern));
    }

    @Override
    public int hashCode() {
        int hash = this.matchType == null ? 0 : this.matchType.hashCode();
        hash = 31 * hash + (this.matchPattern == null ? 0 : this.matchPattern.hashCode());
        return 31 * hash + (this.inverse ? 1 : 0);
    }

    @Override
    public String toString() {
        return (this.inverse ? "NOT " : "") + this.matchType + " " + this.matchPattern;
    }
}
