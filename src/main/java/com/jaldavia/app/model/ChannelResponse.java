/*
 * Gson target for a response with an update value and a map holding two item lists, one under
 * "actueel" and one under "extremen", where each item has a subtype, title and url.
 */
package com.jaldavia.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Inside this class, Map means the nested class below, not com.jaldavia.app.model.Map.
 */
public class ChannelResponse {

	@SerializedName("map")
	public Map map;

	public long update;

	public class Map {

		@SerializedName("actueel")
		public List<Item> currentItems;

		@SerializedName("extremen")
		public List<Item> extremesItems;

	}

	public class Item {

		@SerializedName("subtype")
		public String subtype;

		@SerializedName("title")
		public String title;

		@SerializedName("url")
		public String url;

	}
}
