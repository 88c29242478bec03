package com.selvalix.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.Image;
import unnamed.Painter;

/**
 * Layer of map data.
 */
public final class MapLayer {
	/** Number of elements (images, texts) in the bundle. */
	int count = 0;

	/** True to draw loaded tiles scaled to the current zoom; they are reloaded once it is reset. */
	public static boolean forceRedraw = false;

	/**
	 * IDs of images. Also used for special drawing codes:
	 *  ID -7	: skipped
	 *  ID -1	: empty location
	 *  ID <= -1000	: icon; code 1000 is the current location, 997 the GPS icon, codes below 900 an image drawn over the icon
	 */
	short[] spriteIds = null;

	/** Anchors of the images. */
	public byte[] anchors = null;

	/** What type is the image, this is used for types of POIs. */
	public byte[] kinds = null;

	/** X position of the image. */
	public short[] xs = null;

	/** Y position of the image. */
	public short[] ys = null;

	/** Scaling policy for positions. */
	public byte[] scaleModes = null;

	/** X positions of all images to be rendered. */
	Vector pendingX = null;

	/** Y positions of all images to be rendered. */
	Vector pendingY = null;

	/** Indices of all images to be rendered. */
	Vector pendingIds = null;

	/** X positions of all images to be rendered. */
	private short[] drawX = null;

	/** Y positions of all images to be rendered. */
	private short[] drawY = null;

	/** Indices of all images to be rendered. */
	private short[] drawIds = null;

	/** Viewing area width. */
	private int viewWidth = 0;

	/** Viewing area height. */
	private int viewHeight = 0;

	/** Current Y position of the image being laid out. */
	private int curY;

	/** Current X position of the image being laid out. */
	private int curX;

	/** The screen in which the layer is being drawn. Used for clipping. */
	private Screen clip = null;

	/** Current scroll position, X */
	public int scrollX = 0;

	/** Current scroll position, Y */
	public int scrollY = 0;

	/** Last width of the screen this layer was laid out with. If different, will force the layer to re-layout. */
	public int lastWidth = -1;

	/** Last height of the screen this layer was laid out with. If different, will force the layer to re-layout. */
	public int lastHeight = -1;

	/** True if this layer is a tiled map. */
	public boolean tiled = false;
	
	/** True if this layer can be rendered into and zoomed. */
	public boolean zoomEnabled = false;
	
	/** Current layer's zoom level (usually 100%, higher for zoomed-in maps) . */
	public int zoom = 100;

	/** Bitmap tiles loaded. */
	public Vector cells = new Vector();

	/**
	 * Creates empty map layer.
	 * @param clip Screen on which the layer lies, to remember clipping.
	 */
	public MapLayer(Screen clip) {
		// Zero-length arrays keep kinds.length and the loops over count valid with no elements.
		this.clip = clip;
		this.count = 0;
		this.spriteIds = new short[0];
		this.anchors = new byte[0];
		this.kinds = new byte[0];
		this.xs = new short[0];
		this.ys = new short[0];
		this.scaleModes = new byte[0];
	}

	/**
	 * Creates map layer and loads its content from given stream.
	 * @param input Data stream to read from.
	 * @param clip Screen on which the layer lies, to remember clipping.
	 * @throws IOException If there was problem reading data from the stream.
	 */
	public MapLayer(DataInputStream input, Screen clip) throws IOException {
		this.clip = clip;
		// Format: a short count, then 9 bytes per element: short id, byte anchor, byte kind, short
		// x, short y, byte scale mode. A count of 0 leaves the arrays null; every reader is
		// bounded by count, so they are never touched.
		count = input.readShort();
		if (count != 0) {
			spriteIds = new short[count];
			anchors = new byte[count];
			kinds = new byte[count];
			xs = new short[count];
			ys = new short[count];
			scaleModes = new byte[count];

			for (int i = 0; i < count; i++) {
				spriteIds[i] = input.readShort();
				anchors[i] = input.readByte();
				kinds[i] = input.readByte();
				xs[i] = input.readShort();
				ys[i] = input.readShort();
				scaleModes[i] = input.readByte();
			}
		}
	}

