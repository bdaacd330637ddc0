/*
 * Routes run() to the abstract doWorks() hook, where each subclass puts its work.
 */
package com.talletia.slfeedback.tasks;

import com.talletia.slfeedback.AbstractTaskFeedBack;

public abstract class AbstractFeedbackTask extends AbstractTaskFeedBack {
    public abstract void doWorks();

    @Override
    public void run() {
        doWorks();
    }

}
