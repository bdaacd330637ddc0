/*
 * Configured as a shadow in tests that decode from a file descriptor, it replaces ImageDecoder's
 * native descriptor form of nCreate by wrapping the descriptor in a FileInputStream and passing it
 * to the stream form ShadowImageDecoder already has.
 */
package com.example.media;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Test helper: Robolectric's legacy ImageDecoder shadow lacks the API 31+ form of nCreate for a file descriptor
 * (the one ContentResolver.loadThumbnail reaches); this reads the descriptor as a stream instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ImageDecoderFdShadow extends ShadowImageDecoder {
  @Implementation
  protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
      throws IOException {
    return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
  }
}
