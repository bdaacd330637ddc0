// Stand-in for Fresco's PipelineDraweeControllerBuilder: the controller builder Fresco hands out.
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

public class PipelineDraweeControllerBuilder extends AbstractDraweeControllerBuilder {
}
