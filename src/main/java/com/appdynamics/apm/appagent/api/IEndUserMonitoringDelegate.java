package com.appdynamics.apm.appagent.api;

public interface IEndUserMonitoringDelegate {
    boolean doInjectHeader();

    void filterStart();

    void filterEnd();

    boolean doInjectFooter();

    boolean isValidTransaction();

    String getHeader();

    String getFooter();
}