	/**
	 * Scales image to given size.
	 * @param img Image to scale.
	 * @param width New width of the image.
	 * @param height New height of the image.
	 * @param linear True to use linear interpolation.
	 * @return Scaled image.
	 */
	public static unnamed.Image scaleImage(unnamed.Image img, int width, int height, boolean linear) {
		final int srcW = img.getWidth();
		final int srcH = img.getHeight();
		final int[] output = new int[width * height];
		int pos = 0;
		if (linear) {
			final int[] scanA=new int[srcW]; 
			final int[] scanB=new int[srcW]; 
			for (int y=0; y<height; y++) { 
				// 8.8 fixed point: high bits give the source row, low 8 bits the blend weight.
				// E.g. srcH 100, height 40, y 3: 3*100*256/40 = 1920, row 7, weight 128 (half way
				// to row 8). y*srcH must stay below 2^23 to fit in an int.
				int yScaled=(y*srcH <<8)/height; 
				int yIdx=yScaled>>8;
				int yWgt=yScaled &0xff; 
				int tmp=yIdx+1;
				// The last source row has no successor, so weight 0 makes it copy that row alone.
				if(tmp>=srcH) {tmp=srcH-1; yWgt=0;}
				img.getPixels(scanA, srcW, yIdx, srcW, 1);  
				// scanB is only read when the weight is non-zero, so leftover rows in it never
				// matter.
				if(yWgt!=0)img.getPixels(scanB, srcW, tmp, srcW, 1); 
				for (int x=0; x<width; x++) { 
					int xScaled=(x * srcW <<8)/width; 
					int xIdx=xScaled>>8;
					int xWgt=xScaled &0xff;
					tmp=xIdx+1;
					if(tmp>=srcW) {tmp=srcW-1; xWgt=0;} 
					int colorA=scanA[xIdx];
					int colorC=scanA[tmp]; 
					if(yWgt!=0) {
						// Blends vertically on both neighbouring columns, then horizontally
						// between them, giving bilinear interpolation.
						colorA=blend(scanB[xIdx], colorA, yWgt);
						colorC=blend(scanB[tmp], colorC, yWgt);
					}
					output[pos]=blend(colorC, colorA, xWgt); 
					pos++;
				} 
			} 
		} else {
			int[] scanLine=new int[srcW]; 
			int y=0;
			int sy=0;
			while(y<height) { 
				// Nearest neighbour: sy grows by srcH per output row, so sy/height equals
				// y*srcH/height without multiplying; e.g. srcH 100, height 40, y 3 gives row 7.
				int yIdx=sy/height; 
				img.getPixels(scanLine, srcW, yIdx, srcW, 1); 
				int x=0;
				int sx=0;
				while(x<width) { 
					// Same accumulation along X, adding srcW per output pixel.
					output[pos]=scanLine[sx/width]; 
					pos++;
					sx+=srcW;
					x++; 
				} 
				sy+=srcH;
				y++;
			} 
		}
		final unnamed.Image result = new unnamed.Image(width, height);
		// Stride equals width, matching how output was filled row by row.
		result.getBitmap().setPixels(output, 0, width, 0, 0, width, height);
		return result;
	}

	/** Add image etc. to be drawn. */
	private void addDrawable(int x, int y, int id) {
		// Icons keep their size and have their whole position scaled around the canvas origin;
		// e.g. curX+x 100, originX 20, zoom 150: (120*150)/100 - 20 = 160. Other images scale only
		// curX/curY, not the anchor offset.
		if ((zoom != 100) && zoomEnabled) {
			if (spriteIds[id] <= -1000) {
				final int xx = (curX + x + GameCanvas.originX);
				final int yy = (curY + y + GameCanvas.originY);
				final int imgX = ((xx * zoom) / 100) - GameCanvas.originX;
				final int imgY = ((yy * zoom) / 100) - GameCanvas.originY;

				pendingX.addElement(new Integer(imgX));
				pendingY.addElement(new Integer(imgY));
			} else {
				pendingX.addElement(new Integer((curX * zoom) / 100 + x));
				pendingY.addElement(new Integer((curY * zoom) / 100 + y));
			}
		} else {
			pendingX.addElement(new Integer(curX + x));
			pendingY.addElement(new Integer(curY + y));
		}

		// Stores the element index, not the sprite id; draw looks the id up through spriteIds.
		pendingIds.addElement(new Integer(id));
	}

	/** Blends color 'base' towards color 'target' by alpha8 / 256, two channels at a time. */
	private static int blend(int target, int base, int alpha8) {
		final int alpha = alpha8 & 0xff;
		final int baseRB = base & 0x00FF00FF;
		final int baseAG = base & ~0x00FF00FF;
		return ((alpha * (((target >>> 8) & 0x00FF00FF) - (baseAG >>> 8)) + baseAG) & ~0x00FF00FF)
			| (((((target & 0x00FF00FF) - baseRB) * alpha >> 8) + baseRB) & 0x00FF00FF);
	}
	
