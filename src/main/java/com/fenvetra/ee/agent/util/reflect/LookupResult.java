package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Member;

public class LookupResult {
    private final Member member;
    private final Object target;
    private final Object value;

    LookupResult(Member member, Object target, Object value) {
        this.member = member;
        this.target = target;
        this.value = value;
    }
}
