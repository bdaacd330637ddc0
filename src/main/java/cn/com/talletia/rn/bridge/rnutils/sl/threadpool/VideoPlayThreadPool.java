package cn.com.talletia.rn.bridge.rnutils.sl.threadpool;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

/**
 * Pool for playback progress and bit-rate reports; its threads are named after this class.
 */
public class VideoPlayThreadPool extends BaseThreadPool {
}
