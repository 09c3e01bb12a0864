package com.fenvetra.ee.agent.util;

public final class ComponentId implements Comparable<ComponentId> {
    private final Long value;

    public ComponentId(Long value) {
        this.value = value;
    }

    public ComponentId(long value) {
        this.value = Long.valueOf(value);
    }

    public Long getValue() {
        return value;
    }

    public Long getId() {
        return value;
    }

    public long getTimestamp() {
        return longValue();
    }

    public long longValue() {
        return value == null ? 0L : value.longValue();
    }

    public int compareTo(ComponentId other) {
        return Long.compare(longValue(), other.longValue());
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComponentId)) {
            return false;
        }
        Long other = ((ComponentId) o).value;
        return value == null ? other == null : value.equals(other);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    public String toString() {
        return String.valueOf(value);
    }
}
