package app.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.api.Observer;

/** Reads the game's images, 0.png to 13.png, from the jar. */
public class Resources {
	public Image[] images = new Image[14];
	public byte[][] imageData = new byte[14][];

	/**
	 * Each image reports 6 units, so the loading bar of 80 units is full once the last one is read.
	 */
	public Resources(Observer observer) throws IOException {
		byte[] buffer = new byte[256];
		for (int i = 0; i < images.length; i++) {
			InputStream is = getClass().getResourceAsStream("/" + i + ".png");
			if (is == null) throw new IOException("Missing image " + i);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int n = is.read(buffer); n > 0; n = is.read(buffer)) bytes.write(buffer, 0, n);
			is.close();
			imageData[i] = bytes.toByteArray();
			images[i] = Image.createImage(imageData[i], 0, imageData[i].length);
			observer.onUpdate(6);
		}
	}
}
