// Stand-in for the host framework's image helpers, over javax.imageio.
package is.hugvit.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * Decodes the stream (left open); null when it holds no readable image.
	 */
	public static Image getImage(InputStream in) throws IOException {
		return ImageIO.read(in);
	}

	/**
	 * Width in pixels, -1 when there is no image.
	 */
	public static int getWidth(Image image) {
		if (image == null) {
			return -1;
		}
		return image.getWidth(null);
	}

	/**
	 * Scales to the given width, keeping the aspect ratio.
	 */
	public static Image scale(Image image, int width) {
		int height = Math.max(1, (int) Math.round((double) image.getHeight(null) * width / image.getWidth(null)));
		BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, Color.WHITE, null);
		g.dispose();
		return dest;
	}

	/**
	 * Writes the image as JPEG; quality is 0..100.
	 */
	public static void saveImageJPG(Image image, OutputStream out, int quality) throws IOException {
		BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(image, 0, 0, Color.WHITE, null);
		g.dispose();

		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
			ios.close();
		}
	}
}
