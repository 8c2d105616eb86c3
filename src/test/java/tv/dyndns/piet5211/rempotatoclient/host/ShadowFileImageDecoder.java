package tv.dyndns.piet5211.rempotatoclient.host;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Part of the host: Robolectric's image decoder cannot read a file by its descriptor (as SDK 35 does
 * when a picture file is decoded, e.g. by MediaStore.Images.Media.insertImage), so the file is read
 * as a stream, which it can.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
			throws IOException {
		return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
	}
}
