/*
 * Loads one tile image on a background thread, scaled to the layer's zoom.
 */
package com.selvalix.mobile;

final class TileLoader implements Runnable {
		final MapTile tile;

		final String path;

		TileLoader(MapTile tile, String path) {
			this.tile = tile;
			this.path = path;
		}

		@Override
		public final void run() {
			try {
				// Records the zoom used, so draw can rescale the tile by layer.zoom * 100 / scale.
				tile.scale = tile.layer.zoom;
				tile.image = MidletApp.loadScaledImage("/maps/" + path + ".png", tile.layer.zoom);
				tile.ready = true;
			} catch (Exception ex) {
			}
		}
	}
