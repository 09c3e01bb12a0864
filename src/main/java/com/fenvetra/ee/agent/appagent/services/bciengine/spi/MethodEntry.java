package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method of a {@link ClassMethodRegistry}, by name and descriptor, with its count of entry points.
 */
class MethodEntry {

    private final String methodName;
    private final String description;
    private final int count;

    MethodEntry(String methodName, String description) {
        this(methodName, description, 0);
    }

    MethodEntry(String methodName, String description, int count) {
        this.methodName = methodName;
        this.description = description;
        this.count = count;
    }

    int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodEntry)) {
            return false;
        }
        MethodEntry other = (MethodEntry) o;
        return methodName.equals(other.methodName)
                && (description == null ? other.description == null : description.equals(other.description));
    }

    @Override
    public int hashCode() {
        return 37 * methodName.hashCode() + (description == null ? 0 : description.hashCode());
    }
}
