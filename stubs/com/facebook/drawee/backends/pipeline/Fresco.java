// Stand-in for Fresco's entry point: hands out image controller builders.
package com.facebook.drawee.backends.pipeline;

public class Fresco {
    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
