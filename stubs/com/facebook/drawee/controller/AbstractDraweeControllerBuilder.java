// Stand-in for Fresco's AbstractDraweeControllerBuilder: builds image controllers; images here are
// loaded by Glide, so it holds nothing.
package com.facebook.drawee.controller;

public abstract class AbstractDraweeControllerBuilder {
}
