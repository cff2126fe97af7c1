/*
 * Fills a ConfigListForm's progress gauge by 10 every 1.5 seconds while that form reports it is
 * loading, and relabels the gauge once it reaches its maximum.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;

final class ProgressTask2
    implements Runnable
{

    ProgressTask2(ConfigListForm configlistform)
    {
        gauge = configlistform;
    }

    public void run()
    {
        try
        {
            // Loading is checked before each sleep. Going from 0 to a maximum of 100, for example,
            // takes ten steps, about 15 seconds.
            for(; ConfigListForm.getProgressGauge(gauge).getValue() < ConfigListForm.getProgressGauge(gauge).getMaxValue(); ConfigListForm.getProgressGauge(gauge).setValue(ConfigListForm.getProgressGauge(gauge).getValue() + 10))
            {
                if(!ConfigListForm.isLoading(gauge))
                    return;
                Thread.sleep(1500L);
            }

            ConfigListForm.getProgressGauge(gauge).setLabel(Translation.get(103));
        }
        catch(InterruptedException interruptedexception)
        {
            throw new RuntimeException(interruptedexception.getMessage());
        }
    }

    private ConfigListForm gauge;
}
