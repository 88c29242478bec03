/*
 * One cell of a tiled MapLayer, holding its grid position, image and flags that MapLayer.draw
 * reads and resets; load starts a background TileLoader.
 */
package com.selvalix.mobile;

import unnamed.Image;

/**
 * A tile of a tiled map layer, loaded in the background.
 */
public final class MapTile {
	final MapLayer layer;

	public int col;
	public int row;
	public Image image;
	public boolean requested;
	public boolean ready;
	public String name;
	public boolean stale;
	public int scale;

	public MapTile(MapLayer layer) {
		this.layer = layer;
		this.col = -1;
		this.row = -1;
		this.image = null;
		this.requested = false;
		this.ready = false;
		this.name = null;
		this.stale = false;
		this.scale = 100;
	}

	public final void load(String tileName) {
		name = tileName;
		// The name is stored even when no load starts, so draw can retry with t.name after
		// clearing requested.
		if (requested || (name == null)) return;
		requested = true;
		new Thread(new TileLoader(this, tileName)).start();
	}
}
