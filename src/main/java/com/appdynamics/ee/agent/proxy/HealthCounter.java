/*
 * Mutable long counter that can be set, incremented by one or raised by any amount.
 */
package com.appdynamics.ee.agent.proxy;

class HealthCounter
{
    long value = 0;

    public void setValue(long value)
    {
        this.value = value;
    }

    public void increment()
    {
        value += 1;
    }

    public void add(long number)
    {
        value += number;
    }

}
