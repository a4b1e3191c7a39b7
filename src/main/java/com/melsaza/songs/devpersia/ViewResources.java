package com.melsaza.songs.devpersia;

/**
 * The attribute arrays of the app's own views, as aapt generates them from res/values/attrs.xml.
 */
final class ViewResources {
	private ViewResources() {
	}

	static final class Styleable {
		/**
		 * aspect (flags 0x1 width, 0x2 height), heightRatio, parentId, widthRatio: the indexes
		 * AspectRatioImageView reads.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
