// Stand-in for the platform's ImageStore: the shared store of the client's images by name. The art is
// missing, so every name gives a blank placeholder.
package com.briberia.densite.ui.widgets.services;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class ImageStore {
	private static final ImageStore instance = new ImageStore();

	private final Map<String, ImageIcon> images = new HashMap<String, ImageIcon>();

	public static ImageStore getInstance() {
		return instance;
	}

	/** The image under name; one blank 16x16 placeholder per name. */
	public synchronized ImageIcon getImage(String name) {
		ImageIcon img = images.get(name);
		if (img == null) {
			img = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name);
			images.put(name, img);
		}
		return img;
	}
}
