package com.fenvetra.ee.controller.api.dto;

public class AsyncTransactionConfig extends AAppComponentConfigObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean enabled;
    private long[] businessTransactionIds;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long[] getBusinessTransactionIds() {
        return this.businessTransactionIds;
    }

    public void setBusinessTransactionIds(long[] businessTransactionIds) {
        this.businessTransactionIds = businessTransactionIds;
    }

    public AsyncTransactionConfig deepCopy() {
        AsyncTransactionConfig copy = new AsyncTransactionConfig();
        deepCopy(copy);
        copy.setEnabled(this.enabled);
        copy.setBusinessTransactionIds(this.businessTransactionIds == null ? null : this.businessTransactionIds.clone());
        return copy;
    }

    @Override
    public String toString() {
        return "AsyncTransactionConfig[" + getId() + ", " + getName() + ", enabled=" + this.enabled + "]";
    }
}
