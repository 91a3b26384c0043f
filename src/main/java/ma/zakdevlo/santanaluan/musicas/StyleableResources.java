package ma.zakdevlo.santanaluan.musicas;

/**
 * The attribute sets of the app's own views, read by index.
 */
final class StyleableResources {

	private StyleableResources() {
	}

	static final class Styleable {
		/** fit, heightRatio, ratioTarget, widthRatio: indices 0 to 3. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