	/** Precalculates layout. */
	public final void layout(int width, int height) {
		// Don't re-layout if already done so
		if ((lastWidth == width) && (lastHeight == height)) return;
		// The cache key is the size only; zoom is not part of it, so lastWidth must be reset to
		// force a new layout after zooming.
		lastWidth = width;
		lastHeight = height;

		// Temporarily store all x,y positions and image IDs to vectors, and transform them afterwards to arrays
		pendingX = new Vector();
		pendingY = new Vector();
		pendingIds = new Vector();
		viewWidth = width;
		viewHeight = height;

		for (int i = 0; i < count; i++) {
			if (spriteIds[i] == -7) continue;

			// Find size of the image
			int imgWidth = 0;
			int imgHeight = 0;

			// -1 keeps size 0 and is dropped by the check below; all icons take their size from
			// mailIcon.
			if (spriteIds[i] != -1) {
				if (spriteIds[i] <= -1000) {
					imgWidth = GameCanvas.mailIcon.getWidth();
					imgHeight = GameCanvas.mailIcon.getHeight();
				} else {
					// Other ids index the size tables directly, so they must be non-negative and
					// in range.
					imgWidth = GameCanvas.imageWidths[spriteIds[i]];
					imgHeight = GameCanvas.imageHeights[spriteIds[i]];
				}
			}
			if ((imgWidth == 0) || (imgHeight == 0)) continue;

			// Add image according to anchor type
			curX = xs[i];
			curY = ys[i];

			// Mode 1 scales both axes, 3 only X, 2 only Y, as percent of the view; e.g. x 50 in a
			// 240-wide view becomes 120. Other modes keep pixels.
			if ((scaleModes[i] == 1) || (scaleModes[i] == 3)) curX = (curX * width) / 100;
			if ((scaleModes[i] == 1) || (scaleModes[i] == 2)) curY = (curY * height) / 100;

			final byte anchor = anchors[i];
			// Anchor codes not handled below add nothing.
			if (anchor == 1) // top left
				addDrawable(0, 0, i);
			if (anchor == 2) // top right
				addDrawable(width - imgWidth, 0, i);
			if (anchor == 3) // bottom left
				addDrawable(0, height - imgHeight, i);
			if (anchor == 4) // bottom right
				addDrawable(width - imgWidth, height - imgHeight, i);
			if (anchor == 5) // center left
				addDrawable(0, (height - imgHeight) >> 1, i);
			if (anchor == 6) // center right
				addDrawable(width - imgWidth, (height - imgHeight) >> 1, i);
			if (anchor == 7) // center top
				addDrawable((width - imgWidth) >> 1, 0, i);
			if (anchor == 8) // center bottom
				addDrawable((width - imgWidth) >> 1, height - imgHeight, i);
			if (anchor == 11) // center center
				addDrawable((width - imgWidth) >> 1, (height - imgHeight) >> 1, i);
			if (anchor == 12 || anchor == 13 || anchor == 10) { // repeated vertically: left, right, center
				// One extra copy covers the partial tile at the end; e.g. height 100, image 30
				// gives 4 copies.
				final int len = (height / imgHeight) + 1;
				for (int j = 0; j < len; j++) {
					if (anchor == 12) addDrawable(0, j * imgHeight, i);
					if (anchor == 13) addDrawable(width - imgWidth, j * imgHeight, i);
					if (anchor == 10) addDrawable((width - imgWidth) >> 1, j * imgHeight, i);
				}
			}
			if (anchor == 9 || anchor == 14 || anchor == 15) { // repeated horizontally: top, bottom, center
				final int len = (width / imgWidth) + 1;
				for (int j = 0; j < len; j++) {
					if (anchor == 14) addDrawable(j * imgWidth, 0, i);
					if (anchor == 15) addDrawable(j * imgWidth, height - imgHeight, i);
					if (anchor == 9) addDrawable(j * imgWidth, (height - imgHeight) >> 1, i);
				}
			}

			if (anchor == 16) { // tiled over the whole area
				final int len = (width / imgWidth) + 1;
				final int tlen = (height / imgHeight) + 1;
				for (int jh = 0; jh < len; jh++) {
					for (int jv = 0; jv < tlen; jv++) {
						addDrawable(jh * imgWidth, jv * imgHeight, i);
					}
				}
			}
		}

		// Transform all vectors to arrays
		final int len = pendingX.size();
		// Positions are narrowed to short, so values outside -32768..32767 wrap.
		drawX = new short[len];
		drawY = new short[len];
		drawIds = new short[len];

		for (int i = 0; i < len; i++) {
			drawX[i] = (short)((Integer)pendingX.elementAt(i)).intValue();
			drawY[i] = (short)((Integer)pendingY.elementAt(i)).intValue();
			drawIds[i] = (short)((Integer)pendingIds.elementAt(i)).intValue();
		}

		// Released once copied; addDrawable must only run inside layout.
		pendingX = null;
		pendingY = null;
		pendingIds = null;
	}

