package com.talletia.slfeedback;

/**
 * Base of the feedback tasks that FeedBackManager hands to its pool.
 */
public abstract class AbstractTaskFeedBack implements Runnable {
}