	/**
	 * Sets parent screen
	 * @param screen Parent screen to be used for clipping.
	 */
	public final void setClip(Screen screen) {
		this.clip = screen;

		// Load images that are not cached yet
		for (int i = 0; i < count; i++)
			if ((spriteIds[i] != -7) && (spriteIds[i] != -1) && (spriteIds[i] > -1000)) {
				// Icons and the -7 and -1 codes have no image entry, so only real ids are loaded.
				if (!GameCanvas.imageCached[GameCanvas.imageIndex[spriteIds[i]]]) {
					GameCanvas.loadImage(spriteIds[i]);
				}
			}
	}

	/**
	 * Renders map layer with given offset and options (to decide what POIs should be shown etc.)
	 * @param g Graphics device to render into.
	 * @param x X offset.
	 * @param y Y offset.
	 * @param options Options for POI sets.
	 * @param clipToScreen True to also clip the images to the parent screen.
	 */
	public final void draw(unnamed.Painter g, int x, int y, int options, final boolean clipToScreen) {
		if (drawX == null) return;
		final int len = drawX.length;
		if (len == 0) return;

		// Topologies which the images may be shown on
		final int topology = (options / 10);
		final int topologyA = ((options % 10) + 80);
		final int topologyA1 = ((topology == 3) || (topology == 4)) ? -1 : topologyA;
		final int topologyB = ((options % 10) + 90);
		final int topologyB1 = ((topology == 1) || (topology == 2)) ? -1 : topologyB;

		// Images that may be shown for other topology, but in the same category
		final int topologyA00 = topologyA1 / 10;
		final int topologyB00 = topologyB1 / 10;

		// Tiled map
		if (tiled) {
			if (clip != null) g.setClipRect(clip.viewX, clip.viewY, clip.viewWidth, clip.viewHeight);
			g.intersectClipRect(x, y, viewWidth, viewHeight);

			// Cells are 200 px at zoom 100; e.g. zoom 150 gives 300 px, so scrollX 650 starts at
			// column 2.
			final int span = (200 * zoom) / 100;
			int fromCellX = (scrollX / span);
			int toCellX = ((scrollX + viewWidth) / span);
			int lastCellX = (Screen.mapItem.viewWidth / span);
			int fromCellY = (scrollY / span);
			int toCellY = ((scrollY + viewHeight) / span);
			int lastCellY = (Screen.mapItem.viewHeight / span);

			// Clamped to 0..last so no tile outside the map is requested.
			if (fromCellX < 0) fromCellX = 0;
			if (toCellX < 0) toCellX = 0;
			if (fromCellX > lastCellX) fromCellX = lastCellX;
			if (toCellX > lastCellX) toCellX = lastCellX;
			if (fromCellY < 0) fromCellY = 0;
			if (toCellY < 0) toCellY = 0;
			if (fromCellY > lastCellY) fromCellY = lastCellY;
			if (toCellY > lastCellY) toCellY = lastCellY;

			// Purge images that went off-screen
			final Vector rem = new Vector();
			for (final Enumeration rue = cells.elements(); rue.hasMoreElements(); ) {
				final MapTile t = (MapTile)rue.nextElement();
				if ((t.col >= fromCellX) && (t.col <= toCellX) && (t.row >= fromCellY) && (t.row <= toCellY)) continue;
				rem.add(t);
			}
			for (final Enumeration rue = rem.elements(); rue.hasMoreElements(); ) {
				final MapTile t = (MapTile)rue.nextElement();
				// The tile leaves cells, so anything a loader still running writes into it is
				// never drawn.
				t.image = null;
				t.requested = false;
				t.ready = false;
				t.col = -1;
				t.row = -1;
				cells.remove(t);
			}

			// Request new images (if not already loaded)
			for (int col = fromCellX; col <= toCellX; col++) {
				for (int row = fromCellY; row <= toCellY; row++) {
					boolean have = false;
					for (final Enumeration rue = cells.elements(); rue.hasMoreElements(); ) {
						final MapTile t = (MapTile)rue.nextElement();
						if ((t.col != col) || (t.row != row)) continue;
						have = true;
						break;
					}
					if (!have) {
						final MapTile t = new MapTile(this);
						t.col = col;
						t.row = row;
						// For column 3 and row 5 the name ends in _3x5; TileLoader adds the /maps/
						// prefix and .png.
						t.load(Screen.mapItem.mapIndex + "_" + col + "x" + row);
						cells.add(t);
					}
				}
			}

			for (final Enumeration rue = cells.elements(); rue.hasMoreElements(); ) {
				final MapTile t = (MapTile)rue.nextElement();
				final int myScroll = scrollX;
				final int myScrollY = scrollY;
				// While forceRedraw is set, tiles keep their old image, drawn scaled by
				// zoom*100/scale (loaded at 100, zoom 150 draws at 150%). Once cleared, stale
				// tiles drop the image and reload at the current zoom.
				if (forceRedraw) t.stale = true;
				if ((!forceRedraw) && (t.stale)) {
					t.stale = false;
					t.image = null;
					t.requested = false;
				}
				// Starts a thread only when requested is false.
				if (!t.requested) t.load(t.name);
				if ((t.image != null) && (t.ready)) {
					final int tx = ((x - myScroll) + (t.col * span));
					final int ty = ((y - myScrollY) + (t.row * span));
					if (forceRedraw) {
						g.drawScaledImage(t.image, tx, ty, (t.layer.zoom * 100 / t.scale));
					} else
						g.drawImage(t.image, tx, ty, 3);
				}
			}

			Screen.mapItem.drawFrame(g, y - Screen.mapItem.posY, true);
		}

		// For each drawable item
		for (int i = 0; i < len; i++) {
			try {
				// Guards against drawIds and kinds differing in length; errors are swallowed per
				// item.
				if (i >= drawIds.length) continue;
				if (drawIds[i] >= kinds.length) continue;

				// Get the kind
				byte kind = kinds[drawIds[i]];
				// Labels (99) are filtered as kind 9 but still scroll below.
				final boolean isLabel = (kind == 99);
				if (kind == 99) {
					kind = 9;
				}

				// Don't show item if it has wrong topology
				if ((kind != 0) && (kind != topology) && (kind != topologyA1) && (kind != topologyB1) && (kind != options) && (kind != topologyA00) && (kind != topologyB00)) continue;
				final int id = spriteIds[drawIds[i]];

				final int startX = drawX[i] + x;
				final int startY = drawY[i] + y;

				// Select image
				int dX = 0;
				int dY = 0;
				int dWidth = 0;
				int dHeight = 0;
				int imgX = startX;
				int imgY = startY;
				int sWidth = 0;
				int sHeight = 0;
				int offsetX = 0;
				int offsetY = 0;
				Image img = null;
				boolean preloaded = false;

				if (id <= -1000) {
					// Special icon
					if (id <= -2000)
						img = GameCanvas.mailIcon;
					else
						img = GameCanvas.menuIcon;
					final int xSize = img.getWidth();
					final int ySize = img.getHeight();

					// -1000-n gives n; above 1000 another 1000 is stripped, e.g. -2997 gives 1997,
					// then 997 (GPS icon). Ids at or below -2000 use mailIcon.
					final int actualId = (Math.abs(id) - 1000);
					final int actualId2 = (actualId > 1000) ? (actualId - 1000) : actualId;
					if (actualId2 == 1000) {
						imgX = startX + ((xSize - GameCanvas.hereIcon.getWidth()) >> 1);
						imgY = startY + (ySize - GameCanvas.hereIcon.getHeight());
						sWidth = GameCanvas.hereIcon.getWidth();
						sHeight = GameCanvas.hereIcon.getHeight();
					} else {
						sWidth = xSize;
						sHeight = ySize;
					}

					if (actualId2 == 997) {
						imgX = startX + ((xSize - GameCanvas.gpsIcon.getWidth()) >> 1);
						imgY = startY + (ySize - GameCanvas.gpsIcon.getHeight());
						sWidth = GameCanvas.gpsIcon.getWidth();
						sHeight = GameCanvas.gpsIcon.getHeight();
					}

					imgY += 4;

					offsetX = 0;
					offsetY = 0;
					preloaded = false;
				} else {
					// Regular image
					img = GameCanvas.images[GameCanvas.imageIndex[id]];
					final int w = GameCanvas.imageWidths[id];
					final int he = GameCanvas.imageHeights[id];
					if (!zoomEnabled) {
						imgX = startX;
						imgY = startY;
						sWidth = w;
						sHeight = he;
					} else {
						imgX = startX;
						imgY = startY;
						sWidth = (w * zoom) / 100;
						sHeight = (he * zoom) / 100;
					}

					offsetX = GameCanvas.imageFlags[id];
					offsetY = GameCanvas.imageExtra[id];
					preloaded = GameCanvas.imageCached[GameCanvas.imageIndex[id]];
				}

				// With A disabled (topology 3 or 4), non-label items ignore scrolling and stay
				// fixed on screen.
				final boolean topCase = (topologyA1 == -1) && (!isLabel);
				if (!topCase) {
					imgX -= scrollX;
					imgY -= scrollY;
				}

				// Clip image
				dX = Math.max(x, imgX);
				int right = Math.min(viewWidth + x, sWidth + imgX);
				dY = Math.max(y, imgY);
				int bottom = Math.min(viewHeight + y, sHeight + imgY);
				if (clipToScreen) {
					right = Math.min(right, clip.viewX + clip.viewWidth);
					dX = Math.max(dX, clip.viewX);
					dY = Math.max(dY, clip.viewY);
					bottom = Math.min(bottom, clip.viewY + clip.viewHeight);
				}
				dWidth = right - dX;
				dHeight = bottom - dY;

				// Draw image if it is visible
				g.setClipRect(dX, dY, dWidth, dHeight);
				// In tiled layers an item off both axes releases its cached image; the branch
				// below reloads it when visible again.
				if (tiled) {
					if (((dWidth <= 0) && (dHeight <= 0))) {
						if ((img != null) && (preloaded)) {
							GameCanvas.images[GameCanvas.imageIndex[id]] = null;
						}
					} else {
						if (img == null) {
							GameCanvas.loadImage(id);
							img = GameCanvas.images[GameCanvas.imageIndex[id]];
						}

						if (id <= -1000) {
							final int actualId = (Math.abs(id) - 1000);
							final int actualId2 = (actualId > 1000) ? (actualId - 1000) : actualId;
							if (actualId2 == 1000) {
								// Markers laid out at non-positive positions are not drawn.
								if ((drawX[i] > 0) && (drawY[i] > 0)) {
									g.drawImage(GameCanvas.hereIcon, imgX - offsetX, imgY - offsetY, 3);
								}
							} else if (actualId2 == 997) {
								if ((drawX[i] > 0) && (drawY[i] > 0)) {
									g.drawImage(GameCanvas.gpsIcon, imgX - offsetX, imgY - offsetY, 3);
								}
							} else {
								if (img != null) {
									g.drawImage(img, imgX - offsetX, imgY - offsetY, 3);
								}
								// Codes below 900 are image ids drawn as an overlay 12 px into the
								// icon.
								if (actualId2 < 900) {
									if (GameCanvas.images[GameCanvas.imageIndex[actualId2]] == null) GameCanvas.loadImage(actualId2);
									g.drawImage(GameCanvas.images[GameCanvas.imageIndex[actualId2]], imgX - offsetX + 12, imgY - offsetY + 12, 12);
								}
							}
						} else {
							if (img != null) {
								g.drawScaledImage(img, imgX - offsetX, imgY - offsetY, zoom);
							}
						}
					}
				} else {
					if ((dWidth > 0) && (dHeight > 0) && (img != null)) {
						g.drawImage(img, imgX - offsetX, imgY - offsetY, 3);
					}
				}
			} catch (Exception ex) { }
		}

		// Restores the screen clip, since each item narrowed it.
		if (clip != null) g.setClipRect(clip.viewX, clip.viewY, clip.viewWidth, clip.viewHeight);
	}

	/** Test if layer has been fully loaded. */
	public final boolean isLoaded() {
		for (int i = 0; i < count; i++)
			if ((spriteIds[i] != -7) && (spriteIds[i] != -1) && (spriteIds[i] > -1000) && (GameCanvas.images[GameCanvas.imageIndex[spriteIds[i]]] == null)) return false;
		return true;
	}
}
